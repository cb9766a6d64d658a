package com.miritec.android.ui.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.miritec.android.data.HistoryRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hour grid for one day: each hour is two rows tall, and records become cells placed by their
 * start time.
 */
public class DebugHistoryView extends ViewGroup {

  @SuppressWarnings("unused")
  private static final String LOG_TAG = "DebugHistoryView";
  /**
   * Cells covering less than this span (in milliseconds) are merged with the records before them,
   * so short entries do not make unreadably thin cells.
   */
  private static final long IDEAL_ENTRY_TIME_LENGTH = 1800000; // 30 minutes

  private DebugHistoryViewCell cornerStone;
  private TextPaint timePaint;
  private float gridX;
  private int rowHeight;
  private List<HistoryRecord> records;
  private Calendar day;
  private Map<Integer,Integer> colorMap;
  private String userId;

  public DebugHistoryView(Context context) {
    super(context);
    init();
  }

  public DebugHistoryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    float height = b-t;

    // The gutter is sized to "12 PM", taken as the widest hour label, plus 4 px of margin.
    float maxTimeWidth = timePaint.measureText("12 PM");
    gridX = 4+maxTimeWidth;

    int left = (int) Math.ceil(gridX);
    int right = r-l;
    int maxBottom = (int)Math.ceil(height);

    // cells end at the 'now' line
    final long currentTime = System.currentTimeMillis();
    // Only when the viewed day is today (less than 24 hours since its start) do cells stop at the
    // current time instead of the bottom of the view.
    if (currentTime - day.getTimeInMillis() < (1000 * 60 * 60 * 24)) {
      long relativeDaytime = currentTime - day.getTimeInMillis();
      // Worked example: 6 hours into the day on a 2400 px view gives 2400 * 0.25 = 600 px.
      maxBottom = (int) Math.ceil(getHeight() * (relativeDaytime / (double) (1000 * 60 * 60 * 24)));
    }

