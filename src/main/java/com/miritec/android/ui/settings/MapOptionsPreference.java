/*
 * Presents five map-layer checkboxes for one family member and saves changes through a bound
 * service. Binding the dialog view starts a service bind. When it connects, the member is looked
 * up and the boxes are filled from its flags. A missing member or a remote error dismisses the
 * dialog. On a positive close, unchanged values only unbind, while changed ones go to a background
 * task that edits, syncs and then unbinds. setUserId must be called before the dialog opens, since
 * the member lookups and the edit use that id.
 */
package com.miritec.android.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.HashMap;
import java.util.Map;

public class MapOptionsPreference extends DialogPreference implements ServiceConnection {
    private static final String LOG_TAG = "MapOptionsPreference";
    /**
     * Filled lazily by getContext and reused afterwards.
     */
    private Context wrappedContext;
    private String userId;
    /**
     * Kept from onCreateDialogView so updateDialog can find the checkboxes; while it is null,
     * updateDialog returns at once.
     */
    private View contentView;
    private CheckBox offendersChk, hospitalsChk, policeChk, fireChk, mapAdvisorChk;
    /**
     * Null until a connection arrives, and set back to null after each unbind; methods test it to
     * see whether a binding is held.
     */
    private Life360ServiceInterface serviceInterface;

