/*
 * An ImageView whose picture is moved by dragging and scaled by external zoom buttons, all through
 * one image matrix. A touch-down saves the matrix and the start point; each move or release
 * rebuilds the matrix from that saved copy plus the finger's offset, then shifts it back so the
 * picture's edges do not pull inside the view. setImage fits a new bitmap to the layout size and
 * needs setZoomControl to have been called first, because it disables the zoom-out button. The
 * zoom listeners count steps between ZOOM_MIN and ZOOM_MAX to enable and disable the buttons.
 */
package com.miritec.android.ui.emergency;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomControls;

public class PannableImageView extends ImageView {

    private static final String LOG_TAG = "PannableImageView";
    Context context;
    /**
     * Transform applied to the drawable; savedMatrix holds its state at touch-down, so drag
     * offsets are measured from there rather than added up.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Touch-down point, the origin for drag offsets and for tap detection.
     */
    PointF start = new PointF();
    /**
     * Last zoom factor set by a button; setImage uses its own local of the same name.
     */
    float scale = 1f;
    /**
     * The two factors are nearly reciprocal: 1.2 × .833 ≈ 0.9996, so one zoom-in followed by one
     * zoom-out returns close to the earlier size.
     */
    private static final float ZOOM_IN_SCALE_FACTOR = 1.2f;
    private static final float ZOOM_OUT_SCALE_FACTOR = .833f;
    protected static final int ZOOM_MIN = 0;
    protected static final int ZOOM_MAX = 10;
    /**
     * Net count of zoom-in steps, 0 at ZOOM_MIN.
     */
    int zoom = 0;
    ZoomControls zoomController;

    public PannableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so performClick in the touch listener reaches any click listener.
        super.setClickable(true);
        this.context = context;
        init();
    }

    public PannableImageView(Context context) {
        super(context);
        super.setClickable(true);
        this.context = context;
        init();
    }

    protected void init() {
        // Starts with a translate of one pixel on each axis.
        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    int xDiff = (int) Math.abs(event.getX() - start.x);
                    int yDiff = (int) Math.abs(event.getY() - start.y);
                    // A release within 8 pixels of the touch-down on both axes counts as a tap and
                    // triggers a click.
                    if (xDiff < 8 && yDiff < 8) {
                        performClick();
                    }
                // ACTION_UP has no break, so a release also runs the drag step below with its
                // final position.
                case MotionEvent.ACTION_MOVE:
                    matrix.set(savedMatrix);
                    Drawable d = getDrawable();
                    if (d != null) {
                        // The offset is applied to the matrix as it was at touch-down.
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        // Maps the image's top-left corner; if it lands right of or below the view
                        // origin, it is shifted back to 0. Dragging right by 30 on a picture
                        // already at x=0 maps the corner to 30, and it is moved back by 30.
                        float[] values = {
                                0, 0
                        };
                        matrix.mapPoints(values);
                        if (values[0] > 0) {
                            matrix.postTranslate(-values[0], 0);
                        }
                        if (values[1] > 0) {
                            matrix.postTranslate(0, -values[1]);
                        }
                        // Then maps the bottom-right corner; if it falls short of the view's width
                        // or height, the picture is shifted forward to meet that edge, and this
                        // correction wins when the picture is smaller than the view.
                        float[] values2 = {
                                (float) d.getIntrinsicWidth(), (float) d.getIntrinsicHeight()
                        };
                        matrix.mapPoints(values2);
                        if (values2[0] < PannableImageView.this.getWidth()) {
                            matrix.postTranslate(PannableImageView.this.getWidth() - values2[0], 0);
                        }
                        if (values2[1] < PannableImageView.this.getHeight()) {
                            matrix.postTranslate(0, PannableImageView.this.getHeight() - values2[1]);
                        }
                    }
                    break;
                }
                setImageMatrix(matrix);
                // Returning true consumes every event, so the listener keeps receiving the whole
                // gesture.
                return true;
            }
        });
    }

    /**
     * Scales the bitmap so its shorter side matches the layout's longer side, which covers the
     * view on both axes, then centres it. A 400×300 bitmap in a 200×200 layout gives scale 200/300
     * ≈ 0.667, a 267×200 picture shifted by dx ≈ −33, dy = 0. The layout params must hold pixel
     * sizes, since width and height are read from them.
     */
    public void setImage(Bitmap bm) {
        super.setImageBitmap(bm);
        // scale
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        int w = bm.getWidth();
        int h = bm.getHeight();
        int imageShortSide = w < h ? w : h;
        int viewSizeLongSide = params.width > params.height ? params.width : params.height;
        float scale = (float) viewSizeLongSide / (float) imageShortSide;
        // Copies the current matrix into savedMatrix; matrix itself keeps its value, and the scale
        // is applied after its existing translate.
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        matrix.postScale(scale, scale);

        float dx = (params.width - bm.getWidth() * scale) / 2f;
        float dy = (params.height - bm.getHeight() * scale) / 2f;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        // A newly set image starts at the fitted size, so zooming out is disabled at first.
        zoomController.setIsZoomOutEnabled(false);
    }

    public void setZoomControl(ZoomControls z) {
        this.zoomController = z;
        // Each zoom-in multiplies the current matrix by 1.2 about the view origin, since postScale
        // gets no pivot, so the picture grows toward the right and bottom. Reaching ZOOM_MAX
        // disables zoom-in; any other step enables zoom-out.
        zoomController.setOnZoomInClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                scale = ZOOM_IN_SCALE_FACTOR;
                savedMatrix.set(matrix);
                matrix.set(savedMatrix);
                matrix.postScale(scale, scale);
                setImageMatrix(matrix);
                zoom++;
                if (zoom == ZOOM_MAX) {
                    zoomController.setIsZoomInEnabled(false);
                } else {
                    zoomController.setIsZoomOutEnabled(true);
                }
            }
        });

        zoomController.setOnZoomOutClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Multiplies by .833 about the origin; reaching ZOOM_MIN disables zoom-out, and
                // any other step enables zoom-in.
                scale = ZOOM_OUT_SCALE_FACTOR;
                savedMatrix.set(matrix);
                matrix.set(savedMatrix);
                matrix.postScale(scale, scale);
                setImageMatrix(matrix);
                zoom--;
                if (zoom == ZOOM_MIN) {
                    zoomController.setIsZoomOutEnabled(false);
                } else {
                    zoomController.setIsZoomInEnabled(true);
                }
            }
        });
    }

}
