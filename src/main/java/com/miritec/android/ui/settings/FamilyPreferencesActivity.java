/*
 * Shows one preference row per member of the active family and opens a member's settings when a
 * row is tapped. The list is filled only while the activity is bound to the background service.
 * onStart binds; onServiceConnected hands the service a pending broadcast, registers a receiver
 * for it and builds the list. onStop and onServiceDisconnected cancel that pending intent and drop
 * the receiver. Each broadcast flagged as a family-info change rebuilds the list through
 * updateFamily, which puts the active member first, then members passing a one-day showOnMap
 * check, then the rest, each group sorted newest update first.
 */
package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BadgeDrawable;
import com.miritec.android.ui.addmember.AddMemberFromListActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Preferences for a single family
 * 
 * 
 */
public class FamilyPreferencesActivity extends PreferenceActivity implements ServiceConnection {

  private final static String LOG_TAG = "FamilyPreferencesActivity";
  /**
   * Shared by the pending intent handed to the service and the receiver's filter; the two must
   * match for updates to arrive.
   */
  private static final String FAMILY_UPDATE_ACTION = "com.miritec.ui.FAMILY_SETTINGS_UPDATE";

  /** Service interface to get information about the currently active family */
  private Life360ServiceInterface lifeService;

  private UpdateReceiver updateReceiver;

