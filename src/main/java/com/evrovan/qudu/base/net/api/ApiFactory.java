/*
 * Hands out one shared ApiServiceImpl, created lazily through a holder class on first use.
 */
package com.evrovan.qudu.base.net.api;

/**
 * API接口的工厂类。
 */
public class ApiFactory {

	/**
	 * 获取API接口的实例。
	 * 
	 * @return API接口的实例。
	 */
	public static ApiService getService() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		private static final ApiService INSTANCE = new ApiServiceImpl();
	}
}
