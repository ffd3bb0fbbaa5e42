// Stand-in for the Changyan comment SDK's CyanException: error code i and message j, as the callers read them.
package com.sohu.cyan.android.sdk.exception;

public class CyanException extends Exception {
    public int i;
    public String j;

    public CyanException(int code, String message) {
        super(code + " " + message);
        i = code;
        j = message;
    }
}
