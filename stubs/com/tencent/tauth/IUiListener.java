// Stand-in for the QQ open SDK's IUiListener: the QQ app's answer to a share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
