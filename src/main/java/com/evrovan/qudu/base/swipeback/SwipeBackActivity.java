/*
 * Lets a screen close itself with a rightward fling from its left edge. The GestureDetector made
 * in onCreate sees every touch in dispatchTouchEvent before the child views do. A fling it accepts
 * finishes the activity and consumes the event.
 */
package com.evrovan.qudu.base.swipeback;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evrovan.qudu.app.BaseActivity;

/**
 * 右滑返回：从屏幕左侧向右快速滑动时关闭当前页面。
 */
public abstract class SwipeBackActivity extends BaseActivity {
    private boolean mSwipeBackEnable = true;
    private GestureDetector mSwipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling must start in the left fifth of the screen; on a screen 1080 pixels
                // wide, that means x of at most 216.
                if (e1 == null || e1.getX() > getResources().getDisplayMetrics().widthPixels / 5f) {
                    return false;
                }
                // The fling must also be rightward and mostly horizontal, with x speed more than
                // twice the y speed, and it must cover more than a quarter of the width, which is
                // 270 pixels at 1080.
                if (velocityX > Math.abs(velocityY) * 2 && e2.getX() - e1.getX() > getResources().getDisplayMetrics().widthPixels / 4f) {
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector is null before onCreate. With swipe disabled, every event passes through
        // untouched.
        if (mSwipeBackEnable && mSwipeDetector != null && mSwipeDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
