/*
 * Error panel that inflates its layout into itself. Every style change goes through setStyle,
 * which records the style code, sets the message, and shows the refresh button for every style
 * except STYLE_NO_CITY_CHANNEL_DATA. Both constructors end in the net-error style, so getStyle on
 * a new view returns STYLE_NET_ERROR.
 */
package com.evrovan.qudu.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.qudu.R;

/**
 * Error page with a message and a refresh button. The style picks the message; the "no city
 * channel data" style has nothing to retry, so it hides the button.
 */
public class NetErrorView extends LinearLayout {

	/**
	 * These codes are what getStyle returns, so callers can tell which error is on screen.
	 */
	public static final int STYLE_NET_ERROR = 1;
	public static final int STYLE_TRANSCODE_ERROR = 2;
	public static final int STYLE_NO_CHANNEL_DATA = 3;
	public static final int STYLE_NO_CITY_CHANNEL_DATA = 4;

	private int mStyle;
	private TextView mMessageView;
	private View mRefreshButton;

	public NetErrorView(Context context) {
		this(context, null);
	}

	public NetErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.layout_net_error_view, this, true);
		mMessageView = (TextView) findViewById(R.id.tv_net_error_message);
		mRefreshButton = findViewById(R.id.btn_net_error_refresh);
		setNetErrorStyle();
	}

	/**
	 * The listener stays set across style changes; a style change affects only the button's
	 * visibility.
	 */
	public void setOnRefreshClickListener(View.OnClickListener listener) {
		mRefreshButton.setOnClickListener(listener);
	}

	public int getStyle() {
		return mStyle;
	}

	public void setNetErrorStyle() {
		setStyle(STYLE_NET_ERROR, R.string.net_error_view_net_error);
	}

	public void setTranscodeErrorStyle() {
		setStyle(STYLE_TRANSCODE_ERROR, R.string.net_error_view_transcode_error);
	}

	public void setNoChannelDataErrorStyle() {
		setStyle(STYLE_NO_CHANNEL_DATA, R.string.net_error_view_no_channel_data);
	}

	public void setNoCityChannelDataErrorStyle() {
		setStyle(STYLE_NO_CITY_CHANNEL_DATA, R.string.net_error_view_no_city_channel_data);
	}

	private void setStyle(int style, int messageResId) {
		mStyle = style;
		mMessageView.setText(messageResId);
		// Switching from the no-city style to any other style makes the button visible again.
		mRefreshButton.setVisibility(style == STYLE_NO_CITY_CHANNEL_DATA ? View.GONE : View.VISIBLE);
	}
}
