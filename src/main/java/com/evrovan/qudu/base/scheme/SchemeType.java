/*
 * Lists the navigation type codes 0 to 7. fromCode turns a received code into a constant for
 * SchemeFactory. Codes 0 and 4 and any unknown code give ToMainWithChannel, and 5 gives
 * ToCommonWebView, so ToMainWithoutChannel and ToCommonWebViewX never come out of it.
 */
package com.evrovan.qudu.base.scheme;

public enum SchemeType {
	ToMainWithoutChannel(0), ToReadDetail(1), ToCommonWebView(2), ToGzhDetail(3), ToMainWithChannel(4), ToCommonWebViewX(5)
	, ToImageListPreview(6), ToReadChannel(7);

	private final int mValue;

	SchemeType(int value) {
		this.mValue = value;
	}

	public static SchemeType fromCode(int code) {
		switch (code) {
			case 0:
				return ToMainWithChannel;
			case 1:
				return ToReadDetail;
			case 2:
				return ToCommonWebView;
			case 3:
				return ToGzhDetail;
			case 4:
				return ToMainWithChannel;
			case 5:
				return ToCommonWebView;
			case 6:
				return ToImageListPreview;
			case 7:
				return ToReadChannel;
		}
		return ToMainWithChannel;
	}
}
