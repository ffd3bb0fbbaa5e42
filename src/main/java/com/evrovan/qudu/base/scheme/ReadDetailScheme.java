/*
 * Opens the reading detail screen for one news entity. The entity travels as its JSON text and is
 * parsed back with NewsEntity.PARSER, either from the string payload or from the "result" query
 * parameter. A bundle carries it as a serializable.
 */
package com.evrovan.qudu.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadDetailScheme extends SchemeIntent {

	//跳转类型1

	private NewsEntity newsEntity = null;

	@Override
	public String toPayload() {
		// With no entity the payload is empty, so the router skips parsing and falls back to the
		// main page.
		return newsEntity != null ? newsEntity.toJson().toString() : "";
	}

	@Override
	public void parseBundle(Bundle bundle) {
		newsEntity = (NewsEntity) bundle.getSerializable("jump_readdetailactivity_newsentity");
	}

	@Override
	public void parseString(String json) {
		// Malformed JSON leaves the entity null, and open then returns false.
		try {
			JSONObject result = new JSONObject(json);
			newsEntity = NewsEntity.PARSER.parse(result);
		} catch (JSONException e) {
		}
	}

	@Override
	public void parseUri(Uri uri) {
		String result = uri.getQueryParameter("result");
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject resultJ = new JSONObject(result);
				newsEntity = NewsEntity.PARSER.parse(resultJ);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean open(BaseActivity activity, int code) {
		if (newsEntity != null && activity != null) {
			// The entrance is always passed as OtherApp, whichever source filled the entity.
			ReadDetailActivity.gotoActivity(activity, newsEntity, code, ReadEntrance.OtherApp);
			return true;
		}
		return false;
	}
}
