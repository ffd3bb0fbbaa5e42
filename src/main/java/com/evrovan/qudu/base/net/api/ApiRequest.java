/*
 * Sends encrypted POST requests to the configured host and turns each response into calls on a
 * typed Callback. Each request URL carries the device id as "mid". The body starts as a shared
 * JSON object of device, app, network and optional location fields, and the caller's ParamsBuilder
 * then adds its own fields. The whole JSON text is encrypted and sent as a single "req=" string
 * through Singleton. An anonymous response handler decides business errors from the "status"
 * field, picks out the "result" data and routes success, business, HTTP and parse failures to the
 * callback. Every caller shares one instance, created through a lazy holder class.
 */
package com.evrovan.qudu.base.net.api;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.qudu.app.DeviceIdentity;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.EmptyCallback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.base.net.ResponseDispatcher;
import com.evrovan.qudu.base.net.Singleton;
import com.evrovan.qudu.utils.CryptoUtil;
import com.evrovan.qudu.utils.LocationUtils;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.util.AppUtils;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ScreenUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//网络请求统一封装
class ApiRequest {

	/**
	 * Read once, when the single instance is built, and never reassigned here, so every request
	 * goes to this host.
	 */
	private String mBaseUrl = UrlConfig.getOnlineHost();

	/**
	 * The holder class is only initialised on first access, and the JVM runs class initialisation
	 * once, so every caller gets the same instance.
	 */
	static ApiRequest getInstance() { return SingletonHolder.INSTANCE; }

	private ApiRequest() {}

	public <T> void post(final Callback<T> callback, final String path, final ParamsBuilder paramsBuilder, final JsonSerializable.JsonDeserializer<T> parser) {
		postWithResultKey(null, callback, path, paramsBuilder, parser, null);
	}

	public <T> void post(Context context, final Callback<T> callback, final String path, final ParamsBuilder paramsBuilder, final JsonSerializable.JsonDeserializer<T> parser) {
		postWithResultKey(context, callback, path, paramsBuilder, parser, null);
	}

