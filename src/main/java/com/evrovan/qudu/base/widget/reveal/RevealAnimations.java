/*
 * Builds a circular reveal for a child of a Revealable layout. It first records the reveal
 * geometry on that parent, then wraps one of two animators: the platform animator on Lollipop and
 * later, or a NineOldAndroids animator that drives the parent's radius. The returned animator is
 * not started here; the caller starts it.
 */
package com.evrovan.qudu.base.widget.reveal;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.ref.WeakReference;

public class RevealAnimations {

  /**
   * Read once when the class loads, and decides which of the two animators createReveal builds.
   */
  private static final boolean USE_NATIVE_REVEAL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

  @TargetApi(21)
  public static RevealAnimation createReveal(View target, int centerX, int centerY,
      float startRadius, float endRadius) {
    // The geometry is stored on the direct parent, so a parent that is not Revealable throws
    // IllegalArgumentException before anything is built.
    if (!(target.getParent() instanceof Revealable)) {
      throw new IllegalArgumentException("View must be inside RevealFrameLayout or RevealLinearLayout.");
    }
    Revealable revealable = (Revealable) target.getParent();

    revealable.attachRevealInfo(
        new Revealable.RevealInfo(centerX, centerY, startRadius, endRadius, new WeakReference<>(target)));

    // No listener is added on this path, so this code never calls the parent's start, end or
    // cancel callbacks.
    if (USE_NATIVE_REVEAL) {
      return new CircularRevealAnimation(
          ViewAnimationUtils.createCircularReveal(target, centerX, centerY, startRadius, endRadius),
          revealable);
    } else {
      // Animates from startRadius to endRadius through the parent's setRevealRadius; the listener
      // switches the parent's running flag, which turns its clipping on and off.
      ObjectAnimator animator = ObjectAnimator.ofFloat
          (revealable, Revealable.REVEAL_RADIUS_PROPERTY, new float[]{startRadius, endRadius});
      animator.addListener(createListener(revealable));
      return new NineOldRevealAnimation(animator, revealable);
    }
  }

  /**
   * API 18 and later draw on a hardware layer during the animation, API 14 to 17 on a software
   * layer, and older versions change no layer.
   */
  private static Animator.AnimatorListener createListener(Revealable revealable) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return new Revealable.Api18Listener(revealable);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return new Revealable.Api14Listener(revealable);
    }
    return new Revealable.BaseRevealListener(revealable);
  }

  static class NoOpRevealListener implements Animator.AnimatorListener {
    @Override public void onAnimationStart(Animator animation) {
    }

    @Override public void onAnimationEnd(Animator animation) {
    }

    @Override public void onAnimationCancel(Animator animation) {
    }

    @Override public void onAnimationRepeat(Animator animation) {
    }
  }
}
