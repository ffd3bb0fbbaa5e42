package com.evrovan.qudu.share;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.evrovan.qudu.utils.Logger;

/**
 * Detects two-finger pointer movements to trigger an "Fling" event.
 *
 */
public class TwoPointerFlingGestureDetector {
    // The minimum and maximum velocities. The minimum velocity determines if
    // the movement is slow enough to be ignored. The maximum clips the
    // computed velocity.
    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    // Velocity tracker for the "fling" gesture.
    private VelocityTracker mVelocityTracker;
    // Whether the current gesture is valid for a two-pointer fling.
    private boolean mGestureValid = false;
    // Events at which the second pointer went down and a pointer went up again
    private MotionEvent mCurrentSecondDownEvent;
    private MotionEvent mCurrentSecondUpEvent;

    private final OnGestureListener mListener;

    /**
     * Delegates with a null handler.
     */
    public TwoPointerFlingGestureDetector(Context context, OnGestureListener listener) {
        this(context, listener, null);
    }

    public TwoPointerFlingGestureDetector(Context context, OnGestureListener listener,
            Handler handler) {
        mListener = listener;
        init(context);
    }

    public TwoPointerFlingGestureDetector(Context context, OnGestureListener listener,
            Handler handler, boolean flag) {
        this(context, listener, handler);
    }

