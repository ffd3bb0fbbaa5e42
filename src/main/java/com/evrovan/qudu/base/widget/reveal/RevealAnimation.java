/*
 * Base for reveal animation wrappers; keeps the revealed layout only weakly reachable.
 */
package com.evrovan.qudu.base.widget.reveal;

import java.lang.ref.WeakReference;

public abstract class RevealAnimation {

    WeakReference<Revealable> revealTargetRef;

    public RevealAnimation(Revealable revealTarget) {
        revealTargetRef = new WeakReference<>(revealTarget);
    }
}
