package com.miritec.android.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.database.SettingsProvider;
import com.miritec.android.push.C2DMReceiver;

// On boot, restarts background location updates and registers the service and the push subscription.
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only a boot broadcast for a signed-in account does anything; other or null actions are
		// ignored, so none of the restart steps run before login.
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && SettingsProvider.isAuthorized(context)){
			// If the background service is enabled then restart background updates.
			if (SettingsProvider.getBoolean(context, "background_enable", true) == true) {			
				// Restart passive provider.
				LocationDispatch.startPassive(context);
				// Send a seed update.
				Intent msgIntent = new Intent(context.getPackageName() + ".update.SEND_UPDATE");
				context.sendBroadcast(msgIntent);
			}

			// Registration and push setup run even when background updates are disabled.
			Intent startServ = new Intent(context.getPackageName() + ".service.REGISTER").setPackage(context.getPackageName());
			context.startService(startServ);
			// Make sure the GCM subscription is set up.
			C2DMReceiver.setupC2DM(context);
			
			
		}
	}
}
