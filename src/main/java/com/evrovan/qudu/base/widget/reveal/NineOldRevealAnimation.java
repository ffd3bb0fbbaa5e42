package com.evrovan.qudu.base.widget.reveal;

final class NineOldRevealAnimation extends RevealAnimation {

  /**
   * Held strongly, like the native animator: the animator lives as long as this wrapper.
   */
  com.nineoldandroids.animation.Animator nineOldAnimator;

  NineOldRevealAnimation(com.nineoldandroids.animation.Animator nineOldAnimator, Revealable revealTarget) {
    super(revealTarget);
    this.nineOldAnimator = nineOldAnimator;
  }
}
