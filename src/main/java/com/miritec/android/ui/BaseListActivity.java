/*
 * A list-screen version of the bound-service base activity: it binds the background service on
 * create and start, unbinds on stop and destroy, and gives subclasses the service interface. It
 * also sets the back title, logs the one-time metrics event from the intent, and caches the
 * instant update cost as an intent extra.
 */
package com.miritec.android.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public abstract class BaseListActivity extends ListActivity implements ServiceConnection {
    private static final String LOG_TAG = "BaseActivity";

    protected Life360ServiceInterface lifeInterface;

    /**
     * Set only when the system accepts the bind request, so unbindService never unbinds a
     * connection that was refused.
     */
    private boolean serviceBound;

    protected void bindService() {
        // Rebinds only when there is no interface or its binder has died, so the calls in onCreate
        // and onStart do not double-bind.
        if (lifeInterface == null || !lifeInterface.asBinder().isBinderAlive()) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(Life360Service.getServiceFullName(this)).setPackage(getPackageName());
            if (bindService(serviceIntent, this, BIND_AUTO_CREATE)) {
                serviceBound = true;
            }
        }
    }

    void unbindService() {
        if (serviceBound) {
            serviceBound = false;
            try {
                unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Call to unbind service failed.", e);
            }
        }
        // Clearing the interface here means the next connection calls the subclass hook again.
        lifeInterface = null;
    }


    //Activity Callbacks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
    }

    /**
     * Binds nothing itself; onStart will bind after this.
     */
    protected void onCreate(Bundle icicle, int resource) {
        super.onCreate(icicle);
        setContentView(resource);
        String backTitle = getIntent().getStringExtra(BaseActivity.EXTRA_BACK_TITLE);
        if (backTitle != null) {
            setBackTitle(backTitle);
        }
    }

    protected void setBackTitle(String backTitle) {
        TextView txtTitle = (TextView) findViewById(R.id.txt_backtitle);
        if (txtTitle != null) {
            txtTitle.setText(backTitle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.startFlurry(this);
        if (getIntent().hasExtra(BaseActivity.EXTRA_METRICS)) {
            Metrics.event(getIntent().getStringExtra(BaseActivity.EXTRA_METRICS));
            // The extra is removed so the same event is not logged again when the activity
            // restarts.
            getIntent().removeExtra(BaseActivity.EXTRA_METRICS);
        }
        bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Metrics.stopFlurry(this);
        unbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
    }

    public Intent createIntent(Class<?> cls) {
        Intent intent = new Intent();
        // Extras cached by this activity carry forward to the next screen.
        intent.putExtras(getIntent());
        intent.setClass(getApplicationContext(), cls);
        return intent;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        boolean wasNull = lifeInterface == null;
        lifeInterface = Life360ServiceInterface.Stub.asInterface(service);
        // The subclass hook runs only on a connection that follows a null interface.
        if (wasNull) {
            onServiceConnected();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        lifeInterface = null;
    }

    /**
     * Order of lookup: intent extra, then the service, whose non-empty answer is cached; otherwise
     * the result is an empty string.
     */
    public String getInstantUpdateCost() {
        String updateCost = getIntent().getStringExtra("com.miritec.ui.INSTANT_UPDATE_COST");
        if (TextUtils.isEmpty(updateCost)) {
            if (lifeInterface != null) {
                try {
                    updateCost = lifeInterface.getInstantUpdatePrice();
                    if (!TextUtils.isEmpty(updateCost)) {
                        getIntent().putExtra("com.miritec.ui.INSTANT_UPDATE_COST", updateCost);
                        return updateCost;
                    }
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Could not get instant updat cost", e);
                }
            }
            updateCost = "";
        }
        return updateCost;
    }

    /**
     * Subclasses override this to act once the service is first available.
     */
    public void onServiceConnected() {
    }

    public Life360ServiceInterface getService() {
        return lifeInterface;
    }
}
