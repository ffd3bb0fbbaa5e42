package com.evrovan.qudu.base.widget.reveal;

import android.animation.Animator;
import android.annotation.TargetApi;

import java.lang.ref.WeakReference;

@TargetApi(11)
final class CircularRevealAnimation extends RevealAnimation {

    /**
     * Holds the animator weakly, so this wrapper alone does not keep it alive.
     */
    WeakReference<Animator> animatorRef;

    CircularRevealAnimation(Animator animator, Revealable revealTarget) {
        super(revealTarget);
        animatorRef = new WeakReference<>(animator);
    }
}
