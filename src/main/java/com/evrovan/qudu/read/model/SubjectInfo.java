/*
 * Plain holder for a topic's header settings: the more-text label, an open type and an open link.
 * SubjectArticleParser fills it from the subjects object, and SubjectArticleEntity.toJson writes
 * it back.
 */
package com.evrovan.qudu.read.model;

import java.io.Serializable;

public class SubjectInfo implements Serializable {
    private String moreText;
    private int openType;
    private String openLink;

    public String getMoreText() {
        return moreText;
    }

    public void setMoreText(String moreText) {
        this.moreText = moreText;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenLink(String openLink) {
        this.openLink = openLink;
    }

    public String getOpenLink() {
        return openLink;
    }

}
