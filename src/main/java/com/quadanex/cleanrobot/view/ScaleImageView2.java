/*
 * Keeps one Matrix as the picture's transform, which fitting, pinch zoom and panning all change.
 * fitEffectiveMap rebuilds it whenever a bitmap arrives or the view is resized, and also sets the
 * zoom bounds that onScale clamps to. Touch events go to the scale detector first and then to the
 * pan logic, which moves the picture by how far the fingers' centre point has shifted.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Map picture that fits its effective area (the part holding map pixels) to the view, centred,
 * and then zooms with two fingers and pans with one. Zoom stays between the scale that shows the
 * whole picture and four times the fitted scale.
 */
public class ScaleImageView2 extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix mMatrix = new Matrix();
    private int[] mEffectiveMap;
    /**
     * Placeholder bounds used until the first successful fit replaces them.
     */
    private float mMinScale = 1f;
    private float mMaxScale = MAX_ZOOM;
    private ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;
    /**
     * Reset to 0 when a gesture ends, so the next touch starts its pan from its own point.
     */
    private int mLastPointerCount;

    public ScaleImageView2(Context context) {
        this(context, null);
    }

    public ScaleImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getCurrentScale();
                float factor = detector.getScaleFactor();
                // Clamps the resulting zoom rather than the gesture's factor: with current 2,
                // bounds 1 to 4 and factor 3, the target is 4 and the applied factor is 2.
                float target = Math.max(mMinScale, Math.min(mMaxScale, current * factor));
                factor = target / current;
                // Scaling about the focus keeps the point between the fingers fixed on screen.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    /**
     * The effective area as {left, right, top, bottom} in picture pixels, inclusive; null means the
     * whole picture. Takes effect at the next setImageBitmap or size change.
     */
    public void setEffectiveMap(int[] effectiveMap) {
        mEffectiveMap = effectiveMap;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitEffectiveMap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitEffectiveMap();
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // Only uniform scales and translations are posted, so the X scale equals the zoom.
        return values[Matrix.MSCALE_X];
    }

    private void fitEffectiveMap() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Leaves the old matrix in place until a picture and a measured size both exist.
            return;
        }
        RectF whole = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF area = whole;
        if (mEffectiveMap != null && mEffectiveMap.length == 4) {
            // Adding 1 turns the inclusive right and bottom into edges, so {10,109,20,69} gives a
            // 100 by 50 area.
            area = new RectF(mEffectiveMap[0], mEffectiveMap[2], mEffectiveMap[1] + 1, mEffectiveMap[3] + 1);
        }
        // With a 500 by 400 view and that area, the fitted scale is min(5, 8) = 5.
        float scale = Math.min(viewWidth / area.width(), viewHeight / area.height());
        // The minimum is the smaller of the fitted scale and the scale that shows the whole
        // picture, so zooming out can always reach the full picture.
        mMinScale = Math.min(scale, Math.min(viewWidth / whole.width(), viewHeight / whole.height()));
        mMaxScale = scale * MAX_ZOOM;
        mMatrix.reset();
        // Moves the area's centre to the origin, scales it, then moves it to the view centre.
        mMatrix.postTranslate(-area.centerX(), -area.centerY());
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeding the detector first keeps isInProgress current for the MOVE case below.
        mScaleDetector.onTouchEvent(event);
        int pointerCount = event.getPointerCount();
        float x = 0;
        float y = 0;
        // Averaging all pointers makes a two-finger drag pan by the fingers' midpoint.
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        // A change in finger count restarts the pan from the new centre point.
        if (pointerCount != mLastPointerCount) {
            mLastX = x;
            mLastY = y;
            mLastPointerCount = pointerCount;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // The last point still updates while scaling, so the pan does not jump once the
                // pinch ends.
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastPointerCount = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        return true;
    }
}