    public MapOptionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain the five chk_ and txt_ view ids that updateDialog looks up.
        setDialogLayoutResource(R.layout.preference_map_options);
    }

    /**
     * The id is not checked here; onServiceConnected dismisses the dialog if the service has no
     * member for it.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    protected View onCreateDialogView() {
        contentView = super.onCreateDialogView();
        return contentView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Bind to the service
        Intent intent = new Intent();
        intent.setAction(Life360Service.getServiceFullName(getContext())).setPackage(getContext().getPackageName());
        // The connection arrives later through the public onServiceConnected callback, not during
        // this call.
        getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);

        // If an interface from an earlier connection is still held, the boxes are filled now
        // instead of waiting for the callback.
        if (serviceInterface != null) {
            onServiceConnected();
        }
    }

    @Override
    public Context getContext() {
        if (wrappedContext != null) {
            return wrappedContext;
        }
        else {
            // Wrap the original context with the default theme
            wrappedContext = new ContextThemeWrapper(super.getContext(), android.R.style.Theme);
            return wrappedContext;
        }
    }

    /**
     * Re-reads the member on every call and stores each checkbox in a field, because
     * onDialogClosed and the save task read them later.
     */
    private void updateDialog() {
        try {
            if (contentView == null) return;

            FamilyMember member = serviceInterface.getFamilyMember(userId);
            offendersChk = (CheckBox) contentView.findViewById(R.id.chk_map_offenders);
            offendersChk.setChecked(member.mapOffenders);
            // Tapping the label text toggles its checkbox through performClick, as if the box
            // itself were tapped.
            contentView.findViewById(R.id.txt_map_offenders).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { offendersChk.performClick(); }
            });
            hospitalsChk = (CheckBox) contentView.findViewById(R.id.chk_map_hospitals);
            hospitalsChk.setChecked(member.mapHospitals);
            contentView.findViewById(R.id.txt_map_hospitals).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { hospitalsChk.performClick(); }
            });
            policeChk = (CheckBox) contentView.findViewById(R.id.chk_map_police);
            policeChk.setChecked(member.mapPolice);
            contentView.findViewById(R.id.txt_map_police).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { policeChk.performClick(); }
            });
            fireChk = (CheckBox) contentView.findViewById(R.id.chk_map_fire);
            fireChk.setChecked(member.mapFire);
            contentView.findViewById(R.id.txt_map_fire).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { fireChk.performClick(); }
            });
            mapAdvisorChk = (CheckBox) contentView.findViewById(R.id.chk_map_advisor);
            mapAdvisorChk.setChecked(member.mapAdvisor);
            contentView.findViewById(R.id.txt_map_advisor).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { mapAdvisorChk.performClick(); }
            });

        }
        catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not get member map options", e);
        }

        // Also reached after a remote error, but not when contentView is null, because that early
        // return leaves the method.
        Metrics.event("settings-map-options");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            try {
                // With no service held, the dialog closes without saving anything.
                if (serviceInterface == null) return;

                FamilyMember member = serviceInterface.getFamilyMember(userId);
                // If all five boxes match the stored flags, nothing is sent. For example, with
                // mapFire true and fire still checked, and the other four also equal, the service
                // is just unbound.
                if (member.mapFire == fireChk.isChecked() &&
                    member.mapHospitals == hospitalsChk.isChecked() &&
                    member.mapOffenders == offendersChk.isChecked() &&
                    member.mapPolice == policeChk.isChecked() &&
                    member.mapAdvisor == mapAdvisorChk.isChecked())
                {
                    getContext().unbindService(MapOptionsPreference.this);
                    serviceInterface = null;
                    return;
                }
            } catch (RemoteException e) {
                // After a remote error the comparison is skipped and the values are sent anyway.
                Log.e(LOG_TAG, "Could not get family member", e);
            }

            SendOptionsTask optionsTask = new SendOptionsTask();
            // The order is fixed, with userId first and then offenders, hospitals, police, fire
            // and advisor, matching the indices read in doInBackground. With only police checked
            // this sends {id, "0", "0", "1", "0", "0"}.
            optionsTask.execute(new String[] { userId,
                    (offendersChk.isChecked()) ? "1" : "0",
                    (hospitalsChk.isChecked()) ? "1" : "0",
                    (policeChk.isChecked()) ? "1" : "0",
                    (fireChk.isChecked()) ? "1" : "0",
                    (mapAdvisorChk.isChecked()) ? "1" : "0"
            });
        }
        else {
            // On cancel, the service is unbound here. On a positive close with changes, unbinding
            // is left to SendOptionsTask.onComplete.
            if (serviceInterface != null && serviceInterface.asBinder().isBinderAlive()) {
                getContext().unbindService(MapOptionsPreference.this);
                serviceInterface = null;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Wraps the raw binder so that calls go through the generated interface.
        serviceInterface = Life360ServiceInterface.Stub.asInterface(service);

        try {
            // Make sure the member actually exists
            FamilyMember member = serviceInterface.getFamilyMember(userId);
            // No member for userId means there is nothing to edit, so the dialog is closed and the
            // boxes are never filled.
            if (member == null) {
                if (getDialog() != null) getDialog().dismiss();
                return;
            }
        }
        catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not load member", e);
            if (getDialog() != null) getDialog().dismiss();
            return;
        }

        onServiceConnected();
    }

    /**
     * Shared by the service callback and by onBindDialogView when an interface is already held.
     */
    private void onServiceConnected() {
        updateDialog();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }

    /**
     * Work runs in doInBackground, and its return value, an exception or null on success, is
     * passed to onComplete, with "Saving..." as the progress text.
     */
    private class SendOptionsTask extends ProgressAsyncTask<String, Void, Exception> {
        public SendOptionsTask() {
            super(MapOptionsPreference.this.getContext(), "Saving...");
        }

        @Override
        protected Exception doInBackground(String... params) {
            String userId = params[0];
            String showOffenders = params[1];
            String showHospitals = params[2];
            String showPolice = params[3];
            String showFire = params[4];
            String mapAdvisor = params[5];

            Map<String, String> values = new HashMap<String, String>();
            // Each flag goes to the service as "1" or "0" under these keys.
            values.put("map_offender", showOffenders);
            values.put("map_hospital", showHospitals);
            values.put("map_police", showPolice);
            values.put("map_fire", showFire);
            values.put("map_assist", mapAdvisor);

            try {
                serviceInterface.editFamilyMemberValues(userId, values);
                serviceInterface.syncAndWait();
                return null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not save map options", e);
                return e;
            }
        }

        @Override
        protected void onComplete(Exception result) {
            if (result != null) {
                String errMsg = result.getMessage();
                // Exceptions with a null or empty message fall back to the server_fail string.
                if (TextUtils.isEmpty(errMsg)) errMsg = MapOptionsPreference.this.getContext().getString(R.string.server_fail);
                Toast toast = Toast.makeText(MapOptionsPreference.this.getContext(), errMsg, Toast.LENGTH_LONG);
                toast.show();
            }

            // Unbinding happens whether the save succeeded or failed, which ends the binding made
            // in onBindDialogView.
            if (serviceInterface != null && serviceInterface.asBinder().isBinderAlive()) {
                MapOptionsPreference.this.getContext().unbindService(MapOptionsPreference.this);
                serviceInterface = null;
            }
        }
    }
}
