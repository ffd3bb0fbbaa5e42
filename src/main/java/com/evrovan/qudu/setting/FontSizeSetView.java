/*
 * A slider that maps a 0..100 SeekBar onto five font levels. Only the end of a drag counts: the
 * released progress is rounded to the nearest level, the thumb is snapped to that level's
 * position, and then the registered listener gets the level. setDefaultFontSize places the thumb
 * without calling the listener.
 */
package com.evrovan.qudu.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evrovan.qudu.R;
import com.evrovan.qudu.utils.Logger;

/**
 * 设置字号
 * 
 */
public class FontSizeSetView extends LinearLayout {

	private Context mContext = null;
	private SeekBar mSeekBar = null;
	
	/**
	 * Current level, 1 to 5; it is 2 until setDefaultFontSize or a drag changes it.
	 */
	private int mCurFontSize = 2;
	private FontSizeChangeListener mOnFontSizeChangeListener = null;

	public interface FontSizeChangeListener {
		public void onFontSizeChanged(int fontSize);
	}

	public FontSizeSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		View.inflate(mContext, R.layout.layout_font_size_set, this);
		
		initView();
	}

	private void initView() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				
				int progress = seekBar.getProgress();
				Logger.debug("ChangeFontSize -> onStopTrackingTouch. progress : "+progress);
				handleProgressChange(progress);
				Logger.debug("ChangeFontSize -> onStopTrackingTouch. mCurFontSize : "+mCurFontSize);
				if(mOnFontSizeChangeListener != null) {
					mOnFontSizeChangeListener.onFontSizeChanged(mCurFontSize);
				}
			}
		});
	}

	/**
	 * Rounds progress to the nearest of the five stops 0, 25, 50, 75 and 100, with each boundary
	 * halfway between two stops. For example, progress 40 is at least 37.5 and below 62.5, so the
	 * level becomes 3 and the thumb moves to 50.
	 */
	private void handleProgressChange(int progress) {
		
		if(progress < 12.5) {
			mCurFontSize = 1;	//接近1
		} else if(progress >= 12.5 && progress < 37.5) {
			mCurFontSize = 2;	//接近2
		}else if(progress >= 37.5 && progress < 62.5) {	
			mCurFontSize = 3;	//接近3
		}else if(progress >= 62.5 && progress < 87.5) {	
			mCurFontSize = 4;	//接近4
		}else {	
			mCurFontSize = 5;	//接近5
		}
		
		seekToPostion();
	}
	
	//根据等级将seeker移动到对应位置
    private void seekToPostion() {
    	
		// Values outside 1..5 match no case, so the thumb stays where it is.
		switch (mCurFontSize) {
		case 1:
			mSeekBar.setProgress(0);
			break;
		case 2:
			mSeekBar.setProgress(25);
			break;
		case 3:
			mSeekBar.setProgress(50);
			break;
		case 4:
			mSeekBar.setProgress(75);
			break;
		case 5:
			mSeekBar.setProgress(100);
			break;
		}
	}

	/**
	 * 设置默认字号
	 * @param fontSize 1 2 3 4 5 五个等级
	 */
	public void setDefaultFontSize(int fontSize) {
		mCurFontSize = fontSize;
		seekToPostion();
	}

	public void setOnFontSizeChangeListener(FontSizeChangeListener listener) {
		mOnFontSizeChangeListener = listener;
	}
	//获取当前的字号大小
	public int getCurrentFontSize(){
		return mCurFontSize;
	}

}
