/*
 * Contract for the version-specific converter that CompatUtils picks, turning raw SMS PDUs into
 * one SMSMessage.
 */
package com.miritec.android.utils;

public interface CompatUtilsAdapter {
	public CompatUtils.SMSMessage getSMSMessages(Object[] pdus);
}
