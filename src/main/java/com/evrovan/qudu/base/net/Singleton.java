/*
 * Holds one lazily created HttpRequestClient. The nested holder class is initialized on the first
 * getInstance call, and the JVM runs that class initialization only once.
 */
package com.evrovan.qudu.base.net;

import com.taltevel.common.async.http.client.HttpRequestClient;

/**
 * 单件模式。
 */
public class Singleton {
	/**
	 * 获取单件持有的API请求封装类实例。
	 * 
	 * @return API请求封装类的实例。
	 */
	public static HttpRequestClient getInstance() {
		return InstanceHolder.INSTANCE.getClient();
	}

	/**
	 * 私有构造。
	 */
	private Singleton() {
		client = new HttpRequestClient();
	}

	private static class InstanceHolder {
		private static final Singleton INSTANCE = new Singleton();
	}

	private HttpRequestClient client;

	/**
	 * 获取API请求封装类的实例。
	 * 
	 * @return API请求封装类的实例。
	 */
	public HttpRequestClient getClient() {
		return client;
	}

}
