/*
 * Minimal shareable record of a web page that holds only its URL and title, and both stay null
 * until the setters run. For sharing it hands out a new ShareCommonWebEntityConverter on each
 * call.
 */
package com.evrovan.qudu.read.model;

import com.evrovan.qudu.share.IShareable;
import com.evrovan.qudu.share.converter.IShareEntityConverter;
import com.evrovan.qudu.share.converter.ShareCommonWebEntityConverter;

public class CommonReadEntity implements IShareable<CommonReadEntity> {
    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "CommonReadEntity [url=" + url + ", title=" + title + "]";
    }

    @Override
    public IShareEntityConverter createShareParamConverter() {
        return new ShareCommonWebEntityConverter();
    }
}
