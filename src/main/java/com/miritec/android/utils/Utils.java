/*
 * Static helpers for an Android app: screen and map unit conversions, date parsing and display,
 * bitmap rounding, device, account and battery queries, string utilities, and a one-line location
 * summary for a family member. Most methods are independent, but nowAsString and nowAsSDFString
 * share one Calendar and two formatters that are created once per class load. The summary method
 * chains several helpers: it converts accuracy to feet, passes that to formatAccuracy, and passes
 * the update time to formatDateToAgoString. Parse failures are signalled by the value -1, which
 * the "ago" formatter turns into "Unknown".
 */
package com.miritec.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Declared abstract so it is never instantiated directly; every member is static.
 */
public abstract class Utils {
	
	private static final String DATE_FORMAT_JSON = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "hh:mm a 'on' MMMMM dd, yyyy";
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd hh:mm:ss a";
    private static final String LOG_TAG = "Utils";
    /**
     * Built once with the device's default locale and time zone at class load, then reused by the
     * "now" methods.
     */
    private static final SimpleDateFormat sdfNow = new SimpleDateFormat(DATE_FORMAT_NOW);
    private static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    /**
     * Shared by both "now" methods, which each reset it to the current time before formatting.
     */
    private static Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    
	/**
	 * Account type passed to getAccountsByType when looking up the email address.
	 */
	static final String GOOGLE_ACCOUNTS_TYPE = "com.google";
	// Earth dimensions in kilometers
	public static final double EQUATORIAL_RADIUS = 6378.137;
	public static final double POLAR_RADIUS = 6356.7523;
	/**
	 * In kilometres; convertAccuracyToPixels divides it by the circumference at a given latitude
	 * to get a scale factor.
	 */
	public static final double EQUATORIAL_CIRCUMFERENCE = 40075.16;
	public static final double FEET_PER_MILE = 5280d;

    public static int convertDipsToPixels(Context context, int dips)
    {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dips at density 1.5
    	// gives 4.5 + 0.5 = 5.
    	return (int) (dips * scale + 0.5f);
    }
    
    /**
     * True for anything Double.parseDouble accepts, including surrounding whitespace, exponents
     * such as "1e5", and "NaN" or "Infinity"; null gives false.
     */
    public static boolean isNum(String str) {
    	boolean isNum = false;
    	if (str != null) {
	    	try {
	    		Double.parseDouble(str);
	    		isNum = true;
	    	} catch (NumberFormatException nfe) {
	    	}
    	}

    	return isNum;
    }
    
    public static boolean isVodaphone(Context ctx) {
    	String invite_src = ctx.getResources().getString(R.string.invite_src);
    	if (invite_src == null)
    		return false;
    	
    	// The comparison ignores case.
    	return invite_src.equalsIgnoreCase("vodafone");
    }
    
    public static String notknown() {
    	return "Unknown";
    }
    
    public static String nowAsString() {
        cal.setTimeInMillis(System.currentTimeMillis());
        return sdfNow.format(cal.getTime());
    }
    
    public static String nowAsSDFString() {
        cal.setTimeInMillis(System.currentTimeMillis());
        return sdf.format(cal.getTime());
    }
        
    /**
     * Expects the date as yyyy-MM-dd HH:mm:ss and a zone name such as "GMT", and returns epoch
     * milliseconds, or -1 when parsing fails.
     */
    public static long getSDFFromJSDate(String jsdate, String timezone) {
        long date;
        try {
            // The timezone is appended to the input and parsed by the zone field of the pattern.
            date = new SimpleDateFormat(DATE_FORMAT_JSON + " z").parse(jsdate + " " + timezone).getTime();
        } catch (ParseException e) {
            date = -1l;
        }
        return date;
    }
    
    public static String formatDateToAgoString(long time) {
        // Also catches the -1 that getSDFFromJSDate returns on a parse failure.
        if (time < 0) {
            return notknown();
        } 
        
        DateFormatter formatter = new DateFormatter(time);
        return formatter.formatAsLastedWithAgo();
    }
    
