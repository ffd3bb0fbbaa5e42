/*
 * Caches display metrics in static fields and offers dp, sp and px conversions. A static
 * initializer sorts Build.MODEL into per-device flags once, when the class loads. initMetrics must
 * run before any conversion or getScreenWidth: until then density and scaledDensity are 0 and the
 * conversions give meaningless results.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸与机型相关工具类
 */
public class ScreenUtils {

	/**
	 * The dp sizes are worked out from raw pixels before the orientation swap, so they keep the
	 * orientation seen at init, unlike the pixel fields.
	 */
	private static float screenWidthDp,screenHeightDp;
	private static float screenWidth,screenHeight;
	// 密度因子，1.0为baseline，取决于当前屏幕的dpi
	private static float density = 0;

	// scaledDensity表示字体放大的因子
	private static float scaledDensity = 0;

	public static float getScreenWidth(){
		return screenWidth;
	}

	public static void initMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// Example: a 480 dpi screen divided by the default 160 gives density 3.0.
		density = dm.densityDpi / (float) (DisplayMetrics.DENSITY_DEFAULT);
		scaledDensity = dm.scaledDensity;

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		screenWidthDp= px2dp(screenWidth);
		screenHeightDp= px2dp(screenHeight);

		// After this, screenWidth is always the shorter side. A 1920x1080 landscape screen stores
		// width 1080 and height 1920.
		if(screenWidth > screenHeight) {
			float temp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = temp;
		}

	}

	public static float getDensity() {
		return density;
	}

	/**
	 * 专业像素转像素
	 * 
	 */
	public static int dp2px(float value) {
		// Adding 0.5 before truncating rounds positive values to the nearest integer: 11 dp at
		// density 1.5 is 16.5, plus 0.5 makes 17.
		return (int) (value * density + 0.5f);
	}
	

	/**
	 * 像素转专业像素
	 * 
	 */
	public static int px2dp(float value) {
		return (int) (value / density + 0.5f);
	}

	/**
	 * 
	 * 字专业像素转字像素
	 * 
	 */
	public static int sp2px(int value) {
		return (int) (value * scaledDensity + 0.5f);
	}

	/**
	 * 像素转字专业像素
	 * 
	 */
	public static int px2sp(int value) {
		return (int) (value / scaledDensity + 0.5f);
	}

	/**
	 * In the chain below the first match wins, so at most one flag is set. The one exception is
	 * isS5830i, which is set together with isS5830.
	 */
	private static boolean isWildfire = false;
	private static boolean isChacha = false;
	private static boolean isReservedModel = false;
	private static boolean isM9 = false;
	private static boolean isZteN882e = false;
	private static boolean isGtI9000 = false;
	private static boolean isXt800 = false;
	private static boolean isS5360 = false;
	private static boolean isS5830 = false;
	private static boolean isM040 = false;
	private static boolean isW9913 = false;
	private static boolean isU2 = false;
	private static boolean isW719 = false;
	private static boolean isW619 = false;
	private static boolean isU8500 = false;
	private static boolean isVivo = false;
	private static boolean isE15i = false;
	private static boolean isU20i = false;
	private static boolean isHtcHero = false;
	private static boolean isZteU880 = false;
	private static boolean isZteV889d = false;

	private static boolean isS5830i = false;
	private static boolean isC8500 = false;

	private static boolean isOtherModel = false;

	static {

		// The model is trimmed and lower-cased so matching ignores case. Some branches need an
		// exact equals while others accept any substring.
		String deviceModelLowerCase = Build.MODEL.trim().toLowerCase();

		if (deviceModelLowerCase.contains("wildfire")) {
			isWildfire = true;
		} else if (deviceModelLowerCase.contains("chacha")) {
			isChacha = true;
		} else if (deviceModelLowerCase.contains("e15i")) {
			isE15i = true;
		} else if (deviceModelLowerCase.contains("u20i")) {
			isU20i = true;
		} else if (deviceModelLowerCase.equals("m9")) {
			isM9 = true;
		} else if (deviceModelLowerCase.equals("htc hero")) {
			isHtcHero = true;
		} else if (deviceModelLowerCase.equals("zte-u v880")) {
			isZteU880 = true;
		} else if (deviceModelLowerCase.contains("zte n882e")) {
			isZteN882e = true;
		} else if (deviceModelLowerCase.contains("gt-i9000")) {
			isGtI9000 = true;
		} else if (deviceModelLowerCase.contains("xt800")) {
			isXt800 = true;
		} else if (deviceModelLowerCase.contains("s5360")) {
			isS5360 = true;
		} else if (deviceModelLowerCase.contains("s5830")) {
			isS5830 = true;
			if (deviceModelLowerCase.contains("s5830i")) {
				isS5830i = true;
			}
		} else if (deviceModelLowerCase.contains("m040")) {
			isM040 = true;
		} else if (deviceModelLowerCase.contains("w9913")) {
			isW9913 = true;
		} else if (deviceModelLowerCase.equals("u2")) {
			isU2 = true;
		} else if (deviceModelLowerCase.contains("w719")) {
			isW719 = true;
		} else if (deviceModelLowerCase.equalsIgnoreCase("zte v889d")) {
			isZteV889d = true;
		} else if (deviceModelLowerCase.contains("w619")) {
			isW619 = true;
		} else if (deviceModelLowerCase.contains("c8500")) {
			isC8500 = true;
		} else if (deviceModelLowerCase.contains("u8500")) {
			isU8500 = true;
		} else if (deviceModelLowerCase.contains("vivo")) {
			isVivo = true;
		}

	}
	
	public static String getDeviceModel() {
		// The character class removes spaces, '|', '/', '_' and '&', then pads one space on each
		// side. Example: "GT I9000" becomes " GTI9000 ".
		return " " + Build.MODEL.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " ";
	}


}