  /**
   * Recreated on each service connection.
   */
  private FamilyPhotoCache photoCache;

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings_family);

    // Created once and reused for every registration.
    updateReceiver = new UpdateReceiver();
  }

  /** {@inheritDoc} */
  @Override
  protected void onStart() {
    super.onStart();

    // Connect to service
    Intent service = new Intent();
    // Setting the package limits the bind to this app's own service.
    service.setAction(Life360Service.getServiceFullName(this)).setPackage(getPackageName());
    bindService(service, this, Context.BIND_AUTO_CREATE);

    Metrics.startFlurry(this);
  }

  /** {@inheritDoc} */
  @Override
  protected void onStop() {
    // FLAG_NO_CREATE returns the existing PendingIntent or null, so it is cancelled only if one
    // exists, which stops broadcasts from reaching a stopped screen.
    PendingIntent updateIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
    if (updateIntent != null) {
      updateIntent.cancel();
    }

    try {
      unregisterReceiver(updateReceiver);
    }
    catch (IllegalArgumentException e) {
      // Not registered: the service never connected or has already disconnected
    }

    unbindService(this);

    super.onStop();

    Metrics.stopFlurry(this);
  }

  private PendingIntent getUpdatePendingIntent(int flags) {
    Intent i = new Intent(FAMILY_UPDATE_ACTION);
    // The same action and request code 0 always match the same PendingIntent, so the flags decide
    // whether it is reused, replaced or only looked up.
    return PendingIntent.getBroadcast(this, 0, i, flags);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    lifeService = Life360ServiceInterface.Stub.asInterface(service);
    photoCache = new FamilyPhotoCache();

    // Ask for updates
    try {
      // FLAG_CANCEL_CURRENT discards any earlier intent, so the service gets a fresh one on each
      // connect.
      PendingIntent updateIntent = getUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT);
      lifeService.addUpdateListener(updateIntent);
    }
    catch (RemoteException e) {
      Log.e(LOG_TAG, "Could not listener for updates", e);
    }

    // Listen for updates
    IntentFilter filter = new IntentFilter(FAMILY_UPDATE_ACTION);
    // The receiver is registered on each connect and unregistered on disconnect or stop, so the
    // calls must stay paired.
    registerReceiver(updateReceiver, filter);

    // Show the family
    updateFamily();
  }

  /**
   * Update the preference screen to show all the family members
   */
  private void updateFamily() {
    // Cleared first so repeated update broadcasts do not duplicate rows; if the ID lookup then
    // throws, the screen stays empty.
    getPreferenceScreen().removeAll();
    try {
      // Add a preference for each user in the family
      String[] familyIDs = lifeService.getFamilyUserIDs();
      FamilyMember activeFamilyMember = null;

      // Grab the active member
      try {
        // If this fails, the list is still built, just without an active member pinned to the top.
        activeFamilyMember = lifeService.getActiveFamilyMember();
      }
      catch (RemoteException e1) {
        Log.e(LOG_TAG, "Exception thrown accessing service to retrieve the active family member");
      }

      ArrayList<FamilyMember> familyMembers = new ArrayList<FamilyMember>();
      ArrayList<FamilyMember> staleFamilyMembers = new ArrayList<FamilyMember>();
      for (String uid : familyIDs) {
        try {
          FamilyMember member = lifeService.getFamilyMember(uid);
          if (member == null) {
            continue;
          }

          // The active member is skipped here and inserted at index 0 later; user IDs are compared
          // ignoring case. With no active member, every member goes into one of the two groups.
          if (activeFamilyMember == null || !member.getUserID().equalsIgnoreCase(activeFamilyMember.getUserID())) {
            // 1000*60*60*24 = 86,400,000 ms, one day.
            if (member.showOnMap(1000*60*60*24)) {
              familyMembers.add(member);
            }
            else {
              staleFamilyMembers.add(member);
            }
          }
        }
        catch (RemoteException e) {
          Log.e(LOG_TAG, "Could not retrieve family member", e);
        }
      }

      Collections.sort(familyMembers, new Comparator<FamilyMember>() {
        @Override
        public int compare(FamilyMember p1, FamilyMember p2) {
          // Sorts descending by last location update, for example updates 500 and 300 put 500
          // first; the stale list uses the same order.
          return (p1.getLastLocationUpdate() > p2.getLastLocationUpdate() ? -1 : (p1.getLastLocationUpdate() == p2
              .getLastLocationUpdate() ? 0 : 1));
        }
      });

      Collections.sort(staleFamilyMembers, new Comparator<FamilyMember>() {
        @Override
        public int compare(FamilyMember p1, FamilyMember p2) {
          return (p1.getLastLocationUpdate() > p2.getLastLocationUpdate() ? -1 : (p1.getLastLocationUpdate() == p2
              .getLastLocationUpdate() ? 0 : 1));
        }
      });

      // Combine the two list together
      if (staleFamilyMembers.size() > 0) {
        familyMembers.addAll(staleFamilyMembers);
      }

      if (activeFamilyMember != null) {
        // Added unconditionally, even when its ID was not among familyIDs.
        familyMembers.add(0, activeFamilyMember);
      }

      for (final FamilyMember member : familyMembers) {
        Preference preference = new Preference(this) {
          /** {@inheritDoc} */
          @Override
          protected void onBindView(View view) {
            super.onBindView(view);

            // The key is the member uid set below, and the photo is fetched each time the row view
            // is bound.
            Bitmap memberPic = photoCache.getFamilyPhoto(FamilyPreferencesActivity.this, getKey());

            ImageView imageView = (ImageView) view.findViewById(R.id.img_avatar);
            Drawable d;
            if (memberPic == null) {
              d = getResources().getDrawable(R.drawable.member_photo);
            }
            else {
              d = new BitmapDrawable(memberPic);
            }
            // The badge is layered over the member photo or the default image.
            Drawable d1 = new LayerDrawable(new Drawable[] { d, new BadgeDrawable(FamilyPreferencesActivity.this, member) });
            imageView.setImageDrawable(d1);
            view.findViewById(R.id.txt_admin).setVisibility(member.isAdmin ? View.VISIBLE : View.GONE);
          }
        };
        preference.setKey(member.uid);
        preference.setTitle(member.getFullName());
        preference.setLayoutResource(R.layout.preference_member);
        // Status 2: invitation not yet accepted
        if (member.getInstantUpdateStatus() == 2) {
          preference.setSummary("Waiting for invitation to be accepted");
        }
        else if (member.getLastLocationUpdate() > 0) {
          String time = Utils.formatDateToAgoString(member.getLastLocationUpdate());
          if (!TextUtils.isEmpty(time)) {
            preference.setSummary("Last Updated: " + time);
          }
        } else {
          preference.setSummary("Is not being tracked");
        }
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            try {
              String preferenceUid = preference.getKey();
              // The member is looked up again by key when the row is clicked, so the detail screen
              // gets the service's current data rather than the member captured when the list was
              // built.
              FamilyMember member = lifeService.getFamilyMember(preferenceUid);
              if (member != null) {
                Intent intent = new Intent(FamilyPreferencesActivity.this, MemberPreferencesActivity.class);
                intent.putExtra("com.miritec.ui.FAMILY_MEMBER", lifeService.getFamilyMember(preference.getKey()));
                startActivity(intent);
              }
            }
            catch (RemoteException e) {
              Log.e(LOG_TAG, "Could not get family member", e);
            }
            // Returns true in every case, marking the click as handled.
            return true;
          }
        });
        getPreferenceScreen().addPreference(preference);
      }
    }
    catch (RemoteException e) {
      Log.e(LOG_TAG, "Could not get family information", e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings_family, menu);

    menu.findItem(R.id.btn_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(FamilyPreferencesActivity.this, AddMemberFromListActivity.class);
        // Request code 10 is passed both as an extra and as the activity request code.
        intent.putExtra("com.miritec.ui.REQUEST_CODE", 10);
        startActivityForResult(intent, 10);
        return true;
      }
    });
    return true;
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Cleans up the same way as onStop.
    PendingIntent updateIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
    if (updateIntent != null) {
      updateIntent.cancel();
    }

    unregisterReceiver(updateReceiver);
    lifeService = null;
  }

  private class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only broadcasts whose flag is true rebuild the list; a missing extra counts as false.
      if (intent.getBooleanExtra("com.miritec.service.FAMILY_INFO_CHANGED", false)) {
        updateFamily();
      }
    }

  }
}
