/*
 * Background task that asks the bound service for a phone number and then dials it. doInBackground
 * does the remote call off the main thread. onPostExecute either shows a network-error toast or
 * shows the received number and starts a direct call.
 */
package com.miritec.android.ui.advisor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.utils.Log;

public class OnStarTask extends AsyncTask<Void, Void, String> {

    private final static String LOG_TAG = "OnStarTask";

    private Activity activity = null;
    private Life360ServiceInterface service = null;
    private boolean demoCall = true;

    public OnStarTask(Activity activity, Life360ServiceInterface service, boolean demoCall) {
        this.activity = activity;
        this.service = service;
        this.demoCall  = demoCall;
    }

    @Override
    protected String doInBackground(Void... params) {
        String number = null;
        try {
            // A RemoteException is logged and null is returned, so the caller sees the same result
            // as an empty number.
            number = this.service.requestOnStarNumber();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not retrieve number", e);
        }
        return number;
    }

    @Override
    protected void onPostExecute(String result) {
        if (!isCancelled()) {
            // Both null and an empty string lead to the error toast, and no call is attempted.
            if (TextUtils.isEmpty(result)) {
                Toast toast = Toast.makeText(activity, "Unable to connect to the Internet. A network connection is required to establish a secure channel", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + result));
                // The number is shown to the user just before the call intent is started.
                Toast toast = Toast.makeText(activity, "Received phone number: " + result, Toast.LENGTH_LONG);
	                toast.show();
	            // ACTION_CALL dials at once and needs the CALL_PHONE permission.
	            activity.startActivity(intent);
	        }
	    }
    }
}
