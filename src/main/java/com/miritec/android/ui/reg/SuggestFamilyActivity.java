/*
 * Lists suggested contacts by name with checkboxes and sends the checked ones to be added as
 * members. Two parallel intent extras carry the contact lookup ids and their display names, and a
 * checked row's id indexes the lookup list. Skip, or continue with nothing checked, returns
 * RESULT_OK and opens the main screen. Continue with a selection runs a single-use
 * SendMembersTask, which on success closes this screen and opens a summary of the names added.
 */
package com.miritec.android.ui.reg;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SuggestFamilyActivity extends BaseActivity {

    private static final String LOG_TAG = "SuggestFamilyActivity";
    
    /**
     * Parallel lists: the lookup id at index i belongs to the name at index i.
     */
    public static final String EXTRA_LOOKUP_IDS   = "com.miritec.ui.LOOKUP_IDS";
    public static final String EXTRA_SUGGEST_NAMES    = "com.miritec.ui.SUGGEST_NAMES";
    
	/**
	 * Replaced in onCreate by the intent's id list. The names are added to the adapter in the same
	 * order, so row positions match the indexes here.
	 */
	private List<String> contactIds = new ArrayList<String>();
	private SendMembersTask sendMembersTask = new SendMembersTask();

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, R.layout.reg_suggestions);
        
    	contactIds = getIntent().getStringArrayListExtra(EXTRA_LOOKUP_IDS);
        List<String> names = getIntent().getStringArrayListExtra(EXTRA_SUGGEST_NAMES);
        
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        ListView listView = (ListView) findViewById(R.id.list_suggestions);
        
        View footer = getLayoutInflater().inflate(R.layout.reg_suggestion_footer, null);
        listView.setFooterDividersEnabled(true);
        // The footer is added as not selectable, so it takes no check state. It sits after every
        // name, so the name rows still start at position 0.
        listView.addFooterView(footer, null, false);
        
        listView.setAdapter(arrayAdapter);
        for (String name : names) {
            arrayAdapter.add(name);
        }
        
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(RESULT_OK);
               	finish();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	startActivity(i);
            	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
        
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ListView listView = (ListView) findViewById(R.id.list_suggestions);
				// ArrayAdapter reports each item's position as its id, so each checked id converts
				// straight to an index into contactIds. For example, checking rows 0 and 2 sends
				// the first and third lookup ids.
				long[] ids = listView.getCheckItemIds();
				if (ids.length == 0) {
					// Nothing checked behaves exactly like skip.
					findViewById(R.id.btn_skip).performClick();
				}
				else {
					String[] selectedIds = new String[ids.length];
					for(int i=0;i<ids.length;i++) {
						selectedIds[i] = contactIds.get((int) ids[i]);
					}
					// Ignored while a send is running or after a send has succeeded.
					if (sendMembersTask.getStatus() == AsyncTask.Status.PENDING) {
						sendMembersTask.execute(selectedIds);
					}
				}
			}
		});
        
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the started screen is forwarded to this activity's caller.
		if (resultCode == RESULT_OK) {
        	setResult(RESULT_OK);
        	finish();
        }
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private class SendMembersTask extends ProgressAsyncTask<String, Void, Exception> {

		public SendMembersTask() {
			super(SuggestFamilyActivity.this, "Adding members...");
		}

		/**
		 * Set by doInBackground and passed to the summary screen as the added names.
		 */
		private String[] membersAdded;
		
		@Override
		protected Exception doInBackground(String... params) {
			String[] selectedIds = params;
			try {
				
				// The selected lookup ids go out in one call, and the returned array is kept for
				// onComplete.
				membersAdded = lifeInterface.sendAddMembers(selectedIds);
				
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not send members");
				// Returned rather than thrown, so onComplete shows the message on the UI thread.
				return e;
			}
			return null;
		}

		@Override
		protected void onComplete(Exception e) {
			if (e == null) {
				
				setResult(RESULT_OK);
               	finish();
               	
               	Intent i = createIntent(MembersAddedActivity.class);
               	i.putExtra("com.miritec.ui.ADDED_NAMES", membersAdded);
				startActivityForResult(i, 100);
			    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
			}
			else {
				Toast toast = Toast.makeText(SuggestFamilyActivity.this, e.getMessage(), Toast.LENGTH_LONG);
				toast.show();
				// A used AsyncTask cannot run again, so a fresh one is made for the next continue
				// tap.
				sendMembersTask = new SendMembersTask();
			}
		}
	}
}
