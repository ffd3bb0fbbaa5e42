/*
 * Shows the about screen: a title bar whose back button finishes the activity, a version label
 * built from QuduApplication.versionName, and a WebView that loads a bundled HTML page from the
 * app's assets.
 */
package com.evrovan.qudu.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.widget.STextView;

/**
 * 关于
 */
public class AboutActivity extends SwipeBackActivity{

	private WebView mWebView = null;

	/**
	 * Starts this screen from any context; a null context is ignored instead of causing a crash.
	 */
	public static void gotoActivity(Context context) {
		if (context != null) {
			context.startActivity(new Intent(context, AboutActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		init();
	}

	private void init() {
		new TitleBarHelper(this, (TitleBar) findViewById(R.id.titlebar))
				.setBackClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								exit();
							}
						})
				.setTitle(
						getString(R.string.setting_about));
		((STextView)findViewById(R.id.app_version)).setText("版本:v"+QuduApplication.versionName);
		mWebView = (WebView) findViewById(R.id.webview);
		loadResourceFromAsserts();

	}

	private void exit() {
		finish();
	}

	/**
	 * Posts the reload to the main thread, so this can be called from any thread; WebView methods
	 * must run on the thread that owns the view.
	 */
	public void showAboutWebview() {
		runOnUiThread(new Runnable() {
			public void run() {
				loadResourceFromAsserts();
			}
		});
	}

	private void loadResourceFromAsserts() {
		mWebView.loadUrl("file:///android_asset/setting/about.html");
	}

}
