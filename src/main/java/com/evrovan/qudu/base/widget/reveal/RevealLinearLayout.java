/*
 * LinearLayout that clips the drawing of one child to a circle while a NineOldAndroids reveal
 * runs. attachRevealInfo stores the geometry and the child's bounds. Each radius the animator sets
 * redraws those bounds. The start and end callbacks switch the clipping on and off.
 */
package com.evrovan.qudu.base.widget.reveal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RevealLinearLayout extends LinearLayout implements Revealable {

  private Revealable.RevealInfo mRevealInfo;
  /**
   * Child's hit rectangle in this layout's coordinates, taken at attach time; only this area is
   * invalidated when the radius changes.
   */
  private final Rect mTargetBounds = new Rect();
  private Path mRevealPath = new Path();
  private boolean mRunning;
  private float mRadius;

  public RevealLinearLayout(Context context) {
    this(context, null);
  }

  public RevealLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RevealLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
  }

  public void onRevealAnimationStart() {
    mRunning = true;
  }

  /**
   * Redraws the child's area once more, now without the clip.
   */
  public void onRevealAnimationEnd() {
    mRunning = false;
    invalidate(mTargetBounds);
  }

  public void onRevealAnimationCancel() {
    onRevealAnimationEnd();
  }

  public void setRevealRadius(float radius) {
    mRadius = radius;
    invalidate(mTargetBounds);
  }

  public float getRevealRadius() {
    return mRadius;
  }

  @Override public void attachRevealInfo(Revealable.RevealInfo revealInfo) {
    // The bounds are read once, at attach time, so a later move of the child is not reflected in
    // the invalidated area.
    revealInfo.getView().getHitRect(mTargetBounds);
    mRevealInfo = revealInfo;
  }

  /**
   * Plays the last reveal backwards by swapping the radii, e.g. 0 to 300 becomes 300 to 0. Because
   * createReveal attaches the swapped info, a second call goes from 0 to 300 again. Returns null
   * when no reveal is stored, when the child has been collected, or while a reveal is running.
   */
  public RevealAnimation startReverseAnimation() {
    return mRevealInfo != null && mRevealInfo.hasView() && !mRunning ? RevealAnimations
        .createReveal(mRevealInfo.getView(), mRevealInfo.centerX, mRevealInfo.centerY,
            mRevealInfo.endRadius, mRevealInfo.startRadius) : null;
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    final boolean draw;
    // Only the revealed child is clipped, to a circle of the current radius around the stored
    // center; every other child draws normally.
    if (mRunning && child == mRevealInfo.getView()) {
      // save and restoreToCount keep the clip from leaking into the children drawn after this one.
      int save = canvas.save();
      mRevealPath.reset();
      mRevealPath.addCircle(mRevealInfo.centerX, mRevealInfo.centerY, mRadius, Path.Direction.CW);
      canvas.clipPath(mRevealPath);
      draw = super.drawChild(canvas, child, drawingTime);
      canvas.restoreToCount(save);
    } else {
      draw = super.drawChild(canvas, child, drawingTime);
    }
    return draw;
  }
}
