/*
 * Passes caller-built share parameters through unchanged apart from filling in a default image,
 * and reads the URL and shortening choice from the params themselves.
 */
package com.evrovan.qudu.share.converter;

import android.text.TextUtils;

import com.evrovan.qudu.share.core.ShareParams;

public class ShareParamSelftConverter implements IShareEntityConverter<ShareParams> {

	@Override
	public ShareParams convert(String platform, ShareParams entity) {
		// Mutates and returns the same instance, so the caller's object sees the default image
		// too.
		if(TextUtils.isEmpty(entity.getImageUrl())) {
			entity.setImageUrl("http://cdn.example/icon/topic.jpg");
		}
		return entity;
	}

    @Override
    public String getUrl(ShareParams params) {
        return params.getUrl();
    }

    @Override
    public boolean needTinyUrl(ShareParams params) {
        return params.isNeedTinyUrl();
    }
}
