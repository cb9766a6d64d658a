/*
 * Lets the user choose which message channels (email, SMS, push) are enabled and pick a
 * notification sound, in a preference dialog whose contents come from a bound background service.
 * A click binds the service instead of opening the dialog. onServiceConnected then starts a
 * background fetch, and only when that fetch returns settings is the dialog shown and filled by
 * updateDialog. On a positive close, changed checkbox values go back to the service through a
 * background save task, and the binding is released on close, after the save, or on a failed
 * fetch. The sound choice is written to SettingsProvider as soon as the spinner selection changes,
 * regardless of how the dialog is closed.
 */
package com.miritec.android.ui.settings;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.MessageSettings;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class MessagePreference extends DialogPreference implements ServiceConnection {
	private static final String LOG_TAG = "MessagePreference";
	private CheckBox checkEmail;
	private CheckBox checkSMS;
	private CheckBox checkPush;
	private SaveMessageSettingsTask saveMessageSettingsTask;
	private GetMessageSettingsTask getMessageSettingsTask;
	private Life360ServiceInterface serviceInterface;
	/**
	 * Settings last loaded into the dialog. onDialogClosed compares the checkboxes against this
	 * object and changes it in place before saving, so updateDialog must have set it before a
	 * positive close.
	 */
	private MessageSettings messageSettings;
	/**
	 * Themed wrapper returned by getContext(), so the dialog, toasts, bindings and the media query
	 * here all use the platform Theme rather than the caller's theme.
	 */
	private Context context;

	public MessagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = new ContextThemeWrapper(context, android.R.style.Theme);

        setDialogLayoutResource(R.layout.preference_message_options);
    }
	
	/**
	 * Replaces the default open-on-click behaviour: the dialog is held back until the service is
	 * bound and the settings arrive (see GetMessageSettingsTask.onComplete). The explicit package
	 * keeps the action-based intent inside this app.
	 */
	@Override
	protected void onClick() {
		Intent i = new Intent();
		i.setAction(Life360Service.getServiceFullName(getContext())).setPackage(getContext().getPackageName());
		getContext().bindService(i, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public Context getContext() {
		return context;
	}
	
	/**
	 * Left empty because the checkboxes, labels and spinner are wired in updateDialog after the
	 * service returns data, not when the view is bound.
	 */
	@Override
	protected void onBindDialogView(View view) {
		
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// Only a fetch that is queued but not yet started is cancelled. After a restore,
		// onRestoreInstanceState rebinds and onServiceConnected starts a fresh fetch.
		if (getMessageSettingsTask != null && getMessageSettingsTask.getStatus() == AsyncTask.Status.PENDING)
			getMessageSettingsTask.cancel(true);
		
		return super.onSaveInstanceState();
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		
		// Rebind only when the restored dialog is visible, because its contents must be reloaded
		// from the service.
		if (getDialog() != null && getDialog().isShowing()) {
			Intent i = new Intent();
			i.setAction(Life360Service.getServiceFullName(getContext())).setPackage(getContext().getPackageName());
			getContext().bindService(i, this, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		serviceInterface = Life360ServiceInterface.Stub.asInterface(service);
		// A task that is queued but not yet running is left alone, so repeated connections do not
		// stack fetches. A running or finished task is replaced by a new one.
		if (getMessageSettingsTask == null || getMessageSettingsTask.getStatus() != AsyncTask.Status.PENDING) {
			getMessageSettingsTask = new GetMessageSettingsTask();
			getMessageSettingsTask.execute();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
	
	/**
	 * Fills the dialog that is already showing. If there is no dialog, nothing happens and
	 * messageSettings keeps its previous value.
	 */
	private void updateDialog(MessageSettings messageSettings) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			this.messageSettings = messageSettings;
			
			checkEmail = (CheckBox)dialog.findViewById(R.id.chk_email);
			checkEmail.setChecked(messageSettings.sendEmail);
			checkSMS = (CheckBox)dialog.findViewById(R.id.chk_sms);
			checkSMS.setChecked(messageSettings.sendSMS);
			checkPush = (CheckBox)dialog.findViewById(R.id.chk_push);
			checkPush.setChecked(messageSettings.sendPush);
			
			// Tapping a label calls performClick on its checkbox, so the checkbox toggles exactly
			// as if it had been tapped.
			dialog.findViewById(R.id.txt_email).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkEmail.performClick();
				}
			});
			
			dialog.findViewById(R.id.txt_sms).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkSMS.performClick();
				}
			});
			
			dialog.findViewById(R.id.txt_push).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkPush.performClick();
				}
			});
			
			// Queries internal-storage audio flagged as notification sounds, sorted by title key.
			// Column 0 aliases ROWID to _id because CursorAdapter needs that column, column 1 is
			// the title shown, and column 2 is the file path stored as the setting.
			final Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
						"ROWID as _id",
						MediaStore.Audio.AudioColumns.TITLE,
						MediaStore.Audio.AudioColumns.DATA
					}, MediaStore.Audio.Media.IS_NOTIFICATION + " > 0", null, "title_key");
			Spinner spinner = (Spinner)dialog.findViewById(R.id.spinner_sound);
			SoundsAdapter adapter = new SoundsAdapter(getContext(), cursor);
			spinner.setAdapter(adapter);
			spinner.setPrompt("Alert Sounds");
			
			String sound = SettingsProvider.getString(getContext(), "messageNotifySound", null);

			// Spinner positions are cursor positions plus one because SoundsAdapter puts "Default"
			// at 0. For example, a match at cursor row 3 selects spinner item 4. With no stored
			// sound, the spinner stays on Default.
			if (!TextUtils.isEmpty(sound) && cursor.moveToFirst())
				do {
					if (sound.equals(cursor.getString(2))) {
						spinner.setSelection(cursor.getPosition() + 1);
						break;
					}
				} while (cursor.moveToNext());
			
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 (Default) clears the stored sound, and any other position maps
					// back to cursor row position - 1. A sound is previewed and stored only when
					// it differs from the current value, so the selection made during setup does
					// not play it again.
					if (position != 0) {
						cursor.moveToPosition(position - 1);
						String data = cursor.getString(2);
						String currentData = SettingsProvider.getString(getContext(), "messageNotifySound", null);
						if (!TextUtils.equals(data, currentData)) {
							MediaPlayer.create(getContext(), Uri.parse(data)).start();
							SettingsProvider.set(getContext(), "messageNotifySound", data);
						}
					} else {
						SettingsProvider.remove(getContext(), "messageNotifySound");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			Metrics.event("settings-message-options");
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a positive close with at least one changed checkbox starts a save, and the service
		// stays bound until that task releases it. A positive close with no changes unbinds at
		// once.
		if (positiveResult) {
			if (messageSettings.sendEmail != checkEmail.isChecked() ||
					messageSettings.sendSMS != checkSMS.isChecked() ||
					messageSettings.sendPush != checkPush.isChecked()) {
				saveMessageSettingsTask = new SaveMessageSettingsTask();
				messageSettings.sendEmail = checkEmail.isChecked();
				messageSettings.sendSMS = checkSMS.isChecked();
				messageSettings.sendPush = checkPush.isChecked();
				saveMessageSettingsTask.execute(messageSettings);
			} else {
				getContext().unbindService(this);
				serviceInterface = null;	
			}
		} else {
			// only unbind if we aren't going to use the service any longer
			if (serviceInterface != null && serviceInterface.asBinder().isBinderAlive()) {
				getContext().unbindService(this);
				serviceInterface = null;	
			}
		}
	}
	
	/**
	 * Sends the edited settings to the service off the UI thread. Any failure is kept in e and
	 * shown as a toast in onComplete.
	 */
	private class SaveMessageSettingsTask extends ProgressAsyncTask<MessageSettings, Void, Void> {
		private Exception e;
		
		public SaveMessageSettingsTask() {
			super(getContext(), "Saving...");
		}
		
		@Override
		protected void onComplete(Void dummy) {
			if (e != null)
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			
			// doInBackground unbinds and nulls serviceInterface after a successful save, so this
			// branch unbinds only when that did not happen.
			if (serviceInterface != null && serviceInterface.asBinder().isBinderAlive()) {
				getContext().unbindService(MessagePreference.this);
			}
		}
		
		@Override
		protected Void doInBackground(MessageSettings... params) {
			try {
				serviceInterface.saveMessageSettings(params[0]);
				
				// only unbind if we aren't going to use the service any longer
				if (serviceInterface != null && serviceInterface.asBinder().isBinderAlive()) {
					getContext().unbindService(MessagePreference.this);
					serviceInterface = null;	
				}
			} catch (Exception e) {
				this.e = e;
			}
				
			return null;
		}
	}
	
	/**
	 * Loads the current settings from the bound service off the UI thread. A failure is logged,
	 * kept in e, and reported in onComplete.
	 */
	private class GetMessageSettingsTask extends ProgressAsyncTask<Void, Void, MessageSettings> {
		private Exception e;
		
		public GetMessageSettingsTask() {
			super(getContext(), "Checking settings...");
		}

		@Override
		protected void onComplete(MessageSettings settings) {
			if (e == null) {
				if (settings != null) {
					// The dialog is opened here rather than on click, and only if it is not
					// already visible (for example after a restore), so that updateDialog finds
					// its views.
					if (getDialog() == null || !getDialog().isShowing())
						showDialog(null);
					updateDialog(settings);
				}
			} else {
				// On failure the dialog never opens, so the binding is released here.
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();	
				getContext().unbindService(MessagePreference.this);
				serviceInterface = null;
			}
		}
		
		@Override
		protected MessageSettings doInBackground(Void... params) {
			MessageSettings messageSettings = null;
			
			try {
				messageSettings = serviceInterface.getMessageSettings();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not get message settings", e);
				this.e = e;
			}

			
			return messageSettings;
		}
	}
	
	/**
	 * Cursor adapter with one synthetic "Default" row at position 0. Every position-based override
	 * shifts by one to reach the cursor row: getCount is the cursor count plus one, and position 5
	 * shows cursor row 4.
	 */
	private class SoundsAdapter extends CursorAdapter {
		private View defaultView;
		private View defaultViewDropdown;
		
		public SoundsAdapter(Context context, Cursor c) {
			super(context, c);
			
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// The Default views are inflated once in the constructor and returned for position 0
			// every time.
			defaultView = inflater.inflate(android.R.layout.simple_spinner_item, null);
			TextView textView = (TextView)defaultView.findViewById(android.R.id.text1);
			textView.setText("Default");
			
			defaultViewDropdown = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			textView = (TextView)defaultViewDropdown.findViewById(android.R.id.text1);
			textView.setText("Default");
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, null);		
		}

		@Override
		public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, null);			
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textView = (TextView)view.findViewById(android.R.id.text1);
			textView.setText(cursor.getString(1));
		}
		
		@Override
		public int getCount() {
			return super.getCount() + 1;
		}
		
		@Override
		public Object getItem(int position) {
			return position == 0 ? "default" : super.getItem(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// The Default row has no cursor row, so it reports -1 as its id.
			return position == 0 ? -1 : super.getItemId(position -1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled Default view is not reused for a cursor row. Passing null instead makes
			// the adapter create a new row view.
			return position == 0 ? defaultView : super.getView(position - 1, convertView == defaultView ? null : convertView, parent);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return position == 0 ? defaultViewDropdown : super.getDropDownView(position - 1, convertView == defaultViewDropdown ? null : convertView, parent);
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 10 : super.getItemViewType(position - 1);
		}
	}
}
