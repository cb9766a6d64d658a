/*
 * Shows the result of locating another member's phone. Once the service is bound, it loads that
 * member and fills in the 'is located' text, accuracy, free-update count and address, then starts
 * a background fetch of a static map with the member drawn at its centre. The member ID comes from
 * the launching intent in onStart, and the same ID drives the notification cancel, the first load
 * and every later refresh. A broadcast receiver, paired with a PendingIntent handed to the service
 * as an update listener, reloads the member when family info changes; onPause and
 * onServiceDisconnected tear it down.
 */
package com.miritec.android.ui.addmember.other;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miritec.android.communication.http.requests.StaticMaps;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.instantupdate.UpgradeCcActivity;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;
import com.miritec.android.safetymap.service.Life360Service;

public class OtherPhoneSuccessAlert extends BaseFamilyMemberActivity 
{	
	private static final String LOG_CAT = "OtherPhoneSuccessAlert";
	/**
	 * Action shared by the receiver's filter and the PendingIntent given to the service, so
	 * broadcasts sent through that PendingIntent reach UpdateReceiver; onServiceDisconnected
	 * rebuilds the same intent to find and cancel it.
	 */
	private static final String SUCCESS_ALERT_ACTION = "com.miritec.ui.ODL_SUCCESS_ALERT_ACTION";
		
