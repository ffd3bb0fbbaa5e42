/*
 * Maps between numeric type codes and SchemeIntent subclasses. create goes through
 * SchemeType.fromCode, so codes 0 and 4 give MainChannelScheme, 2 and 5 give WebUrlScheme, and
 * unknown codes also give MainChannelScheme. getTypeCode produces the code that
 * QuduScheme.gotoActivity writes into its intent.
 */
package com.evrovan.qudu.base.scheme;

import android.app.Activity;

public class SchemeFactory {

	/**
	 * 功能描述: 根据类型码获取导航协议
	 *
	 * @param type 类型码
	 * @return SchemeIntent
	 */
	public static SchemeIntent create(int type) {
		SchemeIntent schemeIntent = null;
		SchemeType schemeType = SchemeType.fromCode(type);
		switch (schemeType) {
			case ToMainWithoutChannel:
				//跳转至主页
				schemeIntent = new MainScheme();
				break;
			case ToReadDetail:
				//1 跳转至阅读详情页 参数为新闻的NewsEntity的jsonString
				schemeIntent = new ReadDetailScheme();
				break;

			case ToMainWithChannel:
				//0、4 跳转至主页 参数为渠道id
				schemeIntent = new MainChannelScheme();
				break;

			case ToCommonWebView:
				//2、5 跳转至普通webview 参数为要打开的url
				schemeIntent = new WebUrlScheme();
				break;
			case ToImageListPreview:
				//6 跳转图片长图预览
				schemeIntent = new PreviewScheme();
				break;
			default:
				// 3、7 have no screen of their own: go to the main page, as a scheme that fails does
				schemeIntent = new MainScheme();
				break;
		}
		return schemeIntent;
	}

	/**
	 * 功能描述: 默认的scheme是前往首页 但是不设channel
	 *
	 * @return SchemeIntent
	 */
	public static SchemeIntent createDefault(Activity that) {
		return new MainScheme();
	}

	/**
	 * 功能描述: 根据协议获取类型码
	 *
	 * @param schemeIntent 协议
	 * @return 类型码
	 */
	public static int getTypeCode(SchemeIntent schemeIntent) {
		if (schemeIntent instanceof MainScheme) {
			return 0;
		} else if (schemeIntent instanceof ReadDetailScheme) {
			return 1;
		} else if (schemeIntent instanceof WebUrlScheme) {
			return 2;
		} else if (schemeIntent instanceof MainChannelScheme) {
			return 4;
		} else if (schemeIntent instanceof WebUrlScheme) {
			return 5;
		} else if (schemeIntent instanceof PreviewScheme) {
			return 6;
		}
		return 0;
	}
}
