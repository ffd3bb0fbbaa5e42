/*
 * Opens the main screen on one channel. The channel id comes from a bundle, a plain numeric string
 * or the "channelid" query parameter, and its decimal text is the payload.
 */
package com.evrovan.qudu.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.read.dao.WeixinChannelDao;
import com.evrovan.qudu.read.model.ChannelEntity;

public class MainChannelScheme extends SchemeIntent {

	/**
	 * -1 means no id was parsed, and open then returns false.
	 */
	private int channelId = -1;

	@Override
	public String toPayload() {
		return channelId + "";
	}

	@Override
	public void parseBundle(Bundle bundle) {
		channelId = bundle.getInt("jump_mainactivity_channel_id");
	}

	@Override
	public void parseString(String json) {
		if (!TextUtils.isEmpty(json)) {
			try {
				// Text that isn't a number is ignored, leaving the previous id.
				channelId = Integer.parseInt(json);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void parseUri(Uri uri) {
		String idStr = uri.getQueryParameter("channelid");
		if (!TextUtils.isEmpty(idStr)) {
			try {
				channelId = Integer.parseInt(idStr);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean open(BaseActivity activity, int code) {
		// Succeeds only when an id was set and the channel dao finds a matching channel.
		if (channelId != -1) {
			ChannelEntity channelEntity = WeixinChannelDao.getChannelById(channelId);
			if (channelEntity != null) {
				MainActivity.gotoActivity(activity, code, channelEntity);
				return true;
			}
		}
		return false;
	}
}