    /**
     * Returns a new ARGB_8888 copy with 13-pixel corner radii. A null input comes back as null,
     * and on any exception the original bitmap is returned.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean recycle) {
    	Bitmap output = bitmap;
    	if (bitmap != null) {
	    	try {
		        output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(output);
		
		        Paint paint = new Paint();
		        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		        final RectF rectF = new RectF(rect);
		
		        paint.setAntiAlias(true);
		        // Clears the canvas to fully transparent, so the corners outside the mask stay
		        // see-through.
		        canvas.drawARGB(0, 0, 0, 0);
		        paint.setColor(0xFF424242);
		        // The opaque rounded rectangle acts as a mask; its colour does not appear in the
		        // result.
		        canvas.drawRoundRect(rectF, 13, 13, paint);
		
		        // SRC_IN keeps source pixels only where the mask is already opaque, which cuts the
		        // corners off the drawn bitmap.
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        canvas.drawBitmap(bitmap, rect, rect, paint);
		        
		        // Recycling happens only after drawing succeeds, so the caller must not use the
		        // input bitmap afterwards when recycle is true.
		        if (recycle) {
		        	bitmap.recycle();
		        }
	    	} catch (Exception ex) {
	    		Log.v(LOG_TAG, "getRoundedCornerBitmap exception ", ex);
	    		output = bitmap;
	    	}
    	}

        return output;
     }
    
	public static int convertAccuracyToPixels(MapView mapView, int latitudeE6, double accuracyInMeters) {
		final Projection _calculator = mapView.getProjection();
		// Circumference of the parallel at this latitude: at 60 degrees (latitudeE6 60000000) cos
		// is 0.5, giving about 20037.5 km.
		final double circAtLat = 40075.016685578485 * Math.cos(Math.toRadians(latitudeE6 / 1e6));
		// metersToEquatorPixels scales for the equator, so the result is multiplied by
		// equator/parallel. At 60 degrees the factor is about 2, so 10 px becomes 20 px.
		final float adjustment = (float) (EQUATORIAL_CIRCUMFERENCE / circAtLat);
		return Math.round(_calculator.metersToEquatorPixels((float) accuracyInMeters) * adjustment);
	}
    
    public static int getAndroidApiVersion() {
    	// Build.VERSION.SDK is a string, so it is parsed here; a non-numeric value would throw
    	// NumberFormatException.
    	return Integer.parseInt(Build.VERSION.SDK);
    }
    	
	/**
	 * Uses reflection in three stages: AccountManager.get(context), then
	 * getAccountsByType("com.google"), then the public name field of the first account. Any stage
	 * that fails leaves its result null and skips the stages after it, and the method then returns
	 * "".
	 */
	public static String retrieveEmail(Context context) {
		Object accountManager = null;
		Object[] accounts = null;
		Object primaryAccount = null;
		Object accountName = null;

		try {
			Class<?> accountClass = Class.forName("android.accounts.AccountManager");
			for (Method meth : accountClass.getMethods()) {
				try {
					if (meth.getName().equals("get")) {
						// The receiver is null because get is static. A method named get with
						// other parameter types throws IllegalArgumentException, which is ignored
						// before the next method is tried.
						accountManager = meth.invoke(null, context);
					}
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
				
				if (accountManager != null)
					break;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		if (accountManager != null) {
			try {
				Class<?> accountClass = Class.forName("android.accounts.AccountManager");
				for (Method meth : accountClass.getMethods()) {
					try {
						if (meth.getName().equals("getAccountsByType")) {
							accounts = (Object[]) meth.invoke(accountManager, GOOGLE_ACCOUNTS_TYPE);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
					
					if (accounts != null)
						break;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// The first account returned is taken as the primary one; an empty array leads to "".
		if (accounts != null && accounts.length > 0) {
			primaryAccount = accounts[0];
		}
		
		if (primaryAccount != null) {
			try {
				Class<?> accountClass = Class.forName("android.accounts.Account");
				for (Field field : accountClass.getFields()) {
					try {
						if (field.getName().equals("name")) {
							accountName = field.get(primaryAccount);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (accountName != null)
						break;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return accountName == null ? "" :  String.valueOf(accountName);
	}
	
	public static boolean isCharging(Context context) {
		boolean isCharging = false;
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the last sticky battery broadcast without registering anything.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		if (batteryStatus != null) {
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// A full battery counts as charging. A missing status extra defaults to UNKNOWN, which
			// gives false.
			isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			Log.v(LOG_TAG, "IS_CHARGING - " + String.valueOf(isCharging));
		}
		return isCharging;
	}
	
	/**
	 * Rounds a double to the given number of significant figures
	 * (a negative count throws IllegalArgumentException).
	 */
	public static float roundToSignificantFigure(double d, int sigFigures) {
	    // new BigDecimal(d) uses the exact binary value and throws NumberFormatException for NaN
	    // or infinity, and a count of 0 means unlimited precision. Example: 1234.5678 with 3
	    // figures rounds to 1.23E+3, which gives 1230.0.
	    return new BigDecimal(d).round(new MathContext(sigFigures, RoundingMode.HALF_EVEN)).floatValue();
	}
	
	public static String getVersionNumber(Context ctx) {
		String version = null;
	    try {
	        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	         // Produces "package sdk/versionName build versionCode"; the fallback below omits the
	         // build part and uses "unknown" for the version name.
	         version = String.format("%s %s/%s build %d", ctx.getPackageName(), Build.VERSION.SDK, pi.versionName, pi.versionCode);
	    } catch (PackageManager.NameNotFoundException e) {
	         version = String.format("%s %s/%s", ctx.getPackageName(), Build.VERSION.SDK, "unknown");
	    }
		
	    Log.v(LOG_TAG, "version - " + version);
		return version;
	}
	
	public static String capitalizeFirstLetters(String first) 
	{
		// Upper-cases the first character and every character that follows a non-letter-or-digit.
		// For example, "mary-ann smith" becomes "Mary-Ann Smith". The length never changes, so the
		// loop bound stays valid; an empty string is returned as is.
		for(int i=0; i < first.length(); i++ ) {
			if( i==0 ) 
				first = String.format("%s%s", Character.toUpperCase(first.charAt(0)), first.substring(1));

			if( !Character.isLetterOrDigit(first.charAt(i)) ) {
				if( i+1 < first.length() ) 
					first = String.format("%s%s%s", first.subSequence(0, i+1), Character.toUpperCase(first.charAt(i+1)), first.substring(i+2));
			}
		}

		return first;
	}
	
	public static String replaceNotNull(String str, String searcheble, String replacement){

		if (str == null){
			return null;
		} else {
			// Replaces every literal occurrence, not a regular expression.
			return str.replace(searcheble, replacement); 
		}
	}
	
	public static boolean isValidUSPhoneNumber(CharSequence text) {
		if (text == null) {
			return false;
		}
		
		// The whole text must be exactly three digits, dash, three digits, dash, four digits;
		// spaces or parentheses fail.
		return text.toString().matches("\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d");
	}
	
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so non-ASCII input can hash differently
	        // across devices.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	    }
	    // Reached only when MD5 is unavailable; the input is then returned unhashed.
	    return s;
	}
	
	public static String formatAccuracy(int accuracyInFeet)
	{
		// 1000 feet or more switches to miles: 1000 / 5280 = 0.189, shown as "0.2 miles", while
		// 999 shows as "999 feet".
		if (accuracyInFeet >= 1000) {
			double miles = accuracyInFeet / FEET_PER_MILE;
			return String.format("%.1f miles", miles);
		} else {
			return String.format("%d feet", accuracyInFeet);
		}
	}
	
	public static boolean equals(Object a, Object b){
        // Two nulls are equal; a null and a non-null are not.
        return (a == b) || (a != null && a.equals(b));
    }
	
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle ... cs){
	    int tokenLen = token.length();
	    // Styles the text between the first two occurrences of the token and removes both tokens.
	    // For "a **b** c" with "**", start is 4 and end is 5, and the result is "a b c" with b
	    // styled.
	    int start = text.toString().indexOf(token) + tokenLen;
	    int end = text.toString().indexOf(token, start);

	    // When the token is absent, end is -1 and the text is returned unchanged.
	    if(start > -1 && end > -1) {
	        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
	        for(CharacterStyle c : cs)
	            ssb.setSpan(c, start, end, 0);
	        // The closing token is deleted before the opening one so that start and end still
	        // point at the right characters; the builder shifts the span left with the text.
	        ssb.delete(end, end + tokenLen);
	        ssb.delete(start - tokenLen, start);
	        text = ssb;
	    }
	    return text;
	}
	
	public static String generateWithinLine(FamilyMember member) {
		// Multiplying by 3.28 turns the accuracy into feet for formatAccuracy. For example, 50
		// gives 164, which shows as "164 feet", and 400 gives 1312, which shows as "0.2 miles".
		float ft = member.getLocation().getAccuracy() * 3.28f;
		return formatAccuracy(Math.round(ft)) + " - " + formatDateToAgoString(member.getLastLocationUpdate());
	}
	
}
