/*
 * Shows one family member's profile: name, avatar with badge, phone and email, last location with
 * its accuracy, and emergency medical details, and hides or shows sections according to the
 * member's state. onCreate and onActivityResult both call updateUI, which also records the
 * member's userId. The action buttons get their handlers only in onServiceConnected, after the
 * service confirms the member still exists; if it does not, the screen closes. The static
 * updateAction chooses which screen a location update opens, based on the member's on-demand type
 * and instant-update status. DeleteMemberTask deletes and syncs in the background, then logs out
 * if the deleted member is the active one.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BadgeDrawable;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.help.LimitedFunctionalityDeviceActivity;
import com.miritec.android.ui.help.TroubleshootingStaleLocationActivity;
import com.miritec.android.ui.history.DebugHistoryActivity;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.ui.instantupdate.OnDemandLocationSoon;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

public class MemberPreferencesActivity extends BaseFamilyMemberActivity
{		
	private static final String LOG_TAG = "MemberPreferencesActivity";
	private DeleteMemberTask deleteMemberTask;
	/**
	 * Set by updateUI from the displayed member and read later by onServiceConnected, the click
	 * handlers and DeleteMemberTask.onComplete; it stays null if updateUI found no member.
	 */
	private String userId;
	/**
	 * A new cache is created on every updateUI call, so a refresh after an edit does not reuse
	 * this instance.
	 */
	private FamilyPhotoCache photoCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout id is passed to the base class here, and updateUI looks up views by id, so it
		// has to come after this call.
		super.onCreate(savedInstanceState,R.layout.member_view);
	
		updateUI();
	}
	
	/**
	 * Request code for every launch of EditFamilyMemberActivity; onActivityResult checks neither
	 * this code nor the result code, so any returned result triggers a refresh.
	 */
	private static final int EDIT = 1;
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result with no data still falls through to updateUI, which then redraws from the
		// member already in the intent.
		if (data != null)
		{		
			if (data.hasExtra("com.miritec.ui.FAMILY_MEMBER"))
			{
				// Overwrites the member extra in this activity's own intent, so the intent now
				// carries the edited member instead of the one first passed in.
				this.getIntent().putExtra("com.miritec.ui.FAMILY_MEMBER", (Parcelable) data.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER"));
			}
		}
		
		updateUI();
	}

	public void onServiceConnected()
	{
		super.onServiceConnected();
		
		try
		{
			// Looks the member up by the userId that updateUI stored; a null result or a
			// RemoteException closes the screen before any button handler is attached.
			FamilyMember fm = getService().getFamilyMember(userId);
		
			if (fm == null)
			{
				this.finish();
				return;
			}
		}
		catch (RemoteException e)
		{
			Log.e(LOG_TAG, "Could not get member", e);

			this.finish();

			return;
		}
		
		// Reached only when the member lookup succeeded, so the action buttons stay without
		// handlers until the service has confirmed the member.
		addButtonHandlers();
	}		
	
	private void updateUI() 
	{
		FamilyMember fm = getFamilyMember();
		
		if (fm != null)
		{
			userId = fm.uid;

			LinearLayout connectionStatusRelativeLayout = (LinearLayout) findViewById(R.id.connection_status_relative_layout);
			// 3600 × 24 × 1000 = 86,400,000 ms, one day; the long literals keep the product in
			// long arithmetic. The lost-connection banner is shown only when showOnMap returns
			// false for that window.
			if(fm.showOnMap(3600l*24l*1000)){
				connectionStatusRelativeLayout.setVisibility(View.GONE);
			}else{
				connectionStatusRelativeLayout.setVisibility(View.VISIBLE);
			}

			TextView nameTextView = (TextView) findViewById(R.id.txt_name);
			nameTextView.setText(fm.getFullName());

			TextView connectionStatusLine1Text = (TextView) findViewById(R.id.connection_status_line1);
			String line1Text = String.format( getString(R.string.member_view_connection_has_been_lost_line1), fm.firstName);
			connectionStatusLine1Text.setText(line1Text);

			TextView connectionStatusLine2Text = (TextView) findViewById(R.id.connection_status_line2);
			String line2Text = getString(R.string.member_view_connection_has_been_lost_line2);
			connectionStatusLine2Text.setText(line2Text);

			View fixLocationButton = findViewById(R.id.fixButton);
			fixLocationButton.setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent i = createIntent(TroubleshootingStaleLocationActivity.class);
					startActivity(i);

					Metrics.event("member-stale-main");
				}
			});

			LinearLayout limitedFunctionalityRelativeLayout = (LinearLayout) findViewById(R.id.limited_functionality_relative_layout);

			// The limited-functionality banner is visible only for instant-update status 1; every
			// other status hides it.
			if(fm.getInstantUpdateStatus() == 1){
				limitedFunctionalityRelativeLayout.setVisibility(View.VISIBLE);
			}else{
				limitedFunctionalityRelativeLayout.setVisibility(View.GONE);
			}

			View fixLimitedFunctionalityDeviceButton = findViewById(R.id.limitedFunctionalityButton);
			fixLimitedFunctionalityDeviceButton.setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent i = createIntent(LimitedFunctionalityDeviceActivity.class);
					startActivity(i);

					Metrics.event("member-limited-main");
				}
			});

			TextView limitedFunctionalityLine1 = (TextView) findViewById(R.id.limited_functionality_line1);
			line1Text = String.format( getString(R.string.member_view_limited_functionality_device_line1), fm.firstName);
			limitedFunctionalityLine1.setText(line1Text);

			photoCache = new FamilyPhotoCache();

			ImageView icon = (ImageView) findViewById(R.id.img_avatar);
			icon.setBackgroundColor(Color.TRANSPARENT);
			// The avatar is 50 density-independent pixels square, so at density 2.0 it is 100 ×
			// 100 px; the margins below are raw pixels and are not scaled.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (icon.getResources().getDisplayMetrics().density*50), (int) (icon.getResources().getDisplayMetrics().density*50) );
			lp.setMargins(4, 2,4,4);
			icon.setLayoutParams(lp);  
			icon.setTag(fm.uid);

			Drawable frameDrawable = null;

			// create a rectangle bounds for 
			// where this collage can draw itself
			final Rect bounds = new Rect(0,0,50,50);

			// get the cached photo
			Bitmap b = photoCache.getFamilyPhoto(this, fm.uid);

			// do we have a photo?
			if (b!=null) 
			{
				// The cached photo becomes a drawable with corner radius 8, bounded to a fixed 50
				// × 50 px rectangle that is not scaled by density.
				frameDrawable = new RoundRectDrawable(b,8.0f);
				frameDrawable.setBounds(bounds);
			} 

			// no photo: use member photo with the member's name as title
			if (frameDrawable==null) {
				
				// With no cached photo, a placeholder drawable is used and the member's whole
				// first name, not only its initial, is drawn over it as a title.
				frameDrawable = icon.getResources().getDrawable(R.drawable.member_photo);
				
				String initial = fm.firstName;
				
				// alloc new title drawable
				TextPaint titlePaint = new TextPaint();
				titlePaint.setColor(Color.BLACK);
				// A text size of 10 × density, for example 20 px at density 2.0.
				titlePaint.setTextSize(10*icon.getResources().getDisplayMetrics().density);
				titlePaint.setTypeface(Typeface.SANS_SERIF);
				titlePaint.setAntiAlias(true);
				titlePaint.setSubpixelText(true);
				Drawable titleDrawable = new TitleDrawable(initial, titlePaint);
				// The title is layered on the placeholder, and this pair then becomes the bottom
				// layer under the badge added below.
				frameDrawable = new LayerDrawable(new Drawable[] {frameDrawable, titleDrawable});

			}

			// layer the drawable badge on top of the avatar
			Drawable[] avatarLayers = {
					frameDrawable, 
					new BadgeDrawable(this,fm)};

			// create layered drawable
			LayerDrawable avatarLayered = new LayerDrawable(avatarLayers);

			// set the drawables as the background
			icon.setBackgroundDrawable(avatarLayered);

			// does the user have a photo
			if (b!=null) {

				// if user has photo set it to the image
				b = Utils.getRoundedCornerBitmap(b, true);

				// show the photo
				icon.setImageBitmap(b);
			}
			
			if (fm.isAdmin)
			{
				findViewById(R.id.txt_admin).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.txt_admin).setVisibility(View.GONE);
			}
			
			TextView tv = (TextView) findViewById(R.id.txt_phone);
			
			if (TextUtils.isEmpty(fm.phoneNumber))
			{
				// With no phone number the field becomes a prompt that opens the edit screen; the
				// edited member comes back through onActivityResult.
				tv.setText("+ Mobile Number");
				tv.setTextColor(Color.BLUE);
				tv.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						Intent i = createIntent(EditFamilyMemberActivity.class);
						startActivityForResult(i, EDIT);
						
						Metrics.event("member-settings-edit");
					}
				});
			}
			else
			{
				tv.setTextColor(Color.BLUE);
				// A number that is present is shown formatted but gets no click handler in this
				// branch.
				tv.setText(PhoneNumberUtils.formatNumber(fm.phoneNumber));
			}
			
			tv = (TextView) findViewById(R.id.txt_email);
			
			if (TextUtils.isEmpty(fm.getEmail()))
			{
				tv.setText("+ Email");
				tv.setTextColor(Color.BLUE);
				tv.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						Intent i = createIntent(EditFamilyMemberActivity.class);
						startActivityForResult(i, EDIT);
						
						Metrics.event("member-settings-edit");
					}
				});
			}
			else
			{
				tv.setTextColor(Color.BLUE);
				tv.setText(fm.getEmail());					
			}
			
			
			tv = (TextView) findViewById(R.id.txt_when);			
			// The age of the last update is shown only when the member has a location.
			if (fm.location != null)
			{
				tv.setText(Utils.formatDateToAgoString(fm.locationUpdatedTime));
				tv.setVisibility(View.VISIBLE);
			}
			else
			{
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) findViewById(R.id.txt_location);			
			// An empty first address line sets both the location and the distance fields to
			// "Unknown"; otherwise both address lines are joined by a newline.
			if (TextUtils.isEmpty(fm.getAddress1()))
			{
				tv.setText("Unknown");
				tv = (TextView) findViewById(R.id.txt_distance);
				tv.setText("Unknown");
			}
			else
			{
				tv.setText(fm.getAddress1() + "\n" + fm.getAddress2());
				
				// do we have a location
				if (fm.getLocation()!=null) {
					// convert from meters to feet
					int feet = Math.round(fm.getLocation().getAccuracy()*3.28f);
					tv = (TextView) findViewById(R.id.txt_distance);
					tv.setText("Within "+Utils.formatAccuracy(feet));
				} else {
					tv = (TextView) findViewById(R.id.txt_distance);
					tv.setText("Unknown");
				}
			}
			
			// The "no emergency profile" hint and its divider appear only when all four items are
			// null or empty; each section below is then toggled on its own.
			if ((fm.medicalInformation_allergies == null || fm.medicalInformation_allergies.size() == 0) && 
						(fm.medicalInformation_medicalConditions == null || fm.medicalInformation_medicalConditions.size() == 0) && 
							(fm.medicalInformation_medications == null || fm.medicalInformation_medications.size() == 0) && 
									(fm.emergencyInstructions == null || TextUtils.isEmpty(fm.emergencyInstructions))){
				tv = (TextView) findViewById(R.id.txt_does_not_have_emergency_profile_yet);
				tv.setVisibility(View.VISIBLE);
				findViewById(R.id.does_not_have_emergency_profile_divider).setVisibility(View.VISIBLE);
				tv.setText(fm.getFirstName() + " does not have an emergency profile yet.");
			}else{
				findViewById(R.id.txt_does_not_have_emergency_profile_yet).setVisibility(View.GONE);
				findViewById(R.id.does_not_have_emergency_profile_divider).setVisibility(View.GONE);
			}
			
			if (fm.medicalInformation_allergies != null && fm.medicalInformation_allergies.size() > 0) {
				findViewById(R.id.txt_allergies_label).setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.txt_allergies);
				tv.setVisibility(View.VISIBLE);
				// Entries are written one per line, and trim drops the final newline: ["Peanuts",
				// "Dust"] becomes "Peanuts\nDust".
				StringBuilder tb = new StringBuilder();
				
				for(String s : fm.medicalInformation_allergies){
					tb.append(s).append('\n');
				}
				
				tv.setText(tb.toString().trim());
			}else{
				findViewById(R.id.txt_allergies_label).setVisibility(View.GONE);
				findViewById(R.id.txt_allergies).setVisibility(View.GONE);
			}
			
			if (fm.medicalInformation_medicalConditions != null && fm.medicalInformation_medicalConditions.size() > 0) {
				findViewById(R.id.txt_conditions_label).setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.txt_conditions);
				tv.setVisibility(View.VISIBLE);
				StringBuilder tb = new StringBuilder();

				for(String s : fm.medicalInformation_medicalConditions){
					tb.append(s).append('\n');
				}

				tv.setText(tb.toString().trim());
			}else{
				findViewById(R.id.txt_conditions_label).setVisibility(View.GONE);
				findViewById(R.id.txt_conditions).setVisibility(View.GONE);
			}
			
			if (fm.medicalInformation_medications != null && fm.medicalInformation_medications.size() > 0) {
				findViewById(R.id.txt_medications_label).setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.txt_medications);
				tv.setVisibility(View.VISIBLE);
				StringBuilder tb = new StringBuilder();

				for(String s : fm.medicalInformation_medications){
					tb.append(s).append('\n');
				}

				tv.setText(tb.toString().trim());
			}else{
				findViewById(R.id.txt_medications_label).setVisibility(View.GONE);
				findViewById(R.id.txt_medications).setVisibility(View.GONE);
			}
			
			// Instructions are shown as one block of text and are not split into lines like the
			// lists above.
			if (fm.emergencyInstructions != null && !TextUtils.isEmpty(fm.emergencyInstructions)) {
				findViewById(R.id.txt_emergencyInstructions_label).setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.txt_emergencyInstructions);
				tv.setVisibility(View.VISIBLE);
				tv.setText(fm.emergencyInstructions);
			}else{
				findViewById(R.id.txt_emergencyInstructions_label).setVisibility(View.GONE);
				findViewById(R.id.txt_emergencyInstructions).setVisibility(View.GONE);
			}

		}
	}

	
	private void addButtonHandlers()
	{
		// The member is read once, and the handlers below capture it and its location, so a later
		// refresh of the UI does not change what they use.
		final FamilyMember fm = getFamilyMember();
		
		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Delegates to the static updateAction with the bound service and the stored
				// userId.
				MemberPreferencesActivity.updateAction(MemberPreferencesActivity.this, getService(), userId);

				Metrics.event("profile-update");
			}

		});			
		
		// Update is enabled for either phone type, while request check-in further down needs a
		// smartphone.
		if (!fm.hasSmartPhone() && !fm.hasFeaturePhone()) {
			findViewById(R.id.btnUpdate).setEnabled(false);
		} else {
			findViewById(R.id.btnUpdate).setEnabled(true);
		}
		
		if (fm.hasSmartPhone())
		{
			findViewById(R.id.btnRequest).setEnabled(true);
		}
		else
		{
			findViewById(R.id.btnRequest).setEnabled(false);
		}
		
			
		if (fm.location != null)
		{
			findViewById(R.id.btnDirections).setEnabled(true);	
		}
		else
		{
			findViewById(R.id.btnDirections).setEnabled(false);
		}
		
		// The location is captured when the handlers are wired; the directions and history buttons
		// are disabled above when it is null.
		final MapLocation memberLocation = fm.location;
		
		findViewById(R.id.btnDirections).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens a Google Maps URL with the member's latitude,longitude as the destination,
				// using a VIEW intent.
				Uri uri = Uri.parse("http://maps.google.com/maps?daddr="+memberLocation.getLocation().getLatitude() + "," + memberLocation.getLocation().getLongitude());
				Intent  intent = new Intent("android.intent.action.VIEW", uri);
				startActivity(intent);
			     
				Metrics.event("member-directions");
			}
		});
				
		// The edit icon, the edit text and their containing layout all open the same edit screen
		// with the EDIT request code.
		findViewById(R.id.editIconImageView).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = createIntent(EditFamilyMemberActivity.class);
				startActivityForResult(i, EDIT);
				
				Metrics.event("member-settings-edit");
			}
		});
		
		findViewById(R.id.editTextView).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = createIntent(EditFamilyMemberActivity.class);
				startActivityForResult(i, EDIT);
				
				Metrics.event("member-settings-edit");
			}
		});
		
		findViewById(R.id.editRelativeLayout).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = createIntent(EditFamilyMemberActivity.class);
				startActivityForResult(i, EDIT);
				
				Metrics.event("member-settings-edit");
			}
		});
		
		findViewById(R.id.btnRequest).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The action is this package's name plus ".service.REQUEST_CHECKIN", and
				// setPackage limits delivery to this app; the member's id goes along as an extra.
				Intent i = new Intent(getPackageName() + ".service.REQUEST_CHECKIN").setPackage(getPackageName());
				i.putExtra("com.miritec.service.USER_ID", userId);
				startService(i);
				
					// The toast is shown right after startService returns and does not wait for
					// any reply from the service.
					Toast.makeText(MemberPreferencesActivity.this, "Request check in sent", Toast.LENGTH_LONG).show();				
			
				Metrics.event("profile-request");
			}
		});
		
		if (fm.location != null)
		{
			findViewById(R.id.btnHistory).setEnabled(true);
		}
		else
		{
			findViewById(R.id.btnHistory).setEnabled(false);
		}
		
		findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The "debug_history" setting, false by default, chooses between the debug history
				// screen and the normal one.
				Intent i = new Intent(MemberPreferencesActivity.this,
						// choose activity based on debug setting
						SettingsProvider.getBoolean(MemberPreferencesActivity.this, "debug_history", false)
							// launch DebugHistoryActivity
							? DebugHistoryActivity.class
							// else launch HistoryActivity
							: HistoryActivity.class);
				i.putExtra("com.miritec.ui.USER_ID", userId);
				startActivity(i);

				Metrics.event("profile-history");
			}
		});
	}
		
	/**
	 * Runs the deletion off the UI thread, with the user id as its first argument. It returns the
	 * caught exception, or null on success, and onComplete receives that value.
	 */
	private class DeleteMemberTask extends ProgressAsyncTask<String, Void, Exception>
	{
		public DeleteMemberTask()
		{
			// The text passed to the ProgressAsyncTask base class along with this activity.
			super(MemberPreferencesActivity.this, "Deleting family member...");
		}

		@Override
		protected Exception doInBackground(String... strings)
		{
			final String userId = strings[0];
			
			Exception exception = null;
			
			try
			{
				// Delete comes first and sync second. Any exception from either call is caught and
				// returned instead of thrown, so onComplete decides how to report it.
				getService().deleteFamilyMember(userId);
				getService().sync();
			}
			catch (Exception e)
			{
			     Log.e(LOG_TAG, "Failed to delete user", e);
			     exception = e;
			}

			return exception;
		}
		
		@Override
	    protected void onComplete(Exception e) 
	    {	
			// No toast, logout or finish happens once the activity is already finishing.
			if (!isFinishing())
			{
				if (e != null)
				{
					String errMsg = e.getMessage();
					
					// A null or empty exception message falls back to the server_fail string.
					if (TextUtils.isEmpty(errMsg))
					{
						errMsg = getString(R.string.server_fail);
					}
					
					Toast toast = Toast.makeText(MemberPreferencesActivity.this, errMsg, Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					try
					{
	    				// Compares the activity's userId field, not the task argument, with the
	    				// active member id; deleting the active member logs the service out before
	    				// the screen closes.
	    				if (userId.equals(getService().getActiveFamilyMemberID()))
	    				{
	    					getService().logout();
	    				}
					}
					catch (RemoteException ex)
					{
						Log.e(LOG_TAG, "Could not log out currently active user", ex);
					}
					
					// Reached after a successful delete even if the logout check threw, since that
					// RemoteException is only logged.
					finish();	    			
				}
			}
	    }
	}	
	
	/**
	 * Attempts to update the location of the provided user. Depending on the
	 * member's state this may instead show an explanation, for example through
	 * {@link FamilyMemberNotTrackedAlert#show(Context, FamilyMember)}, or ask
	 * about paying for the update.
	 * 
	 * @param context
	 * @param service
	 * @param userId
	 */
	public static void updateAction(Context context, Life360ServiceInterface service, String userId){
		try
		{
			// Fetches a fresh copy of the member from the service instead of using one held by the
			// caller.
			final FamilyMember fm = service.getFamilyMember(userId);

			// Types other than 1 with status 0 either warn that an update is coming (type 3) or
			// fall through to locating directly; for example, type 2 with status 0 goes straight
			// to LocateUserAlert.
			if (fm.getLocateOnDemandType() != 1 && fm.getInstantUpdateStatus() == 0){

				if (fm.getLocateOnDemandType() == 3) {

					// warn the user that a proactive location update is coming
					Intent i = new Intent(context, OnDemandLocationSoon.class);
					i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
					i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", service.getInstantUpdatePrice());
					i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
					context.startActivity(i);
					return;
				}

			} else {

				// Type 1, or any nonzero status, lands here. Statuses 2 and 3 show the not-tracked
				// explanation instead of locating.
				if (fm.getInstantUpdateStatus() == 3 || fm.getInstantUpdateStatus() == 2) {
					// give users instructions as to why we can't
					// locate the member and what they need to do
					FamilyMemberNotTrackedAlert.show(context, fm);
					return;
				}

				// Status 0 can reach this branch only with type 1, where it offers to try an
				// on-demand location.
				if (fm.getInstantUpdateStatus() == 0) {

					// offer to try an on-demand location
					Intent i = new Intent(context, TryOnDemandLocation.class);
					i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
					i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", service.getInstantUpdatePrice());
					i.putExtra("com.miritec.ui.USER_ID", userId);
					context.startActivity(i);
					return;
				}

				// user out of instant updates, warn user about paying
				if (service.getInstantUpdateFreeLeft() < 1 && !service.isInstantUpdatePaid()) {

					Intent i = new Intent(context, InstantUpdateAlert.class);
					i.putExtra("com.miritec.ui.USER_ID", userId);
					i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", service.getInstantUpdatePrice());
					context.startActivity(i);
					return;
				}
			}

			// locate the user
			Intent locateIntent = new Intent(context, LocateUserAlert.class);
			// Reached only when no branch above returned, and it asks LocateUserAlert to locate
			// the member by name and id.
			locateIntent.putExtra("com.miritec.ui.FIRST_NAME",fm.getFirstName());
			locateIntent.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
			context.startActivity(locateIntent);
		}
		catch (RemoteException e)
		{
			// A failed service call is only logged, so the user sees no screen and no message.
			Log.e(LOG_TAG, "Could not retrieve instant update info", e);
		}
	}
}
