package com.evrovan.qudu.base.widget.reveal;

import android.animation.Animator;
import android.annotation.TargetApi;

@TargetApi(11)
final class CircularRevealAnimation extends RevealAnimation {

    /**
     * Held strongly, so the animator lives as long as this wrapper, until the caller starts it.
     */
    Animator animator;

    CircularRevealAnimation(Animator animator, Revealable revealTarget) {
        super(revealTarget);
        this.animator = animator;
    }
}
