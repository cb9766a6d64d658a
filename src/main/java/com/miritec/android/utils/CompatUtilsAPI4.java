package com.miritec.android.utils;

import android.telephony.SmsMessage;

/**
 * Reads SMS PDUs with android.telephony.SmsMessage, for API level 4 and up.
 */
public class CompatUtilsAPI4 implements CompatUtilsAdapter {

	/**
	 * The sender of the first PDU and the bodies of all of them in order, as a long SMS comes in
	 * parts; null when there are no PDUs.
	 */
	public CompatUtils.SMSMessage getSMSMessages(Object[] pdus) {
		// pdus must not be null; with no PDUs there is no message at all.
		if (pdus.length == 0) {
			return null;
		}
		String sender = null;
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pdus.length; i++) {
			// Each element must be a byte[], or the cast throws.
			SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);
			if (i == 0) {
				// The first part's sender stands for every part.
				sender = msg.getOriginatingAddress();
			}
			body.append(msg.getMessageBody());
		}
		return new CompatUtils.SMSMessage(sender, body.toString());
	}
}
