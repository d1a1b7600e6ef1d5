/*
 * Keeps one Matrix that maps the drawable onto the view and changes it only by relative steps.
 * fitImage resets it to a uniform, centered fit whenever the bitmap or the view size changes. A
 * pinch post-scales it about the gesture's focus, with the total zoom held between 1 and
 * m_maxZoom. A one-finger drag post-translates it, but only while zoomed in. After each step
 * keepInView shifts the matrix back into view and applies it, and m_zoom must be reset together
 * with the matrix.
 */
package com.midadex.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// ImageView zoomed by pinching, between the fitted size and the max zoom, and panned by
// dragging while zoomed
public class TouchImageView extends ImageView {

    /**
     * Starts at 1, the fitted size, so pinches change nothing until setMaxZoom raises it; a value
     * below 1 acts as 1, since onScale clamps to at least 1.
     */
    private float m_maxZoom = 1f;
    /**
     * Zoom relative to the fitted image, kept in step with m_matrix: 1 means the image is as
     * fitImage placed it.
     */
    private float m_zoom = 1f;
    private final Matrix m_matrix = new Matrix();
    /**
     * Last pointer position seen, so each move event pans by its difference from the one before.
     */
    private final PointF m_last = new PointF();
    private final ScaleGestureDetector m_scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total zoom, not the step: with m_zoom 3, m_maxZoom 4 and a factor of
                // 1.5 it asks for 4.5 and gets 4.
                float zoom = Math.max(1f, Math.min(m_maxZoom, m_zoom * detector.getScaleFactor()));
                // postScale multiplies onto the current matrix, so it scales by the ratio of new
                // to old zoom (4 / 3 in that example) about the fingers' focus.
                m_matrix.postScale(zoom / m_zoom, zoom / m_zoom, detector.getFocusX(), detector.getFocusY());
                m_zoom = zoom;
                keepInView();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        m_maxZoom = maxZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so it can track a pinch; the switch below then
        // handles panning.
        m_scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            m_last.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            // Panning is skipped during a pinch and at the fitted size, where keepInView would
            // only centre the image again anyway.
            if (!m_scaleDetector.isInProgress() && m_zoom > 1f) {
                m_matrix.postTranslate(event.getX() - m_last.x, event.getY() - m_last.y);
                keepInView();
            }
            // Updated even when not panning, so a drag starting after a pinch measures from here
            // and does not jump.
            m_last.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The finger that stays down goes on dragging
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            // With three or more fingers this still picks pointer 0 or 1, whichever is not the one
            // lifting.
            m_last.set(event.getX(stays), event.getY(stays));
            break;
        }
        // Consumes every event so the scale detector receives the whole gesture.
        return true;
    }

    // Shows the whole image centered, unzoomed
    private void fitImage() {
        m_zoom = 1f;
        m_matrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // CENTER scales by the smaller of the two width and height ratios and centres the
            // result. Before layout the view size is 0, and onSizeChanged fits the image again
            // once it is known.
            m_matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(m_matrix);
    }

    // Centers the image where it is smaller than the view, else leaves no empty edge
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            m_matrix.mapRect(image);
            // Maps the drawable's bounds through the matrix to get where the image lies on screen,
            // then corrects each axis separately.
            m_matrix.postTranslate(shift(image.left, image.right, getWidth()), shift(image.top, image.bottom, getHeight()));
        }
        setImageMatrix(m_matrix);
    }

    /**
     * Width 200 at left 10 in a 300 view gives (300 - 200) / 2 - 10 = 40, centring it. Width 600
     * at left 20 gives -20, moving the left edge to 0. Width 600 from -400 to 200 gives 100,
     * moving the right edge to 300.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return Math.min(0, -start) + Math.max(0, size - end);
    }
}
