/*
 * Handles list replies: inside a TaskRunner background task it parses the body as a JSON object,
 * checks isBizError, asks the subclass's extractArray for the array inside the object and
 * deserializes each element into a List<T>. onParsed sees the list inside the task, and onResult
 * then passes it to the abstract onSuccess. A ResponseException goes to onBizError and other
 * exceptions go to onFailure, and no preprocessJson step exists here.
 */
package com.evrovan.qudu.base.net.api;

import java.util.ArrayList;
import java.util.List;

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
abstract class JsonListResponseHandler<T> extends TextResponseHandler {

	private JsonSerializable.JsonDeserializer<T> parser;

	/**
	 * 构造JSON响应处理器。
	 */
	public JsonListResponseHandler(JsonSerializable.JsonDeserializer<T> parser) {
		// Decoding defaults to UTF-8.
		this("utf-8", parser);
	}

	/**
	 * 构造JSON响应处理器。
	 * 
	 * @param charSet
	 *            编码
	 */
	public JsonListResponseHandler(String charSet, JsonSerializable.JsonDeserializer<T> parser) {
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

	public boolean isBizError(JSONObject o) {
		return false;
	}

	public void onBizError() {
	}

	public abstract JSONArray extractArray(JSONObject o);

	@Override
	public final void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
		TaskRunner.execute(new TaskRunner.BackgroundTask<List<T>>() {

			@Override
			public List<T> doInBackground() {
				try {
					Object o = ResponseUtils.parseJson(response, true, getCharset());
					if (o == null) {
						throw new JsonException("Http response return null");
					} else if (o instanceof JSONObject) {
						JSONObject j = (JSONObject) o;
						// The business check runs before extractArray, so a rejected reply is
						// never turned into a list.
						if (isBizError(j)) {
							throw new ResponseException();
						}
						JSONArray array = extractArray(j);
						int len = array.length();
						// The list is sized to the array length, so an empty array yields an empty
						// list rather than null.
						List<T> ret = new ArrayList<T>(len);

						for (int i = 0; i < len; i++) {
							// Unlike the single-object handler, parser is called for every
							// element. optJSONObject gives null for an element that is not an
							// object, and that null is passed on: [obj, 5, obj] makes three calls,
							// the second with null.
							ret.add(parser.fromJson(array.optJSONObject(i)));
						}
						onParsed(ret);
						return ret;
					} else if (o instanceof JSONArray) {
						throw new JsonException("Http response is a json array and JsonBeanHttpResponseHandler not support");
					} else if (o instanceof String) {
						throw new JsonException("Http response is not a valid string");
					} else {
						throw new JsonException("Unexpected response type");
					}
				} catch (JSONException e) {
					// Wrapped so that the failure reaches onFailure through onException.
					throw new JsonException(e);
				}
			}

			@Override
			public void onResult(List<T> result) {
				onSuccess(statusCode, headers, result);
			}

			@Override
			public void onException(Exception e) {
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
	public abstract void onSuccess(int statusCode, Header[] headers, List<T> result);

	/**
	 * parse之后的回调
	 * 
	 * @param result
	 */
	protected abstract void onParsed(List<T> result);
}
