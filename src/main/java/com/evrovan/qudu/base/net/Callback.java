package com.evrovan.qudu.base.net;

/**
 * 异步请求的回调。
 * 
 * @param <T>
 *            请求结果的类型
 */
public abstract class Callback<T> {
	/**
	 * 请求成功回调。
	 * 
	 * @param data
	 *            请求结果数据
	 */
	public abstract void onSuccess(T data);

	/**
	 * 请求失败回调。
	 * 
	 * @param failedInfo
	 *            请求失败信息。
	 */
	public abstract void onFailure(FailedInfo failedInfo);

	/**
	 * Optional hook; the default does nothing.
	 */
	public void onComplete(T data) {
	}
}
