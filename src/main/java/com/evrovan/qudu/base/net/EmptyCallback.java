/*
 * Callback that ignores both success and failure, for requests whose outcome needs no handling.
 */
package com.evrovan.qudu.base.net;

/**
 * 空的回调。
 *
 * @param <T>
 *            请求结果的类型
 */
public class EmptyCallback<T> extends Callback<T> {
    @Override
    public void onSuccess(T data) {
    }

    @Override
    public void onFailure(FailedInfo failedInfo) {
    }
}
