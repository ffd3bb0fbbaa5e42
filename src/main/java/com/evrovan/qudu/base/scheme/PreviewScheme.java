/*
 * Opens the image preview screen on a list of image URLs at a start index. The state is written as
 * JSON of the form {"array":[...],"index":n}. parseString reads that text back directly, and
 * parseUri reads it from the "result" query parameter.
 */
package com.evrovan.qudu.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.read.activity.DetailPreViewActivity;
import com.taltevel.common.util.CollectionUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewScheme extends SchemeIntent {

	private ArrayList<String> urlList = null;
	private int index = 0;

	@Override
	public String toPayload() {
		try {
			JSONObject resulJ = new JSONObject();
			// An empty or null list leaves out "array", e.g. the payload {"index":0}, and a parse
			// of that yields an empty list that open rejects.
			if (CollectionUtils.isNotEmpty(urlList)) {
				JSONArray arr = new JSONArray();
				for (String url : urlList) {
					arr.put(url);
				}
				resulJ.put("array", arr);
			}
			resulJ.put("index", index);

			return resulJ.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void parseBundle(Bundle bundle) {
		urlList = bundle.getStringArrayList("jump_detailpreviewactivity_urllist");
		index = bundle.getInt("jump_detailpreviewactivity_index");
	}

	@Override
	public void parseString(String json) {
		// The list is reset before parsing, so malformed JSON leaves it empty and open returns
		// false. Empty entries are dropped without moving the index:
		// {"array":["a","","b"],"index":1} gives [a, b] with index 1.
		urlList = new ArrayList<>();
		try {
			JSONObject result = new JSONObject(json);
			index = result.optInt("index");
			JSONArray sarr = result.optJSONArray("array");
			if (sarr != null) {
				int count = sarr.length();
				for (int i = 0; i < count; i++) {
					String item = sarr.optString(i);
					if (!TextUtils.isEmpty(item)) {
						urlList.add(item);
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void parseUri(Uri uri) {
		String result = uri.getQueryParameter("result");
		urlList = new ArrayList<>();
		try {
			JSONObject resultJ = new JSONObject(result);
			index = resultJ.optInt("index");
			JSONArray sarr = resultJ.optJSONArray("array");
			if (sarr != null) {
				int count = sarr.length();
				for (int i = 0; i < count; i++) {
					String item = sarr.optString(i);
					if (!TextUtils.isEmpty(item)) {
						urlList.add(item);
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public boolean open(BaseActivity activity, int code) {
		// Needs at least one URL. Otherwise the router falls back to the main page.
		if (urlList != null && urlList.size() > 0) {
			DetailPreViewActivity.gotoActivity(activity, urlList, index, code);
			return true;
		}
		return false;
	}
}
