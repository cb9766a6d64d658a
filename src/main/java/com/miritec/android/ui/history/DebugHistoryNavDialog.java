/*
 * A dialog that lets the user pick a day from a DebugHistoryNav calendar. The calendar opens on
 * the month of the given day and limits choices to the given range. The previous and next buttons
 * change only the displayed month and refresh the month-name header. Tapping an enabled day stores
 * it and dismisses the dialog. Cancel dismisses with no result, so callers read getSelectedDay
 * from their dismiss listener.
 */
package com.miritec.android.ui.history;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DebugHistoryNavDialog extends Dialog {
  private static final String LOG_TAG = "DebugHistoryNavDialog";

  /**
   * Stays null unless the user picked a day.
   */
  private Calendar selectedResult;

  public DebugHistoryNavDialog(final Context context, Calendar lowRange, Calendar highRange, Calendar selectedDay) {
    super(context);
    
    // no title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.debug_history_dialog);

    final DebugHistoryNav calendar = (DebugHistoryNav)findViewById(R.id.calendar);
    calendar.setSelectedDay(selectedDay);
    calendar.setSelectedMonth(selectedDay);
    calendar.setEnabledRange(lowRange, highRange);
    calendar.setOnDaySelectedListener(new DebugHistoryNav.OnDaySelectedListener() {
      @Override
      public void daySelected(Calendar day) {
        DebugHistoryNavDialog.this.selectedResult = day;
        dismiss();
      }
    });
    findViewById(R.id.btn_prev_day).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The month buttons work on clones from getSelectedMonth, so paging leaves the Calendar
        // passed in unchanged.
        Calendar month = calendar.getSelectedMonth();
        // In January it wraps to December of the previous year. Otherwise it moves to day 1 of the
        // previous month, so that for example March 31 becomes February 1 instead of overflowing
        // past February's end.
        if (month.get(Calendar.MONTH) <= month.getActualMinimum(Calendar.MONTH)) {
          month.set(Calendar.MONTH, month.getActualMaximum(Calendar.MONTH));
          month.set(Calendar.YEAR, month.get(Calendar.YEAR) - 1);
        } else {
          month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH) - 1, month.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        calendar.setSelectedMonth(month);
        updateHeader();
      }
    });
    findViewById(R.id.btn_next_day).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Calendar month = calendar.getSelectedMonth();
        // In December it wraps to January of the next year. Otherwise it moves to day 1 of the
        // next month, so that January 31 becomes February 1.
        if (month.get(Calendar.MONTH) >= month.getActualMaximum(Calendar.MONTH)) {
          month.set(Calendar.MONTH, month.getActualMinimum(Calendar.MONTH));
          month.set(Calendar.YEAR, month.get(Calendar.YEAR) + 1);
        } else {
          month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, month.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        calendar.setSelectedMonth(month);
        updateHeader();
      }
    });

    updateHeader();

    findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
  }

  private void updateHeader() {
    DebugHistoryNav calendar = (DebugHistoryNav)findViewById(R.id.calendar);
    TextView timeFrame = (TextView)findViewById(R.id.txt_timeframe);
    // Five M letters give the full month name, for example "March".
    SimpleDateFormat format = new SimpleDateFormat("MMMMM");
    Calendar selected = calendar.getSelectedMonth();
    timeFrame.setText(format.format(selected.getTime()));
  }

  public Calendar getSelectedDay() {
    return selectedResult;
  }
}
