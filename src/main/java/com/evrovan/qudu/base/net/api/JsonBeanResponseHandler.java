/*
 * Parses an HTTP body as one JSON object inside a TaskRunner background task and converts it to T
 * with an optional deserializer. The task checks isBizError, applies preprocessJson, deserializes
 * and calls onParsed, and onResult then hands the value to the abstract onSuccess. A
 * ResponseException goes to onBizError and any other exception goes to onFailure. The text
 * callbacks are left empty, so all handling starts in the byte-array onSuccess.
 */
package com.evrovan.qudu.base.net.api;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.async.http.ResponseUtils;
import com.taltevel.common.async.http.handler.TextResponseHandler;
import com.taltevel.common.json.JsonException;
import com.taltevel.common.json.JsonSerializable;

/**
 * 自动进行JSON格式解析的响应处理器。
 * 
 * @param <T>
 *            对应结果类型。
 */
abstract class JsonBeanResponseHandler<T> extends TextResponseHandler {

	private JsonSerializable.JsonDeserializer<T> parser;

	/**
	 * 构造JSON响应处理器。
	 */
	public JsonBeanResponseHandler(JsonSerializable.JsonDeserializer<T> parser) {
		// Decoding defaults to UTF-8.
		this("utf-8", parser);
	}

	/**
	 * 构造JSON响应处理器。
	 * 
	 * @param charSet
	 *            编码
	 */
	public JsonBeanResponseHandler(String charSet, JsonSerializable.JsonDeserializer<T> parser) {
		super(charSet);
		this.parser = parser;
	}

	@Override
	public void onTextFailure(int statusCode, Header[] headers, String message, Throwable error) {
	}

	@Override
	public final void onTextSuccess(int statusCode, Header[] headers, String content) {
	}

	public void onFailure(int statusCode, Header[] headers, Exception exception) {
		exception.printStackTrace();
	}

	public JSONObject preprocessJson(JSONObject j) {
		return j;
	}
	
	public boolean isBizError(JSONObject o) {
		return false;
	}

	public void onBizError() {
	}
	
	@Override
	public final void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
		TaskRunner.execute(new TaskRunner.BackgroundTask<T>() {

			@Override
			public T doInBackground() {
				try {
					// A null result, a top-level array or a plain string is each rejected below
					// with JsonException.
					Object o = ResponseUtils.parseJson(response, true, getCharset());
					if (o == null) {
						throw new JsonException("Http response return null");
					} else if (o instanceof JSONObject) {
						JSONObject j = (JSONObject) o;
						if (isBizError(j)) {
							// Thrown before preprocessJson and parsing, so a business error never
							// reaches onParsed or onSuccess.
							throw new ResponseException();
						}
						j = preprocessJson(j);
						T result = null;
						// With a null parser the result is null, yet onParsed and onSuccess still
						// run, which suits Void replies.
						if (parser != null) {
							result = parser.fromJson(j);
						}
						onParsed(result);
						return result;
					} else if (o instanceof JSONArray) {
						throw new JsonException("Http response is a json array and JsonBeanHttpResponseHandler not support");
					} else if (o instanceof String) {
						throw new JsonException("Http response is not a valid string");
					} else {
						throw new JsonException("Unexpected response type");
					}
				} catch (JSONException e) {
					// Wrapped so that onException receives it and routes it to onFailure.
					throw new JsonException(e);
				}
			}

			@Override
			public void onResult(T result) {
				onSuccess(statusCode, headers, result);
			}

			@Override
			public void onException(Exception e) {
				// Only a ResponseException counts as a business error, and onBizError receives
				// neither the status code nor the exception.
				if (e instanceof ResponseException) {
					onBizError();
				} else {
					onFailure(statusCode, headers, e);
				}
			}

		});
	}

	/**
	 * 处理成功回调。
	 * 
	 * @param headers
	 *            请求头
	 * @param result
	 *            请求结果
	 */
	public abstract void onSuccess(int statusCode, Header[] headers, T result);

	/**
	 * parse之后的回调
	 * 
	 * @param result
	 */
	protected abstract void onParsed(T result);
}
