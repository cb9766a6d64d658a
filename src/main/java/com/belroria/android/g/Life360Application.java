package com.belroria.android.g;

import android.app.Application;

import com.miritec.android.utils.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Custom Application class that sets up crash reporting on creation.
 */

@ReportsCrashes(
		formUri = "https://android.app.example/api/mobile/logAndroidNotice",
		formKey = ""
	)
public class Life360Application extends Application {

	/**
	 * Crash reporting is set up before super.onCreate(), so anything that fails inside the base
	 * class setup can already be reported.
	 */
	@Override
	public void onCreate() {
		Log.v("Life360Application", "onCreate");		
		ACRA.init(this);
		super.onCreate();
	}

}
