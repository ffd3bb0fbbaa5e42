/*
 * Builds share parameters for a news entity: its link as URL, its first image or a fixed default
 * image, and a title or text chosen per platform, always requesting shortening. No fallback title
 * is applied, unlike the web page converter.
 */
package com.evrovan.qudu.share.converter;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.share.core.PlatformType;
import com.evrovan.qudu.share.core.ShareParams;

public class ShareNewsEntityConverter implements IShareEntityConverter<NewsEntity> {

	@Override
	public ShareParams convert(String platform, NewsEntity entity) {
		ShareParams shareParams = new ShareParams();
		shareParams.setUrl(entity.getLink());
		String imageUrl = null;
		// A null or empty image list falls back to the default image; otherwise only the first
		// image is used.
		if(entity.getImageList() != null && entity.getImageList().size() > 0) {
			imageUrl = entity.getImageList().get(0);
		} else {
			imageUrl = "http://cdn.example/icon/topic.jpg";
		}
		shareParams.setImageUrl(imageUrl);
		// Weixin, QQ and QZone get the app name as title and the news title as text; moments get
		// the news title alone.
		if(platform.equals(PlatformType.PLATFORM_WEIXIN) || platform.equals(PlatformType.PLATFORM_QQ) || platform.equals(PlatformType.PLATFORM_QZONE)) {
			shareParams.setTitle(getAppName());
			shareParams.setText(entity.getTitle());
		} else if(platform.equals(PlatformType.PLATFORM_WEIXIN_FRIEND)) {
			shareParams.setTitle(entity.getTitle());
		} else {
			// Other platforms get only text: the news title in 【】 brackets plus the app name.
			String sinaContent = String.format("【%s】（分享自%s）", entity.getTitle(), getAppName());
			shareParams.setText(sinaContent);
		}
        shareParams.setNeedTinyUrl(true);
		return shareParams;
	}

    @Override
    public String getUrl(NewsEntity entity) {
        return entity.getLink();
    }

    @Override
    public boolean needTinyUrl(NewsEntity entity) {
        return true;
    }

    private String getAppName() {
        return QuduApplication.getInstance().getString(R.string.app_name);
    }

}
