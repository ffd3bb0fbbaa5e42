/*
 * Carries the title, text, link and image of a share. It acts as its own IShareable and hands out
 * a ShareParamSelftConverter for itself. needTinyUrl stays false until it is set.
 */
package com.evrovan.qudu.share.core;

import com.evrovan.qudu.share.IShareable;
import com.evrovan.qudu.share.converter.IShareEntityConverter;
import com.evrovan.qudu.share.converter.ShareParamSelftConverter;

/**
 * 分享参数：标题、文字、链接、图片，以及链接是否先转短链。
 */
public class ShareParams implements IShareable<ShareParams> {
    /**
     * One of the two URLs that checkIsDefaultImageUrl treats as a placeholder image.
     */
    public static final String DEFAULT_IMAGE_URL = "http://cdn.example/icon/topic.jpg";

    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private boolean needTinyUrl;

    /**
     * Calling equals on the constants makes a null url give false. The result tells a real picture
     * apart from either built-in fallback.
     */
    public static boolean checkIsDefaultImageUrl(String url) {
        return DEFAULT_IMAGE_URL.equals(url) || ShareConsts.DEFAULT_DALIAO_IMGURL.equals(url);
    }

    @Override
    public IShareEntityConverter createShareParamConverter() {
        return new ShareParamSelftConverter();
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public boolean isNeedTinyUrl() { return needTinyUrl; }

    public void setNeedTinyUrl(boolean needTinyUrl) { this.needTinyUrl = needTinyUrl; }
}
