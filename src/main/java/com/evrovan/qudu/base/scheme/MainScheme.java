/*
 * Returns to the main screen without a channel. It carries no data, so every parse method ignores
 * its input, the payload is empty and open always succeeds.
 */
package com.evrovan.qudu.base.scheme;

import android.net.Uri;
import android.os.Bundle;

import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.app.MainActivity;

/**
 * 功能描述: 回到首页的Scheme
 */
public class MainScheme extends SchemeIntent {

	@Override
	public String toPayload() {
		return "";
	}

	@Override
	public void parseBundle(Bundle bundle) {
	}

	@Override
	public void parseString(String json) {

	}

	@Override
	public void parseUri(Uri uri) {
	}

	@Override
	public boolean open(BaseActivity activity, int code) {
		MainActivity.gotoActivity(activity, code, null);
		return true;
	}
}
