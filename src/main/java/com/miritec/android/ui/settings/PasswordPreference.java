/*
 * Provides a preference dialog for changing the account password. The host supplies the service
 * and the user id through setters. onBindDialogView wires the two password fields, the
 * show-password toggle and the forgot-password link. A positive close with any input passes
 * userId, old and new password to a background task that calls the service, and a failure shows
 * the error and reopens the dialog. Two fixed old/new password pairs are handled locally as debug
 * toggles and never reach the service.
 */
package com.miritec.android.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.signin.ForgotPasswordActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.HashMap;
import java.util.Map;

public class PasswordPreference extends DialogPreference {
	private static final String LOG_TAG = "PasswordPreference";
	private Life360ServiceInterface service;
	private String userId;
	private EditText passwordCurrentEdit;
	private EditText passwordNewEdit;
	/**
	 * Created on first use in getContext, so views, toasts and the forgot-password activity start
	 * all use the platform Theme.
	 */
	private Context wrappedContext;
	
	public PasswordPreference(Context context) {
		this(context, null);
	}

	public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setDialogLayoutResource(R.layout.preference_password);
    }
	
	/**
	 * While this is unset, the forgot-password link opens without a prefilled email.
	 */
	public void setLifeService(Life360ServiceInterface service) {
		this.service = service;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	@Override
	public Context getContext() {
		if (wrappedContext != null)
			return wrappedContext;
		wrappedContext = new ContextThemeWrapper(super.getContext(), android.R.style.Theme);
		return wrappedContext;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		passwordCurrentEdit = (EditText)view.findViewById(R.id.edit_current_password);
		passwordNewEdit = (EditText)view.findViewById(R.id.edit_new_password);
		
		CheckBox showPass = (CheckBox)view.findViewById(R.id.chk_show_password);
		showPass.setChecked(false);
		showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the new-password field changes visibility. Adding the password variation
				// masks the text again.
				passwordNewEdit.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT : (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT));
				passwordNewEdit.invalidate();
			}
		});
		TextView forgotTxt = (TextView)view.findViewById(R.id.txt_forgotpasswd);
		// Underlines the layout's own link text by wrapping it in an HTML <u> tag.
		forgotTxt.setText(Html.fromHtml("<u>" + forgotTxt.getText() + "</u>"));
		forgotTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent forgotIntent = new Intent(getContext(), ForgotPasswordActivity.class);
				try {
					// Prefills the member's email when the service can supply it. Any lookup
					// exception is swallowed, and the activity opens without it.
					forgotIntent.putExtra("com.miritec.ui.EMAIL", service == null ? null : service.getFamilyMember(userId).email);
				} catch (Exception e) {}
				getContext().startActivity(forgotIntent);
			}
		});

		Metrics.event("settings-change-pw");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String passCurrent = passwordCurrentEdit.getText().toString();
			String passNew = passwordNewEdit.getText().toString();
			// The task runs when either field has text. An OK with both fields empty does nothing.
			if (!TextUtils.isEmpty(passCurrent) || !TextUtils.isEmpty(passNew)) {
				PasswordPreference.ChangePasswordTask passwordTask = new PasswordPreference.ChangePasswordTask();
				passwordTask.execute(new String[] { userId, passCurrent, passNew });
			}
		}
	}
	
	private class ChangePasswordTask extends ProgressAsyncTask<String, Void, Exception> {
		
		public ChangePasswordTask() {
			super(getContext(), "Saving...");
		}
		
		@Override
		protected Exception doInBackground(String... params) {
			Exception e = null;
			String userId = params[0];
			String oldPass = params[1];
			String newPass = params[2];
			
			// An old password of "debug" with a new password of "history" flips the debug_history
			// flag. With "mapwidget" it toggles the map widget component between enabled and
			// disabled. Both cases return null without contacting the service, so onComplete
			// reports success.
			if ("debug".equalsIgnoreCase(oldPass)) {
				if ("history".equalsIgnoreCase(newPass)) {	
					SettingsProvider.set(getContext(), "debug_history", !SettingsProvider.getBoolean(getContext(), "debug_history", false));
					return e;
				} else if ("mapwidget".equalsIgnoreCase(newPass)) {
					PackageManager packageManager = getContext().getPackageManager();
					ComponentName componentName = new ComponentName(getContext(), "com.miritec.android.LifeWidgetMap");
					int componentStatus = packageManager.getComponentEnabledSetting(componentName);
					if (componentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
						packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
					else
						packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
					return e;
				}
			}
			
			Map<String, String> newSettings = new HashMap<String, String>();
			newSettings.put("old_password", oldPass);
			newSettings.put("new_password", newPass);
			// The one new-password field fills both the new and the confirmation values that the
			// service expects.
			newSettings.put("confirm_new_password", newPass);
			
			try {
				service.editFamilyMemberValues(userId, newSettings);
			} catch (Exception e1) {
				e = e1;
				Log.e(LOG_TAG, "Unable to update password", e);
			}
			
			// The exception is returned rather than thrown, so onComplete can report it on the UI
			// thread.
			return e;
		}
		
		@Override
		protected void onComplete(Exception e) {
			if (e != null) {
				String errMsg = e.getMessage();
				// A failure with no message falls back to the generic server-failure string.
				if (TextUtils.isEmpty(errMsg))
					errMsg = getContext().getString(R.string.server_fail);
				
				Toast toast = Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG);
				toast.show();
				
				// Reopens the dialog with fresh fields so the user can try again.
				onClick();
			}
		}
	}
}