	/**
	 * With a null or empty resultKey the whole "result" object is parsed; otherwise only the
	 * object under that key is parsed, e.g. {"status":1,"result":{"book":{...}}} with resultKey
	 * "book" parses just the inner book object.
	 */
	public <T> void postWithResultKey(Context context, final Callback<T> callback, final String path, final ParamsBuilder paramsBuilder, final JsonSerializable.JsonDeserializer<T> parser, final String resultKey) {
		// A null callback becomes an EmptyCallback, so the handler and the catch blocks below can
		// call it without null checks.
		final Callback<T> callbackRef = callback == null ? new EmptyCallback<T>() : callback;
		try {
			String url = buildRequestUrl(path);
			JSONObject params = buildRequestParams();
			// The builder runs after the common fields are added, and JSONObject.put replaces
			// existing keys, so a builder can override any common field such as "mid".
			if (paramsBuilder != null) {
				paramsBuilder.fillParams(params);
			}
			Logger.debug("post -> req : " + params.toString());
			// The server receives one field, req, whose value is the encrypted text of the full
			// JSON object.
			String encodedParams = "req=" + CryptoUtil.getInstance().encrypt(params.toString());
			StringEntity entity = new StringEntity(encodedParams, "UTF-8");
			Singleton.getInstance().post(context, url, entity, "application/json", new JsonBeanResponseHandler<T>(parser) {
				// Set by isBizError and read by onBizError, so isBizError must run on a response
				// before onBizError can report a message.
				private String errorMsg;

				@Override
				public boolean isBizError(JSONObject json) {
					errorMsg = getErrorMessage(json);
					return !TextUtils.isEmpty(errorMsg);
				}

				@Override
				public JSONObject preprocessJson(JSONObject json) {
					JSONObject result = json.optJSONObject("result");
					if (!TextUtils.isEmpty(resultKey)) {
						result = result.optJSONObject(resultKey);
					}
					return result;
				}

				@Override
				public void onBizError() {
					callbackRef.onFailure(FailedInfo.bizFailure(errorMsg));
				}

				@Override
				public void onHttpFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					ResponseDispatcher.dispatchError(statusCode, throwable, callbackRef);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, T bean) {
					callbackRef.onSuccess(bean);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Exception e) {
					callbackRef.onFailure(FailedInfo.parseFailure(e));
				}

				@Override
				protected void onParsed(T result) {
					callbackRef.onComplete(result);
				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
			callbackRef.onFailure(FailedInfo.unexpectedFailure(ex));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			callbackRef.onFailure(FailedInfo.unexpectedFailure(ex));
		} catch (Exception ex) {
			ex.printStackTrace();
			callbackRef.onFailure(FailedInfo.unexpectedFailure(ex));
		}
	}

	/**
	 * Same flow as postWithResultKey, except the data is a JSON array under resultKey inside
	 * "result", and each element is parsed with parser into the list.
	 */
	public <T> void postList(Context context, final Callback<List<T>> callback, final String path, final ParamsBuilder paramsBuilder
			, final JsonSerializable.JsonDeserializer<T> parser, final String resultKey) {
		final Callback<List<T>> callbackRef = callback == null ? new EmptyCallback<List<T>>() : callback;
		try {
			String url = buildRequestUrl(path);
			JSONObject params = buildRequestParams();
			if (paramsBuilder != null) {
				paramsBuilder.fillParams(params);
			}
			String encodedParams = "req=" + CryptoUtil.getInstance().encrypt(params.toString());
			StringEntity entity = new StringEntity(encodedParams, "UTF-8");
			Singleton.getInstance().post(context, url, entity, "application/json", new JsonListResponseHandler<T>(parser) {
				private String errorMsg;

				@Override
				public boolean isBizError(JSONObject json) {
					errorMsg = getErrorMessage(json);
					return !TextUtils.isEmpty(errorMsg);
				}

				@Override
				public JSONArray extractArray(JSONObject json) {
					JSONObject result = json.optJSONObject("result");
					return result.optJSONArray(resultKey);
				}

				@Override
				public void onBizError() {
					callbackRef.onFailure(FailedInfo.bizFailure(errorMsg));
				}

				@Override
				public void onHttpFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					ResponseDispatcher.dispatchError(statusCode, throwable, callbackRef);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, List<T> beanList) {
					callbackRef.onSuccess(beanList);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Exception e) {
					callbackRef.onFailure(FailedInfo.parseFailure(e));
				}

				@Override
				protected void onParsed(List<T> result) {
					callbackRef.onComplete(result);
				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
			callbackRef.onFailure(FailedInfo.unexpectedFailure(ex));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			callbackRef.onFailure(FailedInfo.unexpectedFailure(ex));
		} catch (Exception ex) {
			ex.printStackTrace();
			callbackRef.onFailure(FailedInfo.unexpectedFailure(ex));
		}
	}

	public void setCacheEnabled(Context context, boolean cacheEnabled) {
		Singleton.getInstance().setCacheEnabled(context, cacheEnabled);
	}

	/************************************************* private **************************************************/
	private String getErrorMessage(JSONObject json) {
		// Success needs "status" present and equal to 1; anything else returns "msg". {"status":0}
		// with no msg gives the fallback text and counts as a business error, but
		// {"status":0,"msg":""} gives an empty string, which isBizError treats as no error.
		if (json.has("status") && json.optInt("status") == 1) {
			return null;
		}
		return json.optString("msg", "没有包含msg对象");
	}

	/**
	 * Gives base + "/" + path + "?mid=" + the URL-encoded device identifier. If encoding fails,
	 * mid is left empty rather than aborting the request.
	 */
	private String buildRequestUrl(String path) {
		String mobile;
		try {
			mobile = URLEncoder.encode(DeviceIdentity.getDeviceIdentifier(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			mobile = "";
		}

		//submit the param 'mid'
		Logger.debug("HttpRequestUrl", mBaseUrl + "/" + path + "?mid=" + mobile);
		return mBaseUrl + "/" + path + "?mid=" + mobile;
	}

	/**
	 * Builds the fields every request shares. "ver" and "timeMillis" are sent as strings and
	 * "req_ver" as the number 3. The time is read on each call, so it reflects when the request
	 * was built.
	 */
	private JSONObject buildRequestParams() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("mid", DeviceIdentity.getDeviceIdentifier());
		params.put("xid", DeviceIdentity.getXid());
		params.put("userinfo", buildUserInfo());
		params.put("distribution", DeviceIdentity.getChannel());
		params.put("ver", "" + AppUtils.getAppVersion(QuduApplication.getInstance()));
		params.put("os", "android");
		params.put("timeMillis", String.valueOf(System.currentTimeMillis()));
		params.put("req_ver", 3);

		LocationUtils.LocationInfo location = LocationUtils.getLocation(QuduApplication.getInstance());
		if (location != null) {
			// Longitude comes first, e.g. "116.3,39.9". The key is left out entirely when no
			// location is available.
			params.put("location", location.getLongitude() + "," + location.getLatitude());
		}

		return params;
	}

	/**
	 * Never throws. If a lookup fails partway, the fields added so far are kept and the partial
	 * object is returned.
	 */
	private JSONObject buildUserInfo() {
		JSONObject userinfo = new JSONObject();
		try {
			userinfo.put("network", getNetworkType());
			userinfo.put("imei", DeviceIdentity.getImei());
			int screenWidth = (int) ScreenUtils.getScreenWidth();
			userinfo.put("screen_width", screenWidth);
			userinfo.put("model", ScreenUtils.getDeviceModel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userinfo;
	}

	/**
	 * Maps the network name to a number: "wifi" 1, "other" 0, "2g" 3, "3g" 4, "4g" 5. Any other
	 * name keeps the starting value 1, the same as wifi.
	 */
	private int getNetworkType() {
		String type = NetworkUtil2.getNetworkTypeName(QuduApplication.getInstance());
		int network = 1;
		if (type.equals("wifi")) {
			network = 1;
		} else if (type.equals("other")) {
			network = 0;
		} else if (type.equals("2g")) {
			network = 3;
		} else if (type.equals("3g")) {
			network = 4;
		} else if (type.equals("4g")) {
			network = 5;
		}
		return network;
	}

	private static class SingletonHolder {
		private static final ApiRequest INSTANCE = new ApiRequest();
	}

	/**
	 * Per-request hook. fillParams receives the already filled common object and adds endpoint
	 * fields to it, and addAction puts the "action" number.
	 */
	abstract static class ParamsBuilder {
		abstract void fillParams(JSONObject paramObj) throws JSONException;

		final void addAction(JSONObject paramObj, int action) throws JSONException {
			paramObj.put("action", action);
		}
	}
}
