/*
 * Drawable that shows a bitmap scaled to cover its bounds, clipped to a rounded rectangle with a
 * thin black outline. The work happens in setBounds, which renders the result once into
 * cachedBitmap whenever the size changes. draw only copies that cache to the top-left corner of
 * the bounds. Alpha and color filters are ignored.
 */
package com.miritec.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {

    /**
     * Paints a transparent color with SRC mode, which erases pixels instead of blending over them;
     * it clears everything outside the rounded shape.
     */
    private Paint fillPaint;
    private Paint strokePaint;
    private Bitmap bitmap;
    private float corner;
    /**
     * The rendered result for the current bounds size, or null for empty bounds.
     */
    private Bitmap cachedBitmap;

    public RoundRectDrawable(Bitmap bitmap, float corner) {
        this.bitmap = bitmap;
        this.corner = corner;
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setColor(Color.TRANSPARENT);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        // Draws nothing until setBounds has rendered a non-empty size into cachedBitmap.
        if (cachedBitmap == null) {
            return;
        }
        canvas.drawBitmap(cachedBitmap, rect.left, rect.top, new Paint());
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorfilter) {}

    @Override
    public int getOpacity() {
        return 255;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            cachedBitmap = null;
            return;
        }
        // Moving the bounds without resizing keeps the cache; only a new width or height triggers
        // a redraw.
        if (cachedBitmap == null || (width != cachedBitmap.getWidth()
                || height != cachedBitmap.getHeight())) {
            cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Path path = new Path();
            path.addRoundRect(new RectF(0, 0, width, height), corner, corner,
                    Path.Direction.CW);

            Canvas cachedCanvas = new Canvas(cachedBitmap);

            Matrix matrix = new Matrix();
            float scale;
            // Compares aspect ratios without division and picks the scale that makes the bitmap
            // cover both sides. For a 200x100 bitmap in 50x50 bounds, 200*50 > 100*50, so scale =
            // 50/100 = 0.5 and the drawn image is 100x50.
            if (bitmap.getWidth() * height > bitmap.getHeight() * width) {
                scale = (float) height / (float) bitmap.getHeight();
            } else {
                scale = (float) width / (float) bitmap.getWidth();
            }
            int dx = (int) Math.floor((bitmap.getWidth() * scale - width));
            int dy = (int) Math.floor((bitmap.getHeight() * scale - height));
            matrix.setTranslate(dx, dy);
            matrix.setScale(scale, scale);
            cachedCanvas.drawBitmap(bitmap, matrix, new Paint());

            // With the fill type inverted, the path covers everything outside the rounded
            // rectangle, so the SRC fill erases those corner pixels.
            path.toggleInverseFillType();
            cachedCanvas.drawPath(path, fillPaint);

            // Toggled back so the stroke traces the rounded edge itself.
            path.toggleInverseFillType();
            cachedCanvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic and minimum sizes all report the source bitmap's size, not the cache's.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return bitmap.getHeight();
    }
}
