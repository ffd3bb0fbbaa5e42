/*
 * Describes why an asynchronous request failed. Each static factory builds an instance of one
 * FailureKind and fills only the field that kind uses, leaving the others at zero, empty text or
 * null. Only the HTTP status code has a getter, and toString prints every field.
 */
package com.evrovan.qudu.base.net;

/**
 * 异步请求失败信息描述。
 */
public class FailedInfo {

	/**
	 * 失败类型。
	 */
	public enum FailureKind {

		/**
		 * 网络层异常。
		 */
		NETWORK,

		/**
		 * HTTP相应的错误代码异常。
		 */
		HTTP,

		/**
		 * 解析异常。
		 */
		PARSE,

		/**
		 * 业务规则异常。
		 */
		BIZSTATUS,

		/**
		 * 非预期异常。
		 */
		UNEXPECTED
	}

	private final FailureKind kind;
	private final int httpStatusCode;
	private final String bizErrorMsg;
	private Throwable throwable;

	/**
	 * Http状态码。
	 * 
	 * @return Http状态码。
	 */
	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	/**
	 * Private, so instances come only from the factories below.
	 */
	private FailedInfo(FailureKind kind, int httpStatusCode, String bizErrorMsg, Throwable throwable) {
		super();
		this.kind = kind;
		this.httpStatusCode = httpStatusCode;
		this.bizErrorMsg = bizErrorMsg;
		this.throwable = throwable;
	}

	/**
	 * 构造网络层异常信息实例。
	 * 
	 * @param throwable网络层抛出的异常。
	 * @return 网络层异常信息实例。
	 */
	public static FailedInfo networkFailure(Throwable throwable) {
		// Status code 0 means that no HTTP response code applies.
		return new FailedInfo(FailureKind.NETWORK, 0, "", throwable);
	}

	/**
	 * 构造解析异常信息实例。
	 * 
	 * @param throwable解析抛出的异常。
	 * @return 解析异常信息实例。
	 */
	public static FailedInfo parseFailure(Throwable throwable) {
		return new FailedInfo(FailureKind.PARSE, 0, "", throwable);
	}

	/**
	 * 构造Http相应错误码的异常信息实例。
	 * 
	 * @param statusCode状态码。
	 * @return Http错误码异常信息实例。
	 */
	public static FailedInfo httpFailure(int statusCode) {
		// No throwable is kept because the status code alone describes the failure:
		// httpFailure(404) yields kind HTTP with code 404.
		return new FailedInfo(FailureKind.HTTP, statusCode, "", null);
	}

	/**
	 * 构造业务规则类异常信息实例。
	 * 
	 * @param bizErrorMsg异常说明。
	 * @return 业务规则异常信息实例。
	 */
	public static FailedInfo bizFailure(String bizErrorMsg) {
		// The message is stored as passed, with status code 0 and no throwable.
		return new FailedInfo(FailureKind.BIZSTATUS, 0, bizErrorMsg, null);
	}
	
	/**
	 * 构造非预期异常信息实例。
	 * 
	 * @param throwable异常。
	 * @return 非预期异常信息实例。
	 */
	public static FailedInfo unexpectedFailure(Throwable throwable) {
		return new FailedInfo(FailureKind.UNEXPECTED, 0, "", throwable);
	}

	@Override
	public String toString() {
		return "FailedInfo [kind=" + kind + ", httpStatusCode=" + httpStatusCode + ", bizErrorMsg=" + bizErrorMsg
				+ ", throwable=" + throwable + "]";
	}

}
