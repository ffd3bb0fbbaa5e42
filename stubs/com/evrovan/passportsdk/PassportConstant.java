// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.PassportConstant).
package com.evrovan.passportsdk;

public class PassportConstant {
    /** A server answer that lacks a field or cannot be decrypted. */
    public static final int ERR_CODE_RESULT_FORMAT = -8;

    public static final String ERROR_MSG_DEFAULT = "操作失败，请稍后重试";
}
