package com.miritec.android.utils;

import android.os.Environment;

import com.miritec.android.data.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

//
// A light weight wrapper.
//
public class Log {

	//local parameters
    private static boolean useLogs = !Config.IS_PRODUCTION;
    private static String LOG_TAG = "L360";

    /**
     * Every message goes out under the shared tag "L360" with the caller's tag as a prefix, for
     * example "Metrics: start_session".
     */
    private static String getMessage(String tag, String msg) {
        return tag + ": " + msg;
    }

    /** Send a verbose message. */
    public static int v(String tag, String msg) {
        // When logging is off the wrapper returns 0 and never reaches android.util.Log.
        return useLogs ? android.util.Log.v(LOG_TAG, getMessage(tag, msg)) : 0;
    }
    
    public static int v(String tag, String msg, boolean logToFile) {
    	
    	if (!useLogs) {
    		return 0;
    	}
    	
    	if (logToFile) {
    		// The file write happens before the logcat call, so both get the message.
    		writeLogToFile(tag, msg);
    	}

    	return v(tag,msg);
    }

    /** Send a verbose message with exception. */
    public static int v(String tag, String msg, Throwable tr) {
        return useLogs ? android.util.Log.v(LOG_TAG, getMessage(tag, msg), tr) : 0;
    }

    /** Send a debug message. */
    public static int d(String tag, String msg) {

        return useLogs ? android.util.Log.d(LOG_TAG, getMessage(tag, msg)) : 0;
    }

    /**
     * Send a debug message with exception info.
     */
    public static int d(String tag, String msg, Throwable tr) {
        return useLogs ? android.util.Log.d(LOG_TAG, getMessage(tag, msg), tr) : 0;
    }

    /**
     * Send an info message.
     */
    public static int i(String tag, String msg) {
        return useLogs ? android.util.Log.i(LOG_TAG, getMessage(tag, msg)) : 0;
    }
    
    /**
     * Send an info message with exception info.
     */
    public static int i(String tag, String msg, Throwable tr) {
        return useLogs ? android.util.Log.i(LOG_TAG, getMessage(tag, msg), tr) : 0;
    }

    /** Send an error message. */
    public static int e(String tag, String msg) {
        return useLogs ? android.util.Log.e(LOG_TAG, getMessage(tag, msg)) : 0;
    }

    /** Send an error message with exception info. */
    public static int e(String tag, String msg, Throwable tr) {
        return useLogs ? android.util.Log.e(LOG_TAG, getMessage(tag, msg), tr) : 0;
    }

	/**
	 * Write a log message to an SD card.
	 */
	public static void writeLogToFile(String tag, String data) {
		
		// File logging is also turned off in production builds.
		if (!useLogs) {
			return;
		}
		
		try {
			if (data==null) {
				return;
			}

			File root = Environment.getExternalStorageDirectory();
			// Writing needs external storage that is mounted and writable; otherwise the message
			// is silently dropped.
			if (root.canWrite()){
				File logFile = new File(root, "life360log.txt");                
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				// Append mode keeps earlier lines, so the file grows without limit.
				FileWriter logWriter = new FileWriter(logFile,true);
				BufferedWriter out = new BufferedWriter(logWriter, 1024);
				String logStr = String.format("%s %s: %s", Utils.nowAsString(),tag, data);
				out.write(logStr);
				out.write('\n');
				out.close();
				logWriter.close();
			}	
		} catch (Exception e) {

		}
	}
}
