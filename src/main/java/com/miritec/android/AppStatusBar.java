package com.miritec.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

/**
 * A simple view that shows a status message and the app version.
 *
 */
public class AppStatusBar extends FrameLayout {

	public AppStatusBar(Context context) {
		super(context);
		Init(context, null);
	}
	
	public AppStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context, attrs);
	}
	
	/**
	 * Initialize this view by adding to it the appropriate layer and modifying it appropriately
	 * @param context		our context.
	 * @param attrs			the attributes indicating what we're supposed to display.
	 */
	private void Init(Context context, AttributeSet attrs) {
		// Values set in layout XML take priority; the built-in defaults apply only when an
		// attribute is missing or this view is created in code with no attributes.
		String vender			= null;
		String actual_version	= null;
		
		LayoutInflater.from(context).inflate(R.layout.app_status_bar, this, true);
		if (attrs != null) {
			vender 			= attrs.getAttributeValue(null, "text");
			actual_version	= attrs.getAttributeValue(null, "subtext");
		}
		if (vender == null) {
			vender = "Your family safety and security solution";
		}
		// If package info can't be read, the text stays "INVALID BUILD". Example: versionName
		// "2.1" and versionCode 45 give "2.1 build 45".
		if (actual_version == null) {
			actual_version = "INVALID BUILD";
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				actual_version = String.format("%s build %d", packageInfo.versionName, packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				// keep the "INVALID BUILD" text
			}
		}
		TextView text 		= (TextView) findViewById(R.id.app_status_bar_text);
		TextView subtext	= (TextView) findViewById(R.id.app_status_bar_subtext);
		// The text views are looked up from the inflated layout, and a missing id is skipped
		// instead of failing.
		if (text != null) {
			text.setText(vender);
		}
		if (subtext != null) {
			subtext.setText("for Android version " + actual_version);
		}
	}
}
