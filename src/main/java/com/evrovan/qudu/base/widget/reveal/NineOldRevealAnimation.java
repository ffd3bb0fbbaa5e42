package com.evrovan.qudu.base.widget.reveal;

import java.lang.ref.WeakReference;

final class NineOldRevealAnimation extends RevealAnimation {

  /**
   * Weak, like the native animator reference: this wrapper alone does not keep the animator alive.
   */
  WeakReference<com.nineoldandroids.animation.Animator> nineOldAnimatorRef;

  NineOldRevealAnimation(com.nineoldandroids.animation.Animator nineOldAnimator, Revealable revealTarget) {
    super(revealTarget);
    nineOldAnimatorRef = new WeakReference<>(nineOldAnimator);
  }
}