	/**
	 * Non-null only between onServiceConnected and onPause or onServiceDisconnected; the null
	 * checks there stop a second unregister, which the platform rejects with an exception.
	 */
	private UpdateReceiver updateReceiver;
	private String uid;
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle, R.layout.other_phone_success);
        // Result 105 goes back to the caller unless the close button or a forwarded upgrade result
        // replaces it.
        setResult (105);
        initButtonHandlers();
    }    
    
	@Override
	protected void onStart() 
	{		
		super.onStart();
		// Read on every start, so the notification cancel, onServiceConnected and the receiver all
		// use the ID from the current intent.
		uid = getIntent().getStringExtra("com.miritec.ui.USER_ID");
		
		// Remove instant locate success notification
		NotificationManager notificationManager = 
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// A tagged notification is removed only when both the tag (prefix plus member ID) and the
		// ID match the posted one.
		notificationManager.cancel(Life360Service.NOTIFICATION_TAG_LOCATED_PREFIX + uid, Life360Service.NOTIFICATION_ID_LOCATED);
		
		Metrics.event("instant-locate-success");				
	}
	
	@Override	
	protected void onPause() 
	{
		if (updateReceiver != null)
		{
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		super.onPause();
	}
	
	@Override
	public void onServiceConnected() 
	{
		try 
		{
			// Text fields are filled before the map task starts; both skip their location-based
			// work when the member has no location.
			FamilyMember member = getService().getFamilyMember(uid);
			initTextFields(member);
			initMap(member);
			
			// Show/hide activation views
			if(member.odl !=2 && !getService().isInstantUpdatePaid())
			{
				// Repeats the panel check from initTextFields so the panels are set even when a
				// null location makes initTextFields skip it; txt_updates is only ever made
				// visible in this class, never hidden.
				findViewById(R.id.txt_updates).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.UpperRightLinearLayout)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.LowerRightLinearLayout)).setVisibility(View.VISIBLE);
			}
			else 
			{
				((LinearLayout)findViewById(R.id.UpperRightLinearLayout)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.LowerRightLinearLayout)).setVisibility(View.GONE);
			}
			
			// Create update receiver
			updateReceiver = new UpdateReceiver();
			// The receiver is registered before the listener is handed to the service, so a
			// broadcast sent right after addUpdateListener has somewhere to land.
			IntentFilter filter = new IntentFilter(SUCCESS_ALERT_ACTION);
			registerReceiver(updateReceiver, filter);
			
			Intent intent = new Intent(SUCCESS_ALERT_ACTION);
			// Request code 0 plus the action form the PendingIntent identity that
			// onServiceDisconnected looks up again with FLAG_NO_CREATE.
			PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			getService().addUpdateListener(pending);
		}
		catch (RemoteException e) 
		{
			Log.e(LOG_CAT, "Could not retrieve family member", e);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		super.onServiceDisconnected(name);
		
		// Remove update listener
		Intent intent = new Intent(SUCCESS_ALERT_ACTION);
		// FLAG_NO_CREATE yields null instead of a new PendingIntent when none matches, leaving
		// nothing to cancel; once cancelled, the copy held by the service can no longer send.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pending != null)
		{
			pending.cancel();
		}
		
		if (updateReceiver != null)
		{
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);		
		
		// If this activity returned from the upgrade activity
		if (requestCode == 102)
		{
			// Request code 102 is the upgrade screen. Any result other than 105 is passed to this
			// screen's caller and closes it, while 105 leaves this screen open.
			if (resultCode != 105)
			{
				setResult(resultCode);
				finish();
			}
		}
	}
	private void initButtonHandlers()
	{
		View.OnClickListener closeHandler = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Close reports RESULT_OK, replacing the 105 set in onCreate.
				setResult(RESULT_OK);
				finish();
			}
		};
		findViewById(R.id.btn_close).setOnClickListener(closeHandler);
		
		Button upgradeNowButton = (Button)findViewById(R.id.btnUpgradeNow);
		// The upgrade button may be absent from the layout, so its handler is attached only when
		// the view exists.
		if (upgradeNowButton != null)
		{
			upgradeNowButton.setOnClickListener(new View.OnClickListener()
			{					
				@Override
				public void onClick(View v) 
				{
					Intent intent = createIntent(UpgradeCcActivity.class);
					
					try 
					{
						// If the price lookup fails, the upgrade screen still opens, just without
						// the cost extra.
						intent.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", getService().getInstantUpdatePrice());
					} 
					catch (RemoteException e) 
					{
						Log.e(LOG_CAT, 
							"Exception occurred attempting to retrieve instant update price from the Life360 Service");
					}
					
					startActivity(intent);
					finish();
				}
				
			});
		}
	}
	
	private void initTextFields(FamilyMember member) throws RemoteException
	{
		Resources r = getResources();
		
		// Update 'is located' text
		TextView txtIsLocated = (TextView)findViewById(R.id.txt_is_located);
		txtIsLocated.setText(String.format(r.getString(R.string.add_member_other_phone_is_located), member.getFirstName()));
		
		// With a null location only the 'is located' line is set; accuracy, update panels and
		// address are left untouched.
		Location location = member.getLocation();
		if (location != null)
		{
			// getAccuracy is in metres; times 3.28 gives feet, rounded to an int, e.g. 10 m gives
			// 32.8, which rounds to 33, before Utils.formatAccuracy formats it.
			int accuracy = Math.round(3.28F * location.getAccuracy());
			String accuracyStr = String.format(r.getString(R.string.add_member_other_phone_accuracy), 
					Utils.formatAccuracy(accuracy));
			// The resource string is parsed as HTML so any markup in it renders as styled text.
			Spanned spanned = Html.fromHtml(accuracyStr);
			((TextView)findViewById(R.id.accuracy)).setText(spanned);
			
			//Toggle updates
			if(member.odl !=2 && !getService().isInstantUpdatePaid())
			{
				((LinearLayout)findViewById(R.id.UpperRightLinearLayout)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.LowerRightLinearLayout)).setVisibility(View.VISIBLE);
				
				// Math.max clamps a negative free-update count from the service to 0, e.g. -1 is
				// shown as 0.
				String computedStr = 
					String.format(r.getString(R.string.add_member_other_phone_updates), Math.max(0, getService().getInstantUpdateFreeLeft()));					

				spanned = Html.fromHtml(computedStr);				
				((TextView)findViewById(R.id.txt_updates)).setText(spanned);
			}
			else 
			{
				((LinearLayout)findViewById(R.id.UpperRightLinearLayout)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.LowerRightLinearLayout)).setVisibility(View.GONE);
			}
			
			// Update member address
			// Check if address is set.
			if (member.isAddressSpecified())
			{
				((TextView)findViewById(R.id.address1)).setText(member.getAddress1());
				((TextView)findViewById(R.id.address2)).setText(member.getAddress2());
			}
			else 
			{
				// Set to loading, then update in background.
				((TextView)findViewById(R.id.address1)).setText("Loading...");
				 
				// With no stored address, the task asks the service to update it off the main
				// thread, then rereads the member to fill both address lines.
				UpdateAddressTask task = new UpdateAddressTask();
				task.execute(member.getUserID());
			}
		}
	}
	
	private void initMap(FamilyMember member)
	{
		// Update map
		Location location = member.getLocation();
		if (location != null)
		{
			// Coordinates are narrowed from double to float for the map task.
			UpdateMap task = new UpdateMap(
				member,
				(float)location.getLatitude(), 
				(float)location.getLongitude());
			task.execute();
		}
	}
		
	private class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Refreshes only when the broadcast flags changed family info, a member ID is known
			// and getService() is non-null; here the map is reloaded before the text, the reverse
			// of onServiceConnected.
			boolean hasChanged = intent.getBooleanExtra("com.miritec.service.FAMILY_INFO_CHANGED", false);
			if (hasChanged && !TextUtils.isEmpty(uid) && getService() != null)
			{
				try 
				{
					FamilyMember member = getService().getFamilyMember(uid);
					if (member != null)
					{
						initMap(member);
						initTextFields(member);
					}
				} 
				catch (RemoteException e) 
				{
					Log.e(LOG_CAT, "Could not update family member");
				}
			}
		}
	}
	
	// Background task for updating map
	private class UpdateMap extends AsyncTask<Void, Void, Bitmap>
	{
		private float latitude;
		private float longitude;
		private FamilyMember member;
		
		public UpdateMap(FamilyMember member, float latitude, float longitude)
		{
			this.latitude = latitude;
			this.longitude = longitude;
			this.member = member;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			// Fetches the map image on a worker thread for the stored coordinates at the screen
			// density; a null bitmap leaves the image view unchanged.
			Bitmap bitmap = StaticMaps.loadMap(
					latitude, 
					longitude, 
					14, 
					260, 
					150,
					getResources().getDisplayMetrics().densityDpi);

			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			ImageView mapImage = (ImageView)findViewById(R.id.mapview);
			if (bitmap != null)
			{
				// Draws the member at the centre of the fetched bitmap before it is shown.
				bitmap = FamilyMemberDrawable.drawMemberAtCenter(OtherPhoneSuccessAlert.this, bitmap, new FamilyPhotoCache(), member, 
						getResources().getDisplayMetrics().densityDpi);
				mapImage.setImageBitmap(bitmap);
			}
			
			ViewAnimator viewAnim = (ViewAnimator)findViewById(R.id.viewanim);
			// showNext cycles through children, so it is called only while the first child is
			// displayed; later refreshes keep the second child up. The switch happens even when
			// the map failed to load.
			if (viewAnim.getDisplayedChild() == 0)
			{
				viewAnim.showNext();
			}
		}		
	}
	
	
	// Background task for updating address
	private class UpdateAddressTask extends AsyncTask<String, Void, Void>
	{
		private String userId;
		
		@Override
		protected Void doInBackground(String... params)
		{
			// Stored in a field because onPostExecute gets no parameter and must reread the same
			// member.
			userId = params[0];
			
			try 
			{
				// A RemoteException is swallowed; onPostExecute then finds the address still
				// unspecified and shows the failure text.
				getService().updateAddress(userId);
			}
			catch (RemoteException e){}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void nothing)
		{
			try 
			{
				// If the service is gone by the time the task ends, the address text is left as
				// 'Loading...'.
				if (getService() != null)
				{
					FamilyMember member = getService().getFamilyMember(userId);
					if (member != null)
					{
						if (member.isAddressSpecified())
						{
							((TextView)findViewById(R.id.address1)).setText(member.getAddress1());
							((TextView)findViewById(R.id.address2)).setText(member.getAddress2());
						}
						else 
						{
							((TextView)findViewById(R.id.address1)).setText("Unable to load address.");
						}
					}
				}
			} 
			catch (RemoteException e) 
			{
				((TextView)findViewById(R.id.address1)).setText("Unable to load address.");
			}
		}
	}
}
