/*
 * Hides API-level differences. SMS PDUs become a sender/body pair through an adapter chosen once
 * from the device SDK level. Backup notification goes through reflection, so it does nothing where
 * the backup API is absent.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class CompatUtils {
	private static CompatUtilsAdapter adapter;
	
	public static final int VER = Integer.parseInt(Build.VERSION.SDK);
	
	private static void checkInstance() {
		if (adapter == null) {
			synchronized (CompatUtils.class) {
				// API level 4 and above get CompatUtilsAPI4, and lower levels fall back to
				// CompatUtilsAPI3.
				if (VER >= 4) {
					adapter = new CompatUtilsAPI4();
				} else {
					adapter = new CompatUtilsAPI3();
				}
			}
		}
	}
	
	public static SMSMessage getSMSMessage(Object[] pdus) {
		// Creates the adapter on first use, so callers need no setup step.
		checkInstance();
		return adapter.getSMSMessages(pdus);
	}
	
	@SuppressWarnings("unchecked")
	public static void backupDataChanged(Context context) {
		try {
			// Looked up by name so this class still loads where BackupManager doesn't exist; any
			// failure, including a missing class, is swallowed.
			Class clazz = Class.forName("android.app.backup.BackupManager");
			Method method = clazz.getDeclaredMethod("dataChanged", String.class);
			// dataChanged(String) is static, hence the null receiver.
			method.invoke(null, context.getPackageName());
		} catch (Exception e) {
			// BackupManager not available, ignore
		}
	}
	
	/** A simple holder for the sender and body of an SMS message */
	public static class SMSMessage
	{
		private String sender;
		private String body;
		
		public SMSMessage(String sender, String body) {
			this.sender = sender;
			this.body = body;
		}
		
		public String getSender() {
			return sender;
		}
		public String getBody() {
			return body;
		}
	}
	
}
