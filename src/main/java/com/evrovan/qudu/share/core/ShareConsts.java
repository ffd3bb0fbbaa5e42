/*
 * Holds one constant, a default image URL, for use across the share package.
 */
package com.evrovan.qudu.share.core;

public class ShareConsts {

    public static final String DEFAULT_DALIAO_IMGURL = "http://static.example/icon/topic.jpg";
}
