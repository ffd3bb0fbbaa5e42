// Stand-in for the Changyan comment SDK's AccountInfo: the app's own user, handed to CyanSdk.setAccountInfo.
package com.sohu.cyan.android.sdk.entity;

public class AccountInfo {
    public String isv_refer_id;
    public String nickname;
    public String img_url;
}