    /**
     * Fixes the fling velocity thresholds once, at construction.
     */
    private void init(Context context) {
        // A null listener fails in the constructor with NullPointerException, not later during
        // touch handling.
        if (mListener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }
        // Initialize the gesture parameters
        if (context == null) {
            // Without a context only the static, unscaled thresholds are available. With a context
            // the thresholds are scaled to the display density.
            mMinimumFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
            mMaximumFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        } else {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
    }

    /**
     * Feed every touch event of the view here. Returns true only for the ACTION_POINTER_DOWN that
     * brings the pointer count to exactly two. Every other event returns false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = false;
        final int action = event.getAction();
        // The tracker is created lazily and released on ACTION_UP and ACTION_CANCEL, so each
        // gesture collects fresh samples.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        final int pointerCount = event.getPointerCount();
        // Masking strips the pointer-index bits from ACTION_POINTER_DOWN and ACTION_POINTER_UP, so
        // they match the case labels.
        final int maskedAction = action & MotionEvent.ACTION_MASK;
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                // A new first finger starts a new gesture, so any previous validity is dropped.
                mGestureValid = false;
                break;
            case MotionEvent.ACTION_UP:
                // The fling is evaluated on ACTION_POINTER_UP; here the tracker is only released.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            // A third or later pointer going down makes the gesture invalid until the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only care about two pointer events
                if (pointerCount == 2) {
                    // Remember the event at which the second pointer went down.
                    if (mCurrentSecondDownEvent != null) {
                        mCurrentSecondDownEvent.recycle();
                    }
                    // The framework may reuse the passed event, so a copy is kept. The previous
                    // copy is recycled first.
                    mCurrentSecondDownEvent = MotionEvent.obtain(event);
                    mGestureValid = true;
                    retValue = true;
                } else {
                    mGestureValid = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                // Units of 1000 give pixels per second. Both axes are capped at the maximum fling
                // velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity(pointerId);
                float velocityY = mVelocityTracker.getYVelocity(pointerId);
                // The gesture ends if another pointer moves against the lifted one.
                boolean ended = false;
                for (int i = 0; i < pointerCount; i++) {
                    if (i == pointerIndex)
                        continue;
                    int otherId = event.getPointerId(i);
                    float otherX = mVelocityTracker.getXVelocity(otherId);
                    float otherY = mVelocityTracker.getYVelocity(otherId);
                    // A negative dot product means the two velocities point more than 90 degrees
                    // apart. For example, (0, -500) and (0, 400) give -200000, which ends the
                    // gesture.
                    if ((velocityX * otherX) + (velocityY * otherY) < 0) {
                        Logger.d("zhuys", "clear");
                        mVelocityTracker.clear();
                        ended = true;
                        break;
                    }
                }
                // On ACTION_POINTER_UP the lifted pointer is still counted, so 2 means exactly two
                // fingers were down.
                if (mGestureValid && !ended && pointerCount == 2) {
                    // These read velocities by pointer id 0 and 1, not by index.
                    final float x1 = mVelocityTracker.getXVelocity(0);
                    final float x2 = mVelocityTracker.getXVelocity(1);
                    final float y1 = mVelocityTracker.getYVelocity(0);
                    final float y2 = mVelocityTracker.getYVelocity(1);
                    // Ensure the minimum velocity has been exceeded for both pointers.
                    if ((Math.abs(y1) > mMinimumFlingVelocity)
                            && (Math.abs(y2) > mMinimumFlingVelocity)) {
                        // Only the Y velocities are tested against the minimum. The X velocities
                        // are passed through unchecked.
                        if (mCurrentSecondUpEvent != null) {
                            mCurrentSecondUpEvent.recycle();
                        }
                        mCurrentSecondUpEvent = MotionEvent.obtain(event);
                        if (mListener != null) {
                            mListener.onTwoPointerYFling(mCurrentSecondDownEvent,
                                    mCurrentSecondUpEvent, x1, x2, y1, y2);
                        }
                    }
                    // We invalidate the gesture now even if it's detected or not
                    mGestureValid = false;
                }
                break;
        }
        return retValue;
    }

    /**
     * Releases the tracker. The next event obtains a new one.
     */
    private void cancel() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * Detects two-pointer gestures.
     */
    public interface OnGestureListener {
        /**
         * Callback on a two-pointer fling whose Y velocities both exceed the
         * minimum fling velocity.
         *
         * @param e1
         *            event at which the second pointer went down
         * @param e2
         *            event at which one of the two pointers went up
         * @param velocityX1
         *            velocity in the X direction of the first pointer, in
         *            pixels per second
         * @param velocityX2
         *            velocity in the X direction of the second pointer, in
         *            pixels per second
         * @param velocityY1
         *            velocity in the Y direction of the first pointer, in
         *            pixels per second
         * @param velocityY2
         *            velocity in the Y direction of the second pointer, in
         *            pixels per second
         * @return true if the gesture was handled
         */
        public boolean onTwoPointerYFling(MotionEvent e1, MotionEvent e2, float velocityX1, float velocityX2,
                float velocityY1, float velocityY2);
    }

    /**
     * Listener that triggers on an upward two-pointer fling.
     */
    public static abstract class TwoPointerYUpFlingListener implements
            TwoPointerFlingGestureDetector.OnGestureListener {

        @Override
        public boolean onTwoPointerYFling(MotionEvent e1, MotionEvent e2, float velocityX1, float velocityX2,
                float velocityY1, float velocityY2) {
            // The displacement of each pointer is measured between the second-down and up events.
            // getX() and getY() read pointer index 0.
            float disFirstX = Math.abs(e2.getX()-e1.getX());
            float disSecondX = Math.abs(e2.getX(1)-e1.getX(1));
            float disFirstY = Math.abs(e2.getY()-e1.getY());
            float disSecondY = Math.abs(e2.getY(1)-e1.getY(1));
            Logger.i("disFirstX = " + disFirstX + ", disSecondX = " + disSecondX + ", disFirstY = " + disFirstY + ", disSecondY = " + disSecondY);
            boolean result = false;
            // Screen Y grows downward, so negative Y velocity and a smaller final Y both mean
            // upward. Each pointer must also move more vertically than horizontally. For example,
            // from (100, 800) to (110, 500) gives dx 10 and dy 300, which qualifies.
            if (velocityY1 < 0 && velocityY2 < 0 && e1.getY() > e2.getY() && e1.getY(1) > e2.getY(1)
                    && disFirstY > disFirstX && disSecondY > disSecondX) {
                onTriggered();
                result = true;
            }
            return result;
        }

        public abstract void onTriggered();
    }

}
