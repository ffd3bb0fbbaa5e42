// Stand-in for the QQ open SDK's UiError: the error a failed share reports to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;
}
