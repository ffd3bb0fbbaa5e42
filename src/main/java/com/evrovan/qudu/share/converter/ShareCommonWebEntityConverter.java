/*
 * Builds share parameters for a common web page entity, shaping title and text per target
 * platform. The URL comes straight from the entity, the image is always one fixed default URL, and
 * shortening is always requested. An empty entity title falls back to the app's default share
 * title string in every branch.
 */
package com.evrovan.qudu.share.converter;

import android.text.TextUtils;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.read.model.CommonReadEntity;
import com.evrovan.qudu.share.core.PlatformType;
import com.evrovan.qudu.share.core.ShareParams;

public class ShareCommonWebEntityConverter implements IShareEntityConverter<CommonReadEntity> {

	@Override
	public ShareParams convert(String platform, CommonReadEntity entity) {
		ShareParams shareParams = new ShareParams();
		shareParams.setUrl(entity.getUrl());
		shareParams.setImageUrl("http://cdn.example/icon/topic.jpg");
        // Weixin, QQ and QZone show the app name as title and the page title, or the default
        // title, as text.
        if(platform.equals(PlatformType.PLATFORM_WEIXIN) || platform.equals(PlatformType.PLATFORM_QQ) || platform.equals(PlatformType.PLATFORM_QZONE)) {
			shareParams.setTitle(getAppName());
			shareParams.setText(!isEmptyTitle(entity) ? entity.getTitle() : getDefaultTitle());
		} else if(platform.equals(PlatformType.PLATFORM_WEIXIN_FRIEND)) {
			// Moments get only a title: the page title, a dash, then the share_from_client string
			// filled with the client name.
			String title = !isEmptyTitle(entity) ? entity.getTitle() + "-" +getFromAppStr() : getDefaultTitle();
			shareParams.setTitle(title);
		} else {
			// Any other platform, Sina Weibo included, gets only text: the page title in 【】
			// brackets followed by the client name, or the default title followed by a comma.
			String sinaContent = !isEmptyTitle(entity) ? String.format("【%s】（分享自%s）,", entity.getTitle(), getAppClientName()) : String.format("%s, ", getDefaultTitle(), entity.getUrl());
			shareParams.setText(sinaContent);
		}
        shareParams.setNeedTinyUrl(true);
		return shareParams;
	}

    @Override
    public String getUrl(CommonReadEntity entity) {
        return entity.getUrl();
    }

    @Override
    public boolean needTinyUrl(CommonReadEntity entity) {
        return true;
    }

    private boolean isEmptyTitle(CommonReadEntity entity) {
        return TextUtils.isEmpty(entity.getTitle());
    }

    private String getAppName() {
        return QuduApplication.getInstance().getString(R.string.app_name);
    }

    private String getFromAppStr() {
        return QuduApplication.getInstance().getString(R.string.share_from_client, getAppClientName());
    }

    private String getAppClientName() {
        return QuduApplication.getInstance().getString(R.string.app_name_with_client);
    }

    private String getDefaultTitle() {
        return QuduApplication.getInstance().getString(R.string.share_default_title);
    }

}
