/*
 * Progress bar with its percent label drawn inside the bar. setProgress clamps the value, then
 * either sets it and redraws or runs a ValueAnimator from 0 that updates mProgress on each frame.
 * onDraw lays out the filled bar, the label and the unfilled bar from left to right across the
 * padded width. onMeasure asks for the taller of the bar and the text line.
 */
package com.evrovan.qudu.base.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evrovan.qudu.R;

/**
 * Horizontal bar with its percentage written at the end of the filled part:
 * [=======45%---------].
 */
public class NumberProgressBar extends View {

	/**
	 * Milliseconds for a fill from 0 to the new value.
	 */
	private static final int ANIM_DURATION = 600;

	private int mProgress;
	private ValueAnimator mAnimator;
	private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mBarHeight;
	private final float mTextGap;

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mReachedPaint.setColor(getResources().getColor(R.color.number_progress_reached));
		mUnreachedPaint.setColor(getResources().getColor(R.color.number_progress_unreached));
		mTextPaint.setColor(getResources().getColor(R.color.number_progress_text));
		mTextPaint.setTextSize(getResources().getDimension(R.dimen.number_progress_text_size));
		mBarHeight = getResources().getDimension(R.dimen.number_progress_bar_height);
		mTextGap = getResources().getDimension(R.dimen.number_progress_text_gap);
	}

	/**
	 * @param percent 0 to 100; other values are clamped
	 * @param animate fill up from 0 instead of jumping to the value
	 */
	public void setProgress(int percent, boolean animate) {
		// Example: 130 becomes 100 and -5 becomes 0.
		final int target = Math.max(0, Math.min(100, percent));
		// A running fill is cancelled first so two animators never write mProgress at once; the
		// value it last reached stays until the new call sets one.
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		if (!animate) {
			mProgress = target;
			invalidate();
			return;
		}
		// The animation always starts from 0, not from the value currently shown.
		mAnimator = ValueAnimator.ofInt(0, target);
		mAnimator.setDuration(ANIM_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mProgress = (Integer) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the larger of the bar height and the text line height, rounded up, plus top
		// and bottom padding; resolveSize lets an exact or smaller height spec override it.
		int wanted = (int) Math.ceil(Math.max(mBarHeight, mTextPaint.descent() - mTextPaint.ascent()))
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = mProgress + "%";
		float textWidth = mTextPaint.measureText(text);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		// Space left for the bar once the label and a gap on each side are taken out; the label
		// moves along this space. Example: 300 px of content width, a 40 px label and 8 px gaps
		// leave 244, so at 50% the filled part ends at left + 122 and the label starts 8 px after
		// that.
		float barSpace = right - left - textWidth - 2 * mTextGap;
		if (barSpace < 0) {
			barSpace = 0;
		}
		float centerY = getHeight() / 2f;
		float top = centerY - mBarHeight / 2;
		float bottom = centerY + mBarHeight / 2;

		float reachedEnd = left + barSpace * mProgress / 100f;
		// At 0% there is nothing to fill, so the filled rect is skipped.
		if (mProgress > 0) {
			canvas.drawRect(left, top, reachedEnd, bottom, mReachedPaint);
		}
		float textStart = reachedEnd + mTextGap;
		// Subtracting half of descent plus ascent from the centre puts the text's vertical middle
		// on centerY, since ascent is negative.
		canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
		float unreachedStart = textStart + textWidth + mTextGap;
		// At 100% the label ends exactly at right, so no unfilled part is drawn.
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, top, right, bottom, mUnreachedPaint);
		}
	}
}
