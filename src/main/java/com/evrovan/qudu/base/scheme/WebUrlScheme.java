/*
 * Opens a plain web view on one URL. The URL is the whole payload, so parseString takes its input
 * as the URL itself. A URI supplies it in the "url" query parameter.
 */
package com.evrovan.qudu.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;

public class WebUrlScheme extends SchemeIntent {

	private String url = null;

	@Override
	public String toPayload() {
		return url;
	}

	@Override
	public void parseBundle(Bundle bundle) {
		url = bundle.getString("jump_webview_url");
	}

	@Override
	public void parseString(String json) {
		url = json;
	}

	@Override
	public void parseUri(Uri uri) {
		url = uri.getQueryParameter("url");
	}

	@Override
	public boolean open(BaseActivity activity, int code) {
		// A null or empty URL fails, and the router then goes to the main page.
		if (!TextUtils.isEmpty(url)) {
			ReadCommonWebActivity.gotoActivity(activity, url, code);
			return true;
		}
		return false;
	}
}
