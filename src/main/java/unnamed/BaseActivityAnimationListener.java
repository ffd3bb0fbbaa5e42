/*
 * Animation callback for a BaseActivity that acts only when an animation starts: it makes the
 * activity's animation view visible, while repeat and end do nothing.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.evrovan.passportsdk.activity.BaseActivity;

/**
 * BaseActivityAnimationListener
 */
public final class BaseActivityAnimationListener implements Animation.AnimationListener {

    private BaseActivity activity;

    public BaseActivityAnimationListener(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // The view is shown before the first frame and stays visible afterward, since
        // onAnimationEnd does not hide it again.
        BaseActivity.getAnimationView(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }

}
