/*
 * Lets the user pick a device contact to pre-fill a new family member, or switch to manual entry.
 * When the service connects, onServiceConnected fetches the active member and gathers suggested
 * contacts from family groups, kinship display names, a shared surname, contact frequency and
 * starred flags into suggestionIDs. getNames then rebuilds allContacts as an optional
 * "Recommended" section followed by alphabetical sections. The inner adapter flattens allContacts
 * into list positions for the pinned-header list and forwards taps to onItemClick. onItemClick
 * loads the chosen contact's emails and phones and opens AddFamilyActivity with them as extras,
 * and a RESULT_OK coming back closes this screen with the same result.
 */
package com.miritec.android.ui.addmember;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddMemberFromListActivity extends BaseActivity implements OnItemClickListener {
	protected final String LOG_TAG = AddMemberFromListActivity.class.getSimpleName();

	private AmazingListView lsComposer;
	private SectionComposerAdapter adapter;

	/**
	 * Lookup keys of suggested contacts, each mapped to itself so the map works as a set;
	 * findSuggestedMembers fills it and getNames reads it to build the "Recommended" section, so
	 * the fill must come first.
	 */
	private HashMap<String, String> suggestionIDs = new HashMap<String, String>();
	/**
	 * Ordered list sections as (title, contacts) pairs; getNames rebuilds it and every
	 * SectionComposerAdapter method reads it to map flat list positions to sections.
	 */
	private List<Pair<String, List<Contact>>> allContacts = new ArrayList<Pair<String, List<Contact>>>();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.add_family_contact_list);

		// A default back title is set only when the caller passed no non-empty BACK_TITLE extra.
		if (TextUtils.isEmpty(getIntent().getStringExtra("com.miritec.ui.BACK_TITLE"))) {
			setBackTitle("Add Family Member");
		}

		initUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both requests started in this class use code 108, so for them only the RESULT_OK check
		// below applies; a 102 result other than 105 is passed on unchanged before closing.
		if (requestCode == 102) {
			if (resultCode != 105) {
				setResult(resultCode);
				finish();
			}
		}

		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}


	private void initUI() {
		// Screen density is read once here and handed to the adapter's constructor.
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// get the listview
		lsComposer = (AmazingListView) findViewById(R.id.lsComposer);

		// The header is inflated against the list for its layout params but not attached
		// (attachToRoot false); the list itself draws it as the pinned section header.
		lsComposer.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_composer_header, lsComposer, false));

		adapter = this.new SectionComposerAdapter(this, metrics.density);
		lsComposer.setAdapter(adapter);
		// List clicks go to the adapter, which passes them on to this activity's onItemClick
		// through the link set on the next line.
		lsComposer.setOnItemClickListener(adapter);
		adapter.setOnItemClickListener(this);


		// The manual-entry button is optional in the layout, so it is wired only when present.
		View v = findViewById(R.id.btn_manual_entry);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AddMemberFromListActivity.this, AddFamilyActivity.class);
					// REQUEST_CODE is copied on only when the caller supplied it, so
					// AddFamilyActivity sees the same extra either way.
					if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
						intent.putExtra("com.miritec.ui.REQUEST_CODE", getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0));
					}

					startActivityForResult(intent, 108);
				}
			});
		}
	}

	public void getNames() {
		// Sections are rebuilt from scratch on every call; the cursor is sorted by given name so
		// contacts arrive grouped by initial.
		allContacts.clear();
		final HashMap<String, String> tempContactHash = new HashMap<String, String>();
		Pair<String, List<Contact>> recommendedContactsSection = new Pair<String, List<Contact>>("Recommended", new ArrayList<Contact>());
		ArrayList<Contact> tempContacts = new ArrayList<Contact>();
		// Initials are compared with equals, which is case-sensitive, so only names starting with
		// an upper-case A to Z match one of these letters.
		final String[] letters = {
				"A", "B", "C", "D", "E", "F",
				"G", "H", "I", "J", "K", "L",
				"M", "N", "O", "P", "Q", "R",
				"S", "T", "U", "V", "W", "X",
				"Y", "Z"
		};
		int currentLetterIndex = 0;
		Pair<String, List<Contact>> contactsSection = new Pair<String, List<Contact>>("A", new ArrayList<Contact>());

		Cursor nameCur = getContentResolver()
				.query(
						ContactsContract.Data.CONTENT_URI,
						null,
						"mimetype = ? AND in_visible_group > 0",
						new String[]{
								StructuredName.CONTENT_ITEM_TYPE
						},
						StructuredName.GIVEN_NAME);

		while (nameCur.moveToNext()) {
			final String firstName = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
			final String lastName = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));
			nameCur.getString(nameCur.getColumnIndex(StructuredName.DISPLAY_NAME));
			final String key = nameCur.getString(nameCur.getColumnIndex(Data.LOOKUP_KEY));
			Contact contact = new Contact();
			if (!TextUtils.isEmpty(firstName)) {
				contact.setFirstName(firstName);
			} else {
				contact.setFirstName("");
			}
			if (!TextUtils.isEmpty(lastName)) {
				contact.setLastName(lastName);
			} else {
				contact.setLastName("");
			}
			contact.setLookupKey(key);

			// Only rows with a non-empty given name are listed; a contact with just a family name
			// is skipped.
			if ((!TextUtils.isEmpty(firstName) || (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)))) {
				// Several name rows can share one lookup key, so the first row seen for a contact
				// wins and later ones are dropped.
				if (!tempContactHash.containsKey(contact.getLookupKey())) {
					tempContactHash.put(contact.getLookupKey(), contact.getLookupKey());

					// A suggested contact goes into the "Recommended" section and also stays in
					// its alphabetical section below.
					if (suggestionIDs.containsKey(contact.getLookupKey())) {
						recommendedContactsSection.second.add(contact);
					}

					if (contact.getFirstName() != null && contact.getFirstName().trim().length() > 0 && contact.getFirstName().substring(0, 1).equals(letters[currentLetterIndex])) {
						if (contactsSection.first.substring(0, 1).equalsIgnoreCase(letters[currentLetterIndex])) {
							contactsSection.second.add(contact);
							continue;
						}
						for (int n = currentLetterIndex; n < letters.length; n++) {
							if (contact.getFirstName() != null && contact.getFirstName().trim().length() > 0 && contact.getFirstName().substring(0, 1).equals(letters[n])) {
								currentLetterIndex = n;
							}
						}
						contactsSection = new Pair<String, List<Contact>>(letters[currentLetterIndex], tempContacts);
						contactsSection.second.add(contact);
					} else {
						if (contactsSection.second.size() > 0) {
							allContacts.add(contactsSection);
						}

						for (int n = currentLetterIndex; n < letters.length; n++) {
							if (contact.getFirstName() != null && contact.getFirstName().trim().length() > 0 && contact.getFirstName().substring(0, 1).equals(letters[n])) {
								currentLetterIndex = n;
								break;
							}
						}

						ArrayList<Contact> newContacts = new ArrayList<Contact>();
						contactsSection = new Pair<String, List<Contact>>(letters[currentLetterIndex], newContacts);
						contactsSection.second.add(contact);
					}
				}
			}
		}

		nameCur.close();

		// Recommendations are placed first; the last alphabetical section is added even when
		// empty, so with no named contacts the list holds one empty "A" section and the adapter
		// reports zero rows.
		if (recommendedContactsSection.second.size() > 0) {
			allContacts.add(0, recommendedContactsSection);
		}
		allContacts.add(contactsSection);

		// The empty-state text follows the count of distinct listed contacts, not the number of
		// sections.
		if (tempContactHash.size() == 0) {
			findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.txt_empty).setVisibility(View.GONE);
		}
	}

	/**
	 * With no email given, every contact counts as usable. Otherwise a contact is rejected when
	 * any of its email rows matches primaryEmail through LIKE with no wildcards added, which
	 * SQLite compares as equality ignoring ASCII case.
	 */
	private boolean isContactUsable(final String lookupKey, final String primaryEmail) {
		boolean usable = true;

		if (!TextUtils.isEmpty(primaryEmail)) {
			Cursor emailCursor = getContentResolver()
					.query(
							Data.CONTENT_URI,
							new String[]{Email.DATA1},
							Data.MIMETYPE + " = ? AND " + Email.LOOKUP_KEY + " = ? AND " + Email.DATA1 + " LIKE ?",
							new String[]{Email.CONTENT_ITEM_TYPE, lookupKey, primaryEmail},
							null);
			try {
				usable = emailCursor.getCount() == 0;
			} finally {
				emailCursor.close();
			}
		}

		return usable;
	}

	private Animation showBannerAnim;
	private void showBanner(final int layoutId, final int unlessViewId, final Runnable afterShow) {
		// A non-negative unlessViewId whose view already exists in the hierarchy suppresses the
		// banner entirely.
		if (unlessViewId >= 0 && findViewById(unlessViewId) != null) {
			return;
		}

		final ViewGroup bannerView = (ViewGroup) findViewById(R.id.banner);
		// The banner's tag records the layout id last requested, so a repeat call with the same id
		// does nothing.
		if (!new Integer(layoutId).equals(bannerView.getTag())) {
			// Not already showing...
			bannerView.setTag(layoutId);
			// A banner already on screen is slid away first, and showBanner is called again from
			// the hide callback.
			if (bannerView.getVisibility() == View.VISIBLE) {
				hideBanner(new Runnable() {
					public void run() {
						showBanner(layoutId, unlessViewId, afterShow);
					}
				});
			} else {
				showBannerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
				showBannerAnim.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
						bannerView.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// afterShow is posted rather than run directly, so it executes on a later
						// pass of the UI thread after the animation finishes.
						bannerView.post(afterShow);
					}
				});
				bannerView.startAnimation(showBannerAnim);
			}
		}
	}

	private void hideBanner(final Runnable afterClose) {
		final ViewGroup bannerView = (ViewGroup) findViewById(R.id.banner);
		final AmazingListView listView = (AmazingListView) findViewById(R.id.lsComposer);
		// With the banner already hidden there is no animation; afterClose is posted to both the
		// banner's and the list's message queues.
		if (bannerView.getVisibility() == View.GONE) {
			if (afterClose != null) {
				bannerView.post(afterClose);
				listView.post(afterClose);
			}
		} else {
			Animation closeAnimation = AnimationUtils.loadAnimation(AddMemberFromListActivity.this, R.anim.slide_up);
			closeAnimation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Views are cleared only once the slide-up finishes, so the content stays
					// visible while it animates away.
					bannerView.setVisibility(View.GONE);
					bannerView.removeAllViews();
					bannerView.post(afterClose);
					listView.post(afterClose);
				}
			});
			bannerView.startAnimation(closeAnimation);
		}
	}

	public void clearBanner(int layoutId) {
		// Hides the banner, with no follow-up action, only when a view with the given id is
		// currently in the hierarchy.
		View v = findViewById(layoutId);
		if (v != null) {
			hideBanner(null);
		}
	}

	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Contact cs = adapter.getItem(position);
		// The lists are cleared first so tapping the same contact again does not add duplicate
		// emails and phones.
		cs.getEmails().clear();
		cs.getPhones().clear();

		// get email data
		Log.d(LOG_TAG, "onItemClick selected");
		// Phone.DATA1 and Phone.DATA name the same generic data column as Email.DATA1, so on
		// Email.CONTENT_URI this reads the email address.
		String[] proj2 = {Phone.DATA1};
		String where = Phone.LOOKUP_KEY + "=?";
		String[] selectionArgs = {cs.getLookupKey()};
		ContentResolver cr = getContentResolver();
		Cursor emailCursor =
				cr.query(Email.CONTENT_URI, proj2, where, selectionArgs, null);
		if (emailCursor != null) {
			while (emailCursor.moveToNext()) {
				String email =
						emailCursor.getString(
								emailCursor.getColumnIndex(Phone.DATA));

				Log.d(LOG_TAG, email);
				cs.getEmails().add(email);
			}
		}

		emailCursor.close();

		// get phone data
		String[] proj3 = {Phone.DATA1};
		String where2 = Phone.LOOKUP_KEY + "=?";
		String[] selectionArgs2 = {cs.getLookupKey()};
		ContentResolver cr2 = getContentResolver();
		Cursor phoneCursor =
				cr2.query(Phone.CONTENT_URI, proj3, where2, selectionArgs2, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				String phone =
						phoneCursor.getString(
								phoneCursor.getColumnIndex(Phone.DATA));
				Log.d(LOG_TAG, phone);
				cs.getPhones().add(phone);
			}
		}

		phoneCursor.close();

		Intent intent = new Intent(this, AddFamilyActivity.class);
		if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
			intent.putExtra("com.miritec.ui.REQUEST_CODE", getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0));
		}

		intent.putExtra("com.miritec.ui.FIRST_NAME", cs.getFirstName());
		intent.putExtra("com.miritec.ui.LAST_NAME", cs.getLastName());

		// One value goes out as a single extra; several go out as an array with the first also
		// sent as the single default. Example: phones [a, b] give PHONE_NUMBERS = {a, b} and
		// PHONE_NUMBER = a; no phones adds neither extra.
		if (cs.getPhones().size() == 1) {
			intent.putExtra("com.miritec.ui.PHONE_NUMBER", cs.getPhones().get(0));
		} else if (cs.getPhones().size() > 1) {
			String[] phoneStrings = new String[cs.getPhones().size()];
			cs.getPhones().toArray(phoneStrings);

			intent.putExtra("com.miritec.ui.PHONE_NUMBERS", phoneStrings);
			intent.putExtra("com.miritec.ui.PHONE_NUMBER", cs.getPhones().get(0));
		}


		if (cs.getEmails().size() == 1) {
			intent.putExtra("com.miritec.ui.EMAIL", cs.getEmails().get(0));
		} else if (cs.getEmails().size() > 1) {
			String[] emailStrings = new String[cs.getEmails().size()];
			cs.getEmails().toArray(emailStrings);

			intent.putExtra("com.miritec.ui.EMAILS", emailStrings);
			intent.putExtra("com.miritec.ui.EMAIL", cs.getEmails().get(0));
		}

		// The result comes back to onActivityResult, where RESULT_OK closes this screen too.
		startActivityForResult(intent, 108);
	}

	/**
	 * Adds display names to names and lookup keys to contactIds. A key already in contactIds is
	 * never added twice, and each source checks isContactUsable against the member's email.
	 */
	private void findSuggestedMembers(final String firstName, final String lastName, final String primaryEmail, final List<String> names, final HashMap<String, String> contactIds) {
		Uri uri;
		Cursor cursor;
		String where;
		String[] projection;
		String[] whereArgs;


		// Use the family group titles suggestions.
		uri = Groups.CONTENT_URI;
		projection = new String[]{Groups._ID, Groups.SOURCE_ID};
		where = Groups.TITLE + " like ? AND " + Groups.GROUP_VISIBLE + " > 0 AND " + Groups.DELETED + " = 0";
		cursor =
				getContentResolver().query(uri, projection, where, new String[]{"%family%"}, null);
		if (cursor.moveToFirst()) {
			do {
				String groupId = cursor.getString(0);
				String sourceId = cursor.getString(1);

				try {
					uri = Data.CONTENT_URI;
					projection = new String[]{
							Contacts.DISPLAY_NAME,
							Data.LOOKUP_KEY};
					where = Data.MIMETYPE + " = ? AND (" + GroupMembership.GROUP_ROW_ID + " = ? OR " + GroupMembership.GROUP_SOURCE_ID + " = ?)";
					whereArgs = new String[]{GroupMembership.CONTENT_ITEM_TYPE, groupId, sourceId};

					Cursor innerCursor = getContentResolver().query(uri, projection, where, whereArgs, null);
					if (innerCursor.moveToFirst()) {
						do {
							String name = innerCursor.getString(0);
							String contactId = innerCursor.getString(1);

							if (!contactIds.containsKey(contactId) && !TextUtils.isEmpty(name) && isContactUsable(contactId, primaryEmail)) {
								contactIds.put(contactId, contactId);
								names.add(name);
							}
						}
						while (innerCursor.moveToNext());
					}
					innerCursor.close();
				} catch (Exception e) {
					// Ignore errors and try the next group.
					Log.e(LOG_TAG, "Could not run contacts query", e);
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();


		// Use the family name suggestions.
		try {
			uri = Contacts.CONTENT_URI;
			projection = new String[]{
					Data.LOOKUP_KEY,
					Contacts.DISPLAY_NAME};
			where = "(display_name LIKE 'Mom' OR display_name LIKE 'Dad' OR display_name LIKE 'Uncle%'"
					+ " OR display_name LIKE 'Aunt%' OR display_name LIKE 'Sis'"
					+ " OR display_name LIKE 'Bro' OR display_name LIKE 'Grandpa%'"
					+ " OR display_name LIKE 'Grandma%') AND has_phone_number > 0"
					+ " AND " + Contacts.IN_VISIBLE_GROUP + " > 0";
			cursor = getContentResolver().query(uri, projection, where, null, null);

			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(1);
					String contactId = cursor.getString(0);

					if (!contactIds.containsKey(contactId) && !TextUtils.isEmpty(name) && isContactUsable(contactId, primaryEmail)) {
						contactIds.put(contactId, contactId);
						names.add(name);
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			// Ignore errors and move on.
			Log.e(LOG_TAG, "Could not run contacts query", e);
		}


		// nameCount counts everything in contactIds after the group and kinship-name steps;
		// similarOffset marks where the surname matches begin.
		int nameCount = contactIds.size();
		int similarOffset = nameCount;
		int similarSize = 0;
		// Use the last name suggestions.
		uri = Data.CONTENT_URI;
		projection = new String[]{
				Data.LOOKUP_KEY,
				StructuredName.DISPLAY_NAME};
		if (!TextUtils.isEmpty(lastName)) {
			where = Data.MIMETYPE + " = ? AND " + StructuredName.FAMILY_NAME + " like ? AND " + Contacts.IN_VISIBLE_GROUP + " > 0";
			whereArgs = new String[]{StructuredName.CONTENT_ITEM_TYPE, lastName};
			try {
				cursor = getContentResolver().query(uri, projection, where, whereArgs, null);
				if (cursor.moveToFirst()) {
					do {
						String name = cursor.getString(1);
						String contactId = cursor.getString(0);

						// A surname match whose name contains the member's own first name,
						// ignoring case, is skipped; with no first name known, every surname match
						// passes this check.
						if (!contactIds.containsKey(contactId) && !TextUtils.isEmpty(name) && (TextUtils.isEmpty(firstName) || !name.toLowerCase().contains(firstName.toLowerCase())) && isContactUsable(contactId, primaryEmail)) {
							contactIds.put(contactId, contactId);

							names.add(name);
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not run contacts query", e);
			}

			// Only contacts newly added by the surname step are counted. Example: 4 keys before
			// and 6 after give similarSize 2.
			similarSize = contactIds.size() - similarOffset;
		}


		// Use the called the most suggestions, if not enough so far.
		try {
			uri = Contacts.CONTENT_URI;
			projection = new String[]{
					Data.LOOKUP_KEY,
					Contacts.DISPLAY_NAME};
			where = Contacts.TIMES_CONTACTED + " > 3 AND " + Contacts.IN_VISIBLE_GROUP + " > 0 AND " + Contacts.HAS_PHONE_NUMBER + " > 0";
			cursor = getContentResolver().query(uri, projection, where, null, Contacts.TIMES_CONTACTED + " DESC");
			// This step and the starred step below only top up the list: each stops once names
			// holds 10. Example: with 7 names so far, at most 3 more are added.
			if (cursor.moveToFirst() && names.size() < 10) {
				do {
					String contactId = cursor.getString(0);

					if (!contactIds.containsKey(contactId)) {
						String name = cursor.getString(1);
						if (!TextUtils.isEmpty(name) && isContactUsable(contactId, primaryEmail)) {
							contactIds.put(contactId, contactId);

							names.add(name);
						}
					}
				}
				while (cursor.moveToNext() && names.size() < 10);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not run contacts query", e);
		}


		// Use the flagged as favorite suggestions, if not enough so far.
		try {
			uri = Contacts.CONTENT_URI;
			projection = new String[]{
					Data.LOOKUP_KEY,
					Contacts.DISPLAY_NAME};
			where = Contacts.STARRED + " > 0 AND " + Contacts.HAS_PHONE_NUMBER + " > 0";
			cursor = getContentResolver().query(uri, projection, where, null, null);
			if (cursor.moveToFirst() && names.size() < 10) {
				do {
					String contactId = cursor.getString(0);
					if (!contactIds.containsKey(contactId)) {
						String name = cursor.getString(1);
						if (!TextUtils.isEmpty(name) && isContactUsable(contactId, primaryEmail)) {
							contactIds.put(contactId, contactId);

							names.add(name);
						}
					}
				}
				while (cursor.moveToNext() && names.size() < 10);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not run contacts query.", e);
		}


		// Reports how many suggestions came from the first two sources and from the surname step.
		Metrics.event("create-account-recommender", "titles", nameCount, "surname", similarSize);
	}

	@Override
	public void onServiceConnected() {
		Log.d(LOG_TAG, "onServiceConnected");
		super.onServiceConnected();

		List<String> recommenderNames = new ArrayList<String>();
		try {
			// If the service call fails the screen closes without building the list.
			FamilyMember me = getService().getActiveFamilyMember();
			findSuggestedMembers(me.getFirstName(), me.getLastName(), me.getEmail(), recommenderNames, suggestionIDs);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not get member", e);
			finish();
			return;
		}

		// Suggestions must be in suggestionIDs before getNames runs, or the "Recommended" section
		// comes out empty.
		getNames();

		lsComposer.getAdapter().notifyDataSetChanged();
	}


	/**
	 * Presents allContacts as one flat list: positions run through the sections in order. For
	 * example, section sizes [2, 3] give positions 0 to 1 for the first section and 2 to 4 for the
	 * second.
	 */
	class SectionComposerAdapter extends AmazingAdapter implements OnItemClickListener {

		Activity activity = null;
		float density = 0f;

		public SectionComposerAdapter(Activity a, float density) {
			super();
			this.activity = a;
			this.density = density;
		}

		public int getCount() {

			int res = 0;
			for (int i = 0; i < allContacts.size(); i++) {
				res += allContacts.get(i).second.size();
			}
			return res;
		}

		public Contact getItem(int position) {
			int c = 0;
			for (int i = 0; i < allContacts.size(); i++) {
				// Walks the sections keeping c as the first position of section i. Example with
				// sizes [2, 3]: position 3 skips the first section (c becomes 2), then falls in
				// [2, 5) and returns element 1 of the second. Out of range returns null.
				if (position >= c && position < c + allContacts.get(i).second.size()) {
					return allContacts.get(i).second.get(position - c);
				}
				c += allContacts.get(i).second.size();
			}
			return null;
		}

		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever getNames rebuilds the sections.
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			// The flag comes from AmazingAdapter; when set, the row's own header shows the title
			// of the section holding this position.
			if (displaySectionHeader) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res == null) {
				// A recycled row is reused as-is and only its name text is replaced.
				res = getLayoutInflater().inflate(R.layout.item_composer, null);
			}

			TextView displayNameTextView = (TextView) res.findViewById(R.id.txt_display_name);

			final Contact contact = getItem(position);

			displayNameTextView.setText(contact.getFullName());

			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
			// alpha goes into the top byte of an ARGB color over a grey background and white text.
			// Example: alpha 255 gives 0xFF888888, fully opaque; alpha 128 gives 0x80888888, about
			// half transparent.
			lSectionHeader.setBackgroundColor(alpha << 24 | (0x00888888));
			lSectionHeader.setTextColor(alpha << 24 | (0x00ffffff));
		}

		@Override
		public int getPositionForSection(int section) {
			// Out-of-range sections are clamped to the first or last one. Example with sizes [2,
			// 3]: section 1 returns 2, and section 5 is clamped to 1 and also returns 2. With no
			// sections the loop never runs and 0 is returned.
			if (section < 0) section = 0;
			if (section >= allContacts.size()) section = allContacts.size() - 1;
			int c = 0;
			for (int i = 0; i < allContacts.size(); i++) {
				if (section == i) {
					return c;
				}
				c += allContacts.get(i).second.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for (int i = 0; i < allContacts.size(); i++) {
				// Returns the index of the section whose position range holds position, or -1 when
				// position lies beyond all sections.
				if (position >= c && position < c + allContacts.get(i).second.size()) {
					return i;
				}
				c += allContacts.get(i).second.size();
			}
			return -1;
		}

		@Override
		public String[] getSections() {
			// Titles are in section order, so index i here matches the indexes returned by
			// getSectionForPosition.
			String[] res = new String[allContacts.size()];
			for (int i = 0; i < allContacts.size(); i++) {
				res[i] = allContacts.get(i).first;
			}
			return res;
		}


		// methoden fuer listener und adapter bei sectionlist benoetigt


		public void onItemClick(AdapterView<?> a, View v, int position, long id) {

			// linkedListener must be set before any click arrives; initUI does this right after
			// installing the adapter.
			linkedListener.onItemClick(a, v, position, id);
		}


		private OnItemClickListener linkedListener;

		public void setOnItemClickListener(OnItemClickListener linkedListener) {
			this.linkedListener = linkedListener;
		}
	}
}
