/*
 * Zooms and pans a drawable with two matrices. baseMatrix fits the drawable centred in the view,
 * zoomMatrix holds the user's zoom and pan on top of that, and their product becomes the image
 * matrix. Gestures feed zoomBy and the scroll handler, and every change ends in applyMatrix, which
 * clamps the image to the view. A new drawable or a new size resets both matrices.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.taltevel.common.imagecache.CompatDrawable;

/**
 * Shows its image fitted and centred; pinch or double tap zooms (up to MAX_SCALE), a drag pans
 * the zoomed image, a single tap clicks.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * The total zoom over the fitted size; zoomBy keeps it between 1 and MAX_SCALE, and it is
     * reset to 1 together with the matrices.
     */
    private float scale = 1f;
    private String imageSrcUrl;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type makes ImageView draw with setImageMatrix, which applyMatrix relies
        // on.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: at scale 1 the factor is 2.5, zooming to DOUBLE_TAP_SCALE
                // around the tap; at any zoom above 1 the factor is 1/scale, which returns to the
                // fitted size.
                zoomBy((scale > 1f ? 1f : DOUBLE_TAP_SCALE) / scale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public String getImageSrcUrl() {
        return imageSrcUrl;
    }

    public void setImageSrcUrl(String imageSrcUrl) {
        this.imageSrcUrl = imageSrcUrl;
    }

    public boolean hasBitmap() {
        return CompatDrawable.getBitmap(getDrawable()) != null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the width and height are 0, so the fit is only computed once a real size
        // arrives here.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consuming the event keeps the whole gesture stream coming to both detectors.
        return true;
    }

    /**
     * While zoomed and not at that edge, the image pans instead of the pager turning.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= 1f || !imageRect()) {
            return false;
        }
        // A negative direction asks about the left, true while the image still reaches past the
        // left edge; a positive direction asks whether it reaches past the right edge.
        return direction < 0 ? rect.left < 0 : rect.right > getWidth();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The request is clamped, then turned back into the factor actually applied: at scale 3, a
        // request of 2x targets 6, which is clamped to 4, so the factor becomes 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private void resetZoom() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        zoomMatrix.reset();
        scale = 1f;
        // Unless there is a drawable with a real size and the view has been laid out, baseMatrix
        // stays the identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the image covering the view on each axis where it is larger, centred where smaller.
     */
    private void applyMatrix() {
        if (imageRect()) {
            float dx = 0;
            float dy = 0;
            if (rect.width() <= getWidth()) {
                // Example: with view width 1000 and an image 600 wide at left 100, dx = (1000 -
                // 600) / 2 - 100 = 100, which moves the image to left 200, centred.
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                // The image is wider than the view but leaves a gap on the left, so the left edge
                // is pulled back to 0.
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The correction goes into zoomMatrix, so the next gesture starts from the clamped
            // position.
            zoomMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    private boolean imageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        matrix.mapRect(rect);
        return true;
    }
}
