/*
 * Draws one block of the day grid for a single record: a black outline, an optional translucent
 * fill in the assigned color, and up to two address lines that appear only when the cell is tall
 * enough. Measuring reports zero width and the height of one text line, and DebugHistoryView
 * measures a spare cell to derive its row height. The record must be set before drawing, since
 * drawing reads its addresses.
 */
package com.miritec.android.ui.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.miritec.android.data.HistoryRecord;

public class DebugHistoryViewCell extends View {
  
  @SuppressWarnings("unused")
  private static final String LOG_TAG = "DebugHistoryViewCell";

  private TextPaint headlineText;
  private HistoryRecord record;
  /**
   * Zero means no fill; onDraw skips the body rectangle in that case.
   */
  private int color;

  public DebugHistoryViewCell(Context context) {
    super(context);
    color = 0;
    init();
  }

  public DebugHistoryViewCell(Context context, AttributeSet attrs) {
    super(context, attrs);
    color = 0;
    init();
  }

  public void setRecord(HistoryRecord record) {
    this.record = record;
    invalidate();
  }
  
  public HistoryRecord getRecord() {
    return record;
  }

  public void setColor(Integer color) {
    this.color = color;
  }

  public Integer getColor() {
    return this.color;
  }

  private void init() {

      headlineText = new TextPaint();
      headlineText.setAntiAlias(true);
      headlineText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
      headlineText.setTextSize(12 * getResources().getDisplayMetrics().density);
      headlineText.setSubpixelText(true);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {

    Paint.FontMetrics fontMetrics = headlineText.getFontMetrics();

    // draw outline
    Paint outline = new Paint();
    outline.setColor(Color.BLACK);
    outline.setStyle(Paint.Style.STROKE);
    canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), outline);

    if (color != 0) {
      Paint body = new Paint();
      body.setColor(color);
      body.setStyle(Paint.Style.FILL_AND_STROKE);
      // Alpha is set after the color, so the color's own alpha is replaced with 50 of 255, leaving
      // the parent's grid lines visible beneath.
      body.setAlpha(50);
      canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), body);
    }

    int paddingTop = 0;
    Rect globalRect = new Rect();
    Point globalOffset = new Point();
    // When the cell's top is clipped, the visible rect starts below the cell origin, and the text
    // shifts down by that difference; for example, with 40 px hidden above, the first line draws
    // 40 px lower.
    if (getGlobalVisibleRect(globalRect, globalOffset)) {
    	paddingTop = globalRect.top - globalOffset.y;
    }
    
    float padding = 5 * getResources().getDisplayMetrics().density;

    // draw address manually
    if (this.getHeight() > (Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom))+paddingTop) {
      canvas.drawText(record.getAddress1(), padding, (Math.abs(fontMetrics.top) + (fontMetrics.leading / 2)) + paddingTop, headlineText);
    }

    if (this.getHeight() > (Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom)) * 2 + paddingTop) {
      canvas.drawText(record.getAddress2(), padding, (2 * (Math.abs(fontMetrics.top) + (fontMetrics.leading / 2))) + paddingTop, headlineText);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    Paint.FontMetrics fontMetrics = headlineText.getFontMetrics();

    // One text line including leading; DebugHistoryView adds 2 to this to get its row height.
    float textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom) + fontMetrics.leading;

    this.setMinimumHeight(Math.round(textHeight));
    this.setMinimumWidth(0);

    float textWidth = 0;
    
    setMeasuredDimension(Math.round(textWidth), Math.round(textHeight));

  }

}
