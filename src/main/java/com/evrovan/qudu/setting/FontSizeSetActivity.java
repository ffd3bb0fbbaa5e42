/*
 * Lets the user pick the article font level. The saved level from AppPrefs is applied to a preview
 * WebView and to the FontSizeSetView slider. Each level the slider reports is saved and shown in
 * the preview straight away, and the preview page is loaded from assets after the text size is
 * set.
 */
package com.evrovan.qudu.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;

/**
 * 设置字号
 * 
 */
public class FontSizeSetActivity extends SwipeBackActivity{
	
	private WebView mWebView = null;
	
	public static void gotoActivity(Context context) {
		if (context != null) {
			context.startActivity(new Intent(context, FontSizeSetActivity.class));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fontset);
		initView();
	}
	
	private void initView() {
		new TitleBarHelper(this, (TitleBar) findViewById(R.id.titlebar))
		.setBackClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						exit();
					}
				})
		.setTitle(
				getString(R.string.setting_article_font_size));
		mWebView = (WebView) findViewById(R.id.webview);
		final FontSizeSetView fsView = (FontSizeSetView)findViewById(R.id.change_font_size_view);
		// The same level feeds both WebTextSizes and the slider, so the preview and the thumb
		// start out in agreement.
		int level = AppPrefs.getInstance().getArticleContentFontSize();
		WebTextSizes.setTextSizeLevel(mWebView,level);
		fsView.setDefaultFontSize(level);
		fsView.setOnFontSizeChangeListener(new FontSizeSetView.FontSizeChangeListener() {
			// Fires only when the user releases the slider, with a level already snapped to 1..5;
			// the level is saved first and then applied to the preview.
			public void onFontSizeChanged(int level) {
				AppPrefs.getInstance().setArticleContentFontSize(level);
				WebTextSizes.setTextSizeLevel(mWebView,level);
			}
		});
		
		loadResourceFromAsserts();
	}
	
	private void exit() {
		finish();
	}

	private void loadResourceFromAsserts() {
		mWebView.loadUrl("file:///android_asset/setting/adjustfont.html");
	}

}
