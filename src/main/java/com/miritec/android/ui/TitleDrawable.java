/*
 * Drawable that draws one line of text centered in its bounds. When the text is wider than the
 * bounds minus a 4-pixel margin on each side, it is shortened with a trailing "...".
 */
package com.miritec.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TitleDrawable extends Drawable {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TitleDrawable";

    private static final int MARGIN = 4;

    private String title;
    private Paint paint;
    /**
     * Extra vertical shift added to the centered baseline, set through setYOffset.
     */
    private float yoffset;
    private int alpha;

    public TitleDrawable(String title, Paint paint) {
        this.title = title;
        this.paint = paint;
        this.yoffset = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();

        float measuredWidth = paint.measureText(title);
        String truncatedTitle = title;
        // Truncation drops the last character and appends "...". It then removes the character
        // just before the ellipsis until the text fits: "Hello" becomes "Hell...", then "Hel...",
        // and so on, stopping at "..." alone.
        if (measuredWidth > (rect.width() - 2 * MARGIN)) {
            StringBuilder buffer = new StringBuilder(title.substring(0, title.length() - 1));
            buffer.append("...");
            while (buffer.length() > 3) {
                measuredWidth = paint.measureText(buffer.toString());
                if (measuredWidth > (rect.width() - 2 * MARGIN)) {
                    buffer.deleteCharAt(buffer.length() - 4);
                } else {
                    break;
                }
            }
            truncatedTitle = buffer.toString();
        }

        // ascent() is negative, so the baseline lands below the middle: height 40 and ascent -12
        // give top + 26 before yoffset is added.
        canvas.drawText(truncatedTitle, rect.left + (rect.width() - measuredWidth) / 2f,
                rect.top + (rect.height() - paint.ascent()) / 2f + yoffset, paint);
    }
    
    public void setYOffset(float offset) {
        this.yoffset = offset;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only stored and reported by getOpacity; the paint's own alpha is left unchanged.
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorfilter) {}

    @Override
    public int getOpacity() {
        return alpha;
    }
}
