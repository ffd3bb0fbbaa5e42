/*
 * Per-platform configuration: sort order, app credentials and display name fixed at construction,
 * plus one mutable UI object slot.
 */
package com.evrovan.qudu.share.core;

public class PlatformSettings {

    /**
     * Used by Platform.compareTo to order platforms, lower first.
     */
    private int sortId;
    /**
     * Passed to the Weixin and QQ SDKs when each platform is constructed.
     */
    private String appKey;
    private String appSecret;
    private String appName;
    /**
     * The only field with a setter; untyped, so readers must cast it.
     */
    private Object attachUIObject;

    public int getSortId() {
        return sortId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }
    public String getAppName(){
        return appName;
    }

    public Object getAttachUIObject() {
        return attachUIObject;
    }

    public void setAttachUIObject(Object attachUIObject) {
        this.attachUIObject = attachUIObject;
    }

    public PlatformSettings(int sortId, String appKey, String appSecret, String appName) {
        super();
        this.sortId = sortId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appName = appName;
    }

    @Override
    public String toString() {
        return "PlatformSettings [sortId=" + sortId + ", appKey=" + appKey + ", appSecret=" + appSecret + ", appName=" + appName + "]";
    }
}
