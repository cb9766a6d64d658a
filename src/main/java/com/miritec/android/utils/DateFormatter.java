/*
 * Formats one fixed timestamp either as elapsed time, such as "2 hours ago", or as a history label
 * whose detail shrinks the closer the date is to now. The elapsed form divides seconds through a
 * table of unit lengths. The history form picks a pattern from same-day, same-week and same-year
 * checks against the current clock.
 */
package com.miritec.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatter {
	private final long date;
	
	private static String[] PERIODS = new String[] {"second", "minute", "hour", "day", "week", "month", "year", "decade"};
	/**
	 * Each LENGTHS[i] is how many PERIODS[i] make one PERIODS[i+1]; it has one fewer entry than
	 * PERIODS, so the index never passes "decade".
	 */
	private static float[] LENGTHS = new float[] {60, 60, 24, 7, 4.35f, 12, 10};
	
	public DateFormatter(long date)
	{
		this.date = date;
	}
	
	/**
	 * Divides while the count reaches the next unit's length, rounding at each step: 7200 seconds
	 * becomes 120 minutes, then 2 hours, and 2 < 24 stops the loop, giving "2 hours". Future times
	 * and under-a-second gaps clamp to "1 second"; non-positive dates give "".
	 */
	public String formatAsLasted() {
		if (date <= 0) return "";

		long newDur = (System.currentTimeMillis() - date) / 1000;
		newDur = newDur < 1 ? 1 : newDur;
		
		int index = 0;
		int i = 0;
		int c = LENGTHS.length;
		
		for(i = 0; i < c; i++) {
			if (newDur >= LENGTHS[i]) {
				newDur = Math.round(newDur / LENGTHS[i]);
				index = i+1;
			} else {
				break;
			}
		}
		
		if (newDur < 0 && newDur > -20 && index == 0) {
			newDur = Math.abs(newDur);
		}

		String res = PERIODS[index];
		// Plural unless the count is exactly 1.
		res = newDur == 1 ? res : (res + "s");
		return String.format("%d %s", newDur, res);
	}

	public String formatAsLastedWithAgo() {
		String ret = formatAsLasted();
		// The empty result for an unset date is left without " ago".
		if (ret != null && ret.length() > 0) {
			ret += " ago";
		}
		return ret;
	}

	public String format(String str) {
		SimpleDateFormat formatter = new SimpleDateFormat(str, Locale.US);
		
		return formatter.format(date);
	}
	
	public String formatAsHistoryDate() {
		String format;
		long now = System.currentTimeMillis();
		
		// Checked in order, so a same-day date shows only the time and a date from another year
		// shows the full date.
		if(isSameDate(now)) {
			format = format("hh:mm a");
		} else if(isSameWeek(now)) {
			format = format("EE hh:mm a");
		} else if(isSameYear(now)) {
			format = format("MMM dd hh:mm a");
		} else {
			format = format("MM/dd/yyyy hh:mm a");
		}
		return format;
	}

	private Boolean isSameDate(long date2) {
		Calendar calDate2 = Calendar.getInstance();
		calDate2.setTimeInMillis(date2);
		Calendar calDate1 = Calendar.getInstance();
		calDate1.setTimeInMillis(date);
		
		if(calDate1.get(Calendar.DAY_OF_MONTH) == calDate2.get(Calendar.DAY_OF_MONTH) &&
		   calDate1.get(Calendar.MONTH) == calDate2.get(Calendar.MONTH) &&
		   calDate1.get(Calendar.YEAR) == calDate2.get(Calendar.YEAR)) {
			return true;
		} else {
			return false;
		}
	}
	
	private Boolean isSameWeek(long date2) {
		// Check if days occur in same week
		long FirstDate = date/(1000*60*60*24);
		// Both values are whole UTC days since the epoch.
		long SecondDate = date2/(1000*60*60*24);
		
		// add three to make week start on monday
		FirstDate +=3;
		SecondDate +=3;
				
		if(FirstDate/7 == SecondDate/7){
			return true;
		} else {
			return false;
		}
	}

	private Boolean isSameYear(long date2) {
		Calendar calDate2 = Calendar.getInstance();
		calDate2.setTimeInMillis(date2);
		Calendar calDate1 = Calendar.getInstance();
		calDate1.setTimeInMillis(date);
		
		if(calDate1.get(Calendar.YEAR) == calDate2.get(Calendar.YEAR)) {
			return true;
		} else {
			return false;
		}
	}
}