    for (int i=0; i<getChildCount(); i++) {
        // Stays -1 for a record starting before the day, so the cell extends above the top edge.
        int top = -1;

        int bottom = maxBottom;

        DebugHistoryViewCell cell = (DebugHistoryViewCell)getChildAt(i);

        // Children are added newest first, so the child at i-1 holds the record that follows this
        // one in time.
        HistoryRecord nextRecord = null;
        if (i > 0) {
          DebugHistoryViewCell nextCell = (DebugHistoryViewCell)getChildAt(i-1);
          nextRecord = nextCell.getRecord();
        }
        
        HistoryRecord record = cell.getRecord();

        // top of the cell is based on its start time relative to viewing day
        if (record.getStartTime() >= day.getTimeInMillis()) {
          long relativeDaytime = record.getStartTime() - day.getTimeInMillis();
          // Records more than 24 hours after the day's start are skipped, and their cells keep
          // their old bounds.
          if (relativeDaytime > (1000 * 60 * 60 * 24)) {
            continue;
          }
          top = (int) Math.floor(height * (relativeDaytime / (double) (1000 * 60 * 60 * 24)));
        }
        
        // bottom of the cell ends at the top of the next cell, if it exists
        if (nextRecord != null) {
          long relativeDaytime = nextRecord.getStartTime() - day.getTimeInMillis();
          // Clamped so that, on today's view, the next record's top never pushes this cell past
          // the 'now' line.
          bottom = (int) Math.min(Math.ceil(height * (relativeDaytime / (double) (1000 * 60 * 60 * 24))), maxBottom);
        }

        cell.layout(left, top, right, bottom);
    }

  }

  private void init() {

    cornerStone = new DebugHistoryViewCell(getContext());
    // A ViewGroup skips onDraw unless told otherwise, and the hour grid is drawn there.
    setWillNotDraw(false);

    timePaint = new TextPaint();
    timePaint.setColor(Color.BLACK);
    timePaint.setAntiAlias(true);
    timePaint.setSubpixelText(true);
    timePaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    timePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, 0));

    // Empty map so updateCells can look up colors before setColorMap is called.
    colorMap = new LinkedHashMap<Integer, Integer>();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {

    Paint linePaint = new Paint();
    linePaint.setColor(Color.LTGRAY);
    linePaint.setStrokeWidth(1);

    // draw vertical line down the left side
    canvas.drawLine(gridX, 0, gridX, getHeight(), linePaint);

    Paint.FontMetrics fontMetrics = timePaint.getFontMetrics();

    Rect clipBounds = canvas.getClipBounds();

    // highlight 'now'
    final long currentTime = System.currentTimeMillis();
    if (currentTime - day.getTimeInMillis() < (1000 * 60 * 60 * 24)) {
      Paint nowLinePaint = new Paint();
      nowLinePaint.setColor(Color.RED);

      long relativeDaytime = currentTime - day.getTimeInMillis();
      float y = getHeight() * (relativeDaytime / (float) (1000 * 60 * 60 * 24));

      canvas.drawLine(0, y, getWidth(), y, nowLinePaint);
    }
    
    // draw horizontal hour labels and lines
    for (int i=0; i<24; i++) {
    
      // Only hours whose two-row band overlaps the clip area are drawn, so a partial redraw skips
      // unseen rows.
      if ((rowHeight * 2 * i) <= clipBounds.bottom && (rowHeight * 2 * (i+1)) >= clipBounds.top) {
        // Converts 0-23 to a 12-hour clock, with both 0 and 12 shown as 12.
        int hour = i%12;
        if (hour == 0) {
            hour = 12;
        }
        String text = hour + (i < 12 ? " AM" : " PM");

        // horizontal line each hour
        canvas.drawLine(gridX, rowHeight*2*i, getWidth(), rowHeight*2*i, linePaint);

        // dotted, half-hour line
        drawHorizontalDashedLine(canvas, gridX, getRight(), rowHeight*2*i + rowHeight, linePaint);

        float width = timePaint.measureText(text);
        // The baseline is moved down by the ascent so the label's top lines up with the hour line.
        canvas.drawText(text, gridX - 2 - width, (rowHeight*2*i) + (Math.abs(fontMetrics.ascent)), timePaint);
  
      }
    }
  }

  /**
   * Set the records to be used in this, removing any that are currently in this view.
   * <p>
   * If the provided records are null, the records will be set to an empty list.
   * <p>
   * If you have called setDay() prior to calling setRecords, you do not need to follow
   * setRecords with a call to setDay(). Doing so will result in unnecessary layout work.
   *
   * @param userId
   * @param records
   */
  public void setRecords(String userId, List<HistoryRecord> records) {
    this.userId = userId;
    if (records == null) {
      records = new ArrayList<HistoryRecord>();
    }
    // Copied so that later changes to the caller's list do not shift the indices used by colorMap.
    this.records = new ArrayList<HistoryRecord>(records);
    updateCells();
  }

  /**
   * Set the day that the records represent.
   * <p>
   * If you have called setRecords and passed more than one day of records into this, call the setDay
   * so that the view knows which day you want to emphasize. You may also perform this later than setRecords,
   * in which case the cells will be layed out twice.
   *
   * @param day
   */
  public void setDay(Calendar day) {
    this.day = day;
    updateCells();
  }

  /**
   * Get the records this view currently has.
   *
   * @return the current list of records
   */
  public List<HistoryRecord> getRecords() {
    return this.records;
  }

  /**
   * Map the colors
   * @param colorMap
   */
  public void setColorMap(Map<Integer, Integer> colorMap) {
    this.colorMap = colorMap;
    updateCells();
  }
  
  private void updateCells() {
    // Cells are rebuilt from scratch on every setter call; nothing is laid out until both records
    // and day are set.
    removeAllViews();

    if (records == null || records.size() == 0 || day == null) {
      return;
    }

    HistoryRecord record;

    HistoryRecord nextRecord;
    // Walks the records from the last index backwards, so the list is expected in ascending
    // start-time order.
    int nextRecordIndex = records.size()-1;
    
    // set up to display the correct day
    Calendar tomorrow = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    tomorrow.setTimeInMillis(tomorrow.getTimeInMillis() + (1000 * 60 * 60 * 24));

    long lastEnd = tomorrow.getTimeInMillis();

    while (nextRecordIndex >= 0) {
    
      record = records.get(nextRecordIndex);

      if (record.getStartTime() >= tomorrow.getTimeInMillis()) {
        // not interested in this record yet -- its after the day
        nextRecordIndex--;
        continue;
      }
      
      // Span from this record's start to the start of the cell added before it (or midnight of the
      // next day for the first cell).
      long timeIncluded = lastEnd - record.getStartTime();
      
      // try to combine cells
      while ((timeIncluded < IDEAL_ENTRY_TIME_LENGTH) && nextRecordIndex > 0) {

        nextRecord = records.get(nextRecordIndex-1);
        timeIncluded = lastEnd - nextRecord.getStartTime();
        
        if (timeIncluded < IDEAL_ENTRY_TIME_LENGTH) {
          record = nextRecord;
          nextRecordIndex--;
        } else {
          break;
        }
        
        
      }

      // Color is looked up by the list index of the record that the cell keeps after merging.
      final Integer color = colorMap.get(nextRecordIndex);

      lastEnd = record.getStartTime();

      DebugHistoryViewCell cell = new DebugHistoryViewCell(getContext());
      cell.setRecord(record);

      cell.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          DebugHistoryViewCell cell2 = (DebugHistoryViewCell) v;

          Intent intent = new Intent(getContext(), DebugHistoryMapActivity.class);
          intent.putExtra("com.miritec.ui.EXTRA_HISTORY_RECORD", cell2.getRecord());
          intent.putExtra("com.miritec.ui.EXTRA_USER_ID", userId);
          final ArrayList<String> other_visits = new ArrayList<String>();
          // Gathers the period text of every record mapped to the same color as the clicked cell,
          // to list other visits to that place.
          for (Integer position : colorMap.keySet()) {
            if (colorMap.get(position).equals(cell2.getColor())) {
              other_visits.add(records.get(position).getPeriodText());
            }
          }
          // Reversed so the visits are not in the key order of colorMap.
          Collections.reverse(other_visits);
          intent.putStringArrayListExtra("com.miritec.ui.EXTRA_OTHER_VISITS", other_visits);
          getContext().startActivity(intent);
        }
      });

      if (color != null) {
        cell.setColor(color);
      }

      addView(cell);

      // The first record starting before the day is still shown as the cell spanning midnight;
      // older records are skipped.
      if (record.getStartTime() < day.getTimeInMillis()) {
        break;
      }
      
      nextRecordIndex--;
    }
  }

  // draws a dashed line as a series of short segments
  private void drawHorizontalDashedLine(Canvas canvas, float xstart, float xstop, float y, Paint paint) {

    float dashLength = 4;
    float spaceLength = 2;
    float currX = xstart;
    
    // do-while draws at least one dash, even when xstart is not less than xstop.
    do {
      canvas.drawLine(currX, y, Math.min(currX+dashLength, xstop), y, paint);
      currX += dashLength+spaceLength;
    } while (currX < xstop);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // A blank cell measured without limits sets the height of one half-hour row; 2 px are added
      // as spacing.
      cornerStone.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      rowHeight = cornerStone.getMeasuredHeight() + 2;

      int width;
      if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
          width = MeasureSpec.getSize(widthMeasureSpec);
      } else {
          width = cornerStone.getWidth();
      }

      this.setMinimumHeight(rowHeight * 2 * 24);
      this.setMinimumWidth(cornerStone.getMeasuredWidth());
      // Height is always 48 rows (24 hours times two half-hour rows), whatever the parent allows.
      setMeasuredDimension(width, (rowHeight  * 2 * 24));
  }

}
