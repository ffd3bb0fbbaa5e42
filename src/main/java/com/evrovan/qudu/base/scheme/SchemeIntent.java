/*
 * Base for one navigation target. A subclass fills its state from one source: URI query
 * parameters, bundle extras, or the string its own toPayload produced. open then starts the
 * matching screen and returns false when the state is not enough, so the router can fall back.
 */
package com.evrovan.qudu.base.scheme;

import android.net.Uri;
import android.os.Bundle;

import com.evrovan.qudu.app.BaseActivity;

/**
 * 功能描述: 协议的封装
 */

public abstract class SchemeIntent {

	/**
	 * 功能描述: 将SchemeIntent转换为结果集String
	 *
	 * @return
	 */
	protected abstract String toPayload();

	/**
	 * 功能描述: 解析Uri
	 *
	 * @param uri uri
	 */
	public abstract void parseUri(Uri uri);

	/**
	 * 功能描述: 解析Bundle
	 *
	 * @param bundle bundle
	 */
	public abstract void parseBundle(Bundle bundle);

	/**
	 * 功能描述: 解析json
	 *
	 * @param json json
	 */
	public abstract void parseString(String json);

	/**
	 * 功能描述: 执行跳转
	 *
	 * @param activity BaseActivity
	 * @param code     跳转的code
	 * @return boolean
	 */
	public abstract boolean open(BaseActivity activity, int code);

	/**
	 * -1 means no result is expected. QuduScheme then starts the target without a request code and
	 * finishes right after opening it.
	 */
	public int getRequestCode() {
		return -1;
	}
}
