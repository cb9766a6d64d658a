/*
 * A custom view that draws one month as a grid of day numbers: seven columns and up to six rows,
 * separated by 1-pixel lines. selectedMonth chooses which month is drawn, and selectedDay is
 * filled white when it falls in that month. Days outside the optional enabled range are drawn in
 * gray and ignore touches. A touch down on a day selects it for the moment. A touch up on the same
 * day confirms it and notifies the listener; a touch up anywhere else restores the earlier
 * selection. Both the selected day and the selected month start at the current time.
 */
package com.miritec.android.ui.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class DebugHistoryNav extends View {
  private static final String LOG_TAG = "DebugHistoryNav";

  private static final float DAYS_PER_WEEK = 7.0f;
  private Paint borderPaint;
  private Paint selectBackground;
  private TextPaint numberPaint;
  private TextPaint selectedNumberPaint;
  private TextPaint disabledNumberPaint;
  private Calendar selectedDay;
  private Calendar oldSelectedDay;
  private Calendar selectedMonth;
  private Calendar lowRange;
  private Calendar highRange;
  private final float BORDER = 1f;
  /**
   * A 5 dp margin converted to pixels with the screen density.
   */
  private final float CELL_MARGIN;
  private float cellWidth;
  private float cellHeight;

  private OnDaySelectedListener listener;


  public DebugHistoryNav(Context context, AttributeSet attrs) {
    super(context, attrs);

    CELL_MARGIN = 5*getResources().getDisplayMetrics().density;

    init();
  }

  public DebugHistoryNav(Context context) {
    super(context);

    CELL_MARGIN = 5*getResources().getDisplayMetrics().density;
    init();
  }

  private void init() {
    borderPaint = new Paint();
    borderPaint.setColor(Color.WHITE);
    borderPaint.setStrokeWidth(BORDER);

    numberPaint = new TextPaint();
    numberPaint.setColor(Color.WHITE);
    numberPaint.setSubpixelText(true);
    numberPaint.setAntiAlias(true);
    numberPaint.setTextSize(22*getResources().getDisplayMetrics().density);
    numberPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

    selectBackground = new Paint();
    selectBackground.setColor(Color.WHITE);
    selectBackground.setStyle(Paint.Style.FILL_AND_STROKE);

    selectedNumberPaint = new TextPaint(numberPaint);
    selectedNumberPaint.setColor(Color.BLACK);
    disabledNumberPaint = new TextPaint(numberPaint);
    disabledNumberPaint.setColor(Color.GRAY);

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    setSelectedDay(calendar);
    setSelectedMonth(calendar);
  }

  public void setSelectedDay(Calendar calendar) {
    this.selectedDay = calendar;
    invalidate();
  }

  public Calendar getSelectedDay() {
    return (Calendar)selectedDay.clone();
  }

  public void setSelectedMonth(Calendar calendar) {
    this.selectedMonth = calendar;
    invalidate();
  }

  public Calendar getSelectedMonth() {
    return (Calendar)selectedMonth.clone();
  }

  public void setEnabledRange(Calendar low, Calendar high) {
    this.lowRange = low;
    this.highRange = high;
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The cell width fits the text "99" plus a margin on each side, so every day number fits in
    // its cell.
    cellWidth = (float)Math.ceil(numberPaint.measureText("99")) + 2f*CELL_MARGIN;
    Paint.FontMetrics fm = numberPaint.getFontMetrics();
    cellHeight = Math.abs(fm.ascent) + Math.abs(fm.descent) + 2f*CELL_MARGIN;
    // The height allows six rows plus 4 pixels, and the width allows seven cells plus six 1-pixel
    // separators.
    int height = (int)((cellHeight*6.0f) + 4f); // six rows plus separators
    int width = (int)((cellWidth*DAYS_PER_WEEK) + (DAYS_PER_WEEK - 1f)); // seven days plus six separators
    setMeasuredDimension(width, height);
    setMinimumWidth(width);
    setMinimumHeight(height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int offSet = getFirstDayOffset();
    int max = selectedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
    Paint.FontMetrics fm = numberPaint.getFontMetrics();
    // Vertical separators span only the rows in use. For example, 31 days with an offset of 5
    // gives ceil(36/7) = 6 rows.
    float height = ((float)Math.ceil((max + offSet)/DAYS_PER_WEEK)) * (cellHeight + 1f);

    for (int i = 1; i < DAYS_PER_WEEK; i++) {
      float x = (cellWidth*i) + (1f*(i - 1));
      canvas.drawLine(x, 0, x, height, borderPaint);
    }

    for (int i= 0; i < max; i++) {
      // The 0-based day index plus the offset gives the cell. For example, with an offset of 3,
      // day 1 sits in column 3 of row 0 and day 5 sits in column 0 of row 1.
      int gridx = (i + offSet)%7;
      int gridy = (int)Math.floor((i + offSet)/7.0);
      boolean selected = false;
      // The highlight is drawn only when the selected day lies in the month being displayed.
      if (isSameMonth(selectedMonth, selectedDay) && (i + 1) == selectedDay.get(Calendar.DAY_OF_MONTH)) {
        selected = true;
        float fillX = gridx * (cellWidth + 1f);
        float fillY = gridy * (cellHeight + 1f);
        canvas.drawRect(fillX, fillY, fillX + cellWidth, cellHeight + fillY + 1f, selectBackground);
      }
      boolean enabled = isInRange(selectedMonth, i+1);
      String str = Integer.toString(i + 1);
      float width = numberPaint.measureText(str);
      // Right-aligns the number inside its cell, one margin in from the cell's right edge.
      float x = ((gridx + 1)  * (cellWidth + 1f)) - (CELL_MARGIN + width);
      float y = gridy * (cellHeight + 1f);

      // Draws a horizontal separator above each row that starts at column 0, except before day 1.
      if (gridx == 0 && i > 0) {
        canvas.drawLine(0f, y, getWidth(), y, borderPaint);
      }
      y += CELL_MARGIN;
      canvas.drawText(str, x, y + Math.abs(fm.ascent), enabled ? (selected ? selectedNumberPaint : numberPaint) : disabledNumberPaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Always returns true so the view keeps receiving the ACTION_UP that follows a press.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      float x = event.getX(0);
      float y = event.getY(0);
      Calendar newTime = getDayAtPoint(x, y);
      if (newTime != null && isInRange(selectedMonth, newTime.get(Calendar.DAY_OF_MONTH))) {
        // Keeps the earlier selection so it can be restored if the finger is released elsewhere.
        oldSelectedDay = selectedDay;
        setSelectedDay(newTime);
      }
    } else if (MotionEvent.ACTION_UP == event.getAction() && oldSelectedDay != null) {
      float x = event.getX(0);
      float y = event.getY(0);
      Calendar newTime = getDayAtPoint(x, y);
      if (newTime != null && isInRange(selectedMonth, newTime.get(Calendar.DAY_OF_MONTH))) {
        // The day is confirmed only if the finger is released on the same day it pressed.
        if (isSameDay(newTime, selectedDay)) {
          oldSelectedDay = null;
          if (listener != null) {
            listener.daySelected(selectedDay);
          }
        } else {
          setSelectedDay(oldSelectedDay);
        }
      } else if (oldSelectedDay != null) {
        setSelectedDay(oldSelectedDay);
      }
    }
    return true;
  }

  public void setOnDaySelectedListener(OnDaySelectedListener listener) {
    this.listener = listener;
  }

  /**
   * Converts a pixel to a grid cell, then to a 0-based day index by subtracting the first-day
   * offset.
   */
  private Calendar getDayAtPoint(float x, float y) {
    int week = (int)Math.floor(y / (cellHeight + 1));
    int dayOfWeek = (int)Math.floor(x / (cellWidth + 1));

    int day = ((week*7) + dayOfWeek) - getFirstDayOffset();
    Calendar newTime = Calendar.getInstance();
    newTime.setTimeInMillis(selectedMonth.getTimeInMillis());
    // Taps in the leading blanks map into the previous month. Day -1 gives its last day.
    if (day < 0) {
      if (newTime.get(Calendar.MONTH) > 0) {
        newTime.set(Calendar.MONTH, newTime.get(Calendar.MONTH) - 1);
      } else {
        newTime.set(Calendar.MONTH, newTime.getActualMaximum(Calendar.MONTH));
        newTime.set(Calendar.YEAR, newTime.get(Calendar.YEAR) - 1);
      }
      // For example, day -2 with a 30-day previous month gives 30 - 2 + 1 = 29.
      newTime.set(Calendar.DAY_OF_MONTH, newTime.getActualMaximum(Calendar.DAY_OF_MONTH) + day + 1);
    } else if (day >= selectedMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
      int overflow = day - newTime.getActualMaximum(Calendar.DAY_OF_MONTH);
      if (newTime.get(Calendar.MONTH) >= newTime.getActualMaximum(Calendar.MONTH)) {
        newTime.set(Calendar.YEAR, newTime.get(Calendar.YEAR) + 1);
        newTime.set(Calendar.MONTH, 0);
      } else {
        newTime.set(Calendar.MONTH, newTime.get(Calendar.MONTH) + 1);
      }
      newTime.set(Calendar.DAY_OF_MONTH, overflow + 1);
    } else {
      // Otherwise the day falls inside the displayed month, and the 0-based index becomes the
      // 1-based day of month.
      newTime.set(selectedMonth.get(Calendar.YEAR), selectedMonth.get(Calendar.MONTH), day + 1);
    }

    return newTime;
  }

  // day 0 rolls back to the last day of the previous month
  private int getFirstDayOffset() {
    Calendar minDay = Calendar.getInstance();
    minDay.setTimeInMillis(selectedMonth.getTimeInMillis());
    minDay.set(Calendar.DAY_OF_MONTH, 0);
    // The weekday of that last day runs from 1 for Sunday to 7 for Saturday, and mod 7 gives the
    // column of day 1, with Sunday as column 0. For example, if the previous month ends on a
    // Tuesday (3), day 1 is a Wednesday and sits in column 3.
    return minDay.get(Calendar.DAY_OF_WEEK) % 7;
  }

  private boolean isSameDay(Calendar cal1, Calendar cal2) {
    if (cal1 == null || cal2 == null) {
      return false;
    }

    if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
        cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH) ||
        cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH)) {
      return false;
    }

    return true;
  }

  private boolean isSameMonth(Calendar cal1, Calendar cal2) {
    if (cal1 == null || cal2 == null) {
      return false;
    }

    if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
        cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
      return false;
    }

    return true;
  }

  /**
   * Months are compared by the index year*12 + month, and both bound days are included. If either
   * bound is null, every day is enabled. For example, with a lower bound of March 10, March 9 is
   * out of range.
   */
  private boolean isInRange(Calendar refMonth, int day) {
    if (lowRange == null || highRange == null) {
      return true;
    }

    int refIndex = refMonth.get(Calendar.YEAR) * 12 + refMonth.get(Calendar.MONTH);
    int highIndex = highRange.get(Calendar.YEAR) * 12 + highRange.get(Calendar.MONTH);
    int lowIndex = lowRange.get(Calendar.YEAR) * 12 + lowRange.get(Calendar.MONTH);
    return (refIndex < highIndex ||
            refIndex == highIndex && day <= highRange.get(Calendar.DAY_OF_MONTH)) &&
           (refIndex > lowIndex ||
            refIndex == lowIndex && day >= lowRange.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Called with the selected day once a tap on a day has been confirmed.
   */
  public static interface OnDaySelectedListener {
    public void daySelected(Calendar day);
  }
}
