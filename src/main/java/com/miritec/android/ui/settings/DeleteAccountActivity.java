/*
 * Lists the family members' names in a table before the account is deleted, and offers a button to
 * continue to the confirmation screen and one to go back. The service is bound in onStart. On
 * connect, the activity hands the service a broadcast PendingIntent as an update listener and
 * fills the table from the member IDs; that PendingIntent is cancelled in onStop or when the
 * connection drops. updateFamily runs only from onServiceConnected.
 */
package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class DeleteAccountActivity extends BaseActivity implements ServiceConnection {
	private static final String LOG_TAG = "DeleteAccountActivity";
	private static final String FAMILY_UPDATE_ACTION = "com.miritec.ui.FAMILY_SETTINGS_UPDATE";
	/**
	 * Set on connect and nulled on disconnect; updateFamily dereferences it, so it must run only
	 * while connected.
	 */
	private Life360ServiceInterface lifeService;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.settings_delete_account);
		
		initUI();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Add a ServiceConnection to the life360 shared service
		Intent i = new Intent();
		i.setAction(Life360Service.getServiceFullName(this)).setPackage(getPackageName());
		this.bindService(i, this, BIND_AUTO_CREATE);
		
		Metrics.startFlurry(this);
	}
	
	
	
	@Override
	protected void onStop() {
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing new is
		// created just to be cancelled.
		PendingIntent pIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (pIntent != null) {
			pIntent.cancel();
		}
		
		this.unbindService(this);
		super.onStop();
		Metrics.stopFlurry(this);
	}
	
	
	private PendingIntent getUpdatePendingIntent(int flag) {
		Intent i = new Intent(FAMILY_UPDATE_ACTION);
		// Request code 0 and a fixed action make every call resolve to the same PendingIntent; the
		// flag decides whether it is looked up or replaced.
		return PendingIntent.getBroadcast(this, 0, i, flag);
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.lifeService = Life360ServiceInterface.Stub.asInterface(service);
		
		// Listen for updates from the service
		try {
			// FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this action, so each
			// connection registers a fresh one.
			PendingIntent pIntent = getUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			this.lifeService.addUpdateListener(pIntent);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not listener for updates", e);
		}
		
		updateFamily();
	}
	
	
	
	
	private void updateFamily() {
		try {
			final String[] familyUids = lifeService.getFamilyUserIDs();
			// The table is cleared before rows are appended, so each reconnect shows the family
			// list once.
			TableLayout memberListLayout = (TableLayout) findViewById(R.id.memberListTableLayout);
			memberListLayout.removeAllViews();
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			for (String uid : familyUids) {
				// A member the service no longer has is skipped.
				final FamilyMember member = this.lifeService.getFamilyMember(uid);
				if (member == null)
					continue;
			    // The row is inflated with a null parent, so the inflater applies no layout params
			    // from the row's root; the row is attached to the table below.
			    View v = inflater.inflate(R.layout.delete_member_row, null);
			    TextView view = (TextView) v.findViewById(R.id.txt_family_member_name);
			    view.setText(member.getFullName());
			    // The single-argument setTextSize uses scaled pixels, so 18 follows the user's
			    // font size setting.
			    view.setTextSize(18);
			    view.setTypeface(null, Typeface.BOLD);
				memberListLayout.addView(v);
				
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not ge family information", e);
		}
	}
	
	
	
	
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The same as onStop, but may have never gotten called
		PendingIntent pIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (pIntent != null) {
			pIntent.cancel();
		}
		
		this.lifeService = null;
	}





	private void initUI() {
		findViewById(R.id.yesContinueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This activity is not finished here, so pressing back from the confirmation
				// screen returns to this list.
				Intent intent = new Intent(DeleteAccountActivity.this, ConfirmDeleteAccountActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.goBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	}
}
