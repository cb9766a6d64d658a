/*
 * Answers a pushed "are you safe" request by showing a three-choice dialog titled with the
 * requester's first name. The requester is looked up through the bound service, so the dialog is
 * built in onServiceConnected, after onStart has begun locating the device. Each choice finishes
 * this activity and launches the matching flow: a panic countdown, a quick note, or a safe
 * check-in. Dismissing the dialog or failing the lookup also finishes it.
 */
package com.miritec.android.ui.checkin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.QuickNoteActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class CheckinSelectActivity extends BaseFamilyMemberActivity 
{
	private static final String LOG_TAG = "CheckinSelectActivity";
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Locating starts as soon as the screen is visible, so a position can be gathered while
		// the user is still choosing.
		LocationDispatch.startLocating (this, false);		
		Metrics.event ("accept-request");
	}
	
	@Override
	public void onServiceConnected()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
		
		// Get the name of the requester
		String uid = getIntent().getStringExtra ("com.miritec.push.USER_ID");
		
		try
		{
			FamilyMember requester = getService().getFamilyMember (uid);
			// When no member matches the pushed user id, a generic title is used instead of a
			// name.
			if (requester == null)
			{
				builder.setTitle ("Your family wants to know if you are safe");
			}
			else
			{
				builder.setTitle (String.format ("%s wants to know if you are safe", requester.firstName));
			}
			builder.setAdapter (new RequestAdapter(), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					// The positions must match the order in RequestAdapter.getView. Choosing 0
					// opens CountingAlert with type 2, a panic countdown. Choosing 1 opens
					// QuickNoteActivity. Choosing 2 opens SendingAlert with type 1, a plain
					// check-in. Any other value does nothing.
					switch (which)
					{
						case 0:
							Metrics.event("accept-request-help");
							CheckinSelectActivity.this.finish();
							Intent intent = new Intent (CheckinSelectActivity.this, CountingAlert.class);
							intent.putExtra (SendingAlert.EXTRA_TYPE, 2);
							CheckinSelectActivity.this.startActivity (intent);
							break;
						case 1:
							Metrics.event("accept-request-quicknote");
							CheckinSelectActivity.this.finish();
							intent = new Intent (CheckinSelectActivity.this, QuickNoteActivity.class);
							CheckinSelectActivity.this.startActivity (intent);
							break;
						case 2:
							Metrics.event("accept-request-safe");
							CheckinSelectActivity.this.finish();
							intent = new Intent (CheckinSelectActivity.this, SendingAlert.class);
							intent.putExtra (SendingAlert.EXTRA_TYPE, 1);
							CheckinSelectActivity.this.startActivity (intent);
							break;	
					}
				}
			});
						
			// The dismiss listener is attached to the dialog that is shown, so closing it without
			// a choice also ends this otherwise empty activity.
			Dialog dialog = builder.show();
			dialog.setOnDismissListener (new DialogInterface.OnDismissListener() 
			{
				@Override
				public void onDismiss (DialogInterface dialog) 
				{
					finish();
				}
			});
		}
		catch (RemoteException e)
		{
			// If the service call fails, no dialog is shown and the activity closes.
			Log.e (LOG_TAG, "Could not get user", e);
			finish();
		}
	}
	
	private class RequestAdapter extends BaseAdapter 
	{
		@Override
		public int getCount()
		{
			// The three rows are fixed. getItem returns null, so rows are identified only by
			// position.
			return 3;
		}

		@Override
		public Object getItem (int position) 
		{
			return null;
		}

		@Override
		public long getItemId (int position) 
		{
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) 
		{
			// A new row is inflated for every call and convertView is not reused.
			View view = getLayoutInflater().inflate (android.R.layout.select_dialog_item, null);
			TextView textview = (TextView)view.findViewById (android.R.id.text1);
			// The 10 dp gap between icon and text is converted to pixels. For example, at density
			// 2.0 this gives 20 px.
			textview.setCompoundDrawablePadding ((int)(10.0f * getResources().getDisplayMetrics().density));
			
			switch (position) 
			{
				case 0:
					textview.setText("I need help!");
					textview.setCompoundDrawablesWithIntrinsicBounds (R.drawable.request_checkin_panic, 0, 0, 0);
					break;
				case 1:
					textview.setText("I want to send a quick note");
					textview.setCompoundDrawablesWithIntrinsicBounds (R.drawable.request_checkin_chat, 0, 0, 0);
					break;					
				case 2:
					textview.setText("I'm okay");
					textview.setCompoundDrawablesWithIntrinsicBounds (R.drawable.request_checkin_checkin, 0, 0, 0);
					break;
			}
			
			return view;
		}
	}
}	// End of CheckinSelectActivity class
