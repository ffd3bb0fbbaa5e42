/*
 * Contract between reveal layouts and the animation code. A layout stores a RevealInfo, exposes
 * its radius to an ObjectAnimator through REVEAL_RADIUS_PROPERTY, and receives start, end and
 * cancel callbacks from a listener. The listeners hold the layout weakly and skip each callback
 * once it has been collected. The layer-type listeners cast the layout to View, so it must be one.
 */
package com.evrovan.qudu.base.widget.reveal;

import android.annotation.TargetApi;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.util.FloatProperty;

import java.lang.ref.WeakReference;

public interface Revealable {

    /**
     * One shared, stateless instance, used as the animated property in RevealAnimations.
     */
    public static final RevealRadiusProperty REVEAL_RADIUS_PROPERTY =
            new RevealRadiusProperty();

    void attachRevealInfo(RevealInfo revealInfo);

    void onRevealAnimationStart();

    void onRevealAnimationEnd();

    void onRevealAnimationCancel();

    void setRevealRadius(float radius);

    float getRevealRadius();

    /**
     * Immutable geometry of one reveal plus a weak link to the revealed child, so storing it on
     * the layout does not keep the child alive.
     */
    public static class RevealInfo {
        public final int centerX;
        public final int centerY;
        public final float startRadius;
        public final float endRadius;
        public final WeakReference<View> viewRef;

        public RevealInfo(int centerX, int centerY, float startRadius, float endRadius,
                          WeakReference<View> viewRef) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.viewRef = viewRef;
        }

        public View getView() {
            return viewRef.get();
        }

        /**
         * False once the child has been collected.
         */
        public boolean hasView() {
            return getView() != null;
        }
    }

    @TargetApi(11)
    public static class Api14Listener extends BaseRevealListener {
        /**
         * Layer type the layout had when the listener was built, i.e. at createReveal time; it is
         * restored on end or cancel.
         */
        int layerType;
        int revealMode;

        Api14Listener(Revealable revealable) {
            super(revealable);
            layerType = ((View) revealable).getLayerType();
            revealMode = View.LAYER_TYPE_SOFTWARE;
        }

        /**
         * revealMode is the layer type used while the animation runs (1 software, 2 hardware).
         */
        @Override
        public void onAnimationStart(Animator animation) {
            // The layer is switched before the layout is told that the animation started.
            Revealable target = targetRef.get();
            if (target != null) {
                ((View) target).setLayerType(revealMode, null);
            }
            super.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The saved layer type is restored before forwarding, so the layout's final redraw
            // happens on its original layer.
            Revealable target = targetRef.get();
            if (target != null) {
                ((View) target).setLayerType(layerType, null);
            }
            super.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Cancel restores the layer in the same way as end.
            Revealable target = targetRef.get();
            if (target != null) {
                ((View) target).setLayerType(layerType, null);
            }
            super.onAnimationCancel(animation);
        }
    }

    /**
     * Same handling as Api14Listener, except that the layout draws on a hardware layer while the
     * reveal runs.
     */
    public static class Api18Listener extends Api14Listener {

        @TargetApi(11)
        Api18Listener(Revealable revealable) {
            super(revealable);
            revealMode = View.LAYER_TYPE_HARDWARE;
        }
    }

    /**
     * Forwards animator callbacks to the layout; repeat events stay no-ops, as inherited from
     * NoOpRevealListener.
     */
    static class BaseRevealListener extends RevealAnimations.NoOpRevealListener {
        /**
         * Weak, so a pending animator does not keep the layout alive.
         */
        WeakReference<Revealable> targetRef;

        BaseRevealListener(Revealable revealable) {
            this.targetRef = new WeakReference<>(revealable);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            Revealable target = targetRef.get();
            if (target != null) {
                target.onRevealAnimationStart();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Revealable target = targetRef.get();
            if (target != null) {
                target.onRevealAnimationEnd();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            Revealable target = targetRef.get();
            if (target != null) {
                target.onRevealAnimationCancel();
            }
        }
    }

    /**
     * Named "revealRadius"; because a property object is given, the animator calls setValue
     * directly instead of looking up a setter by name.
     */
    static class RevealRadiusProperty extends FloatProperty<Revealable> {
        public RevealRadiusProperty() {
            super("revealRadius");
        }

        @Override
        public void setValue(Revealable object, float value) {
            // Each animation frame lands here, so the layout invalidates once per frame.
            object.setRevealRadius(value);
        }

        @Override
        public Float get(Revealable object) {
            return object.getRevealRadius();
        }
    }

}
