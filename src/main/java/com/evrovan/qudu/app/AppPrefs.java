/*
 * Typed accessors with defaults over one application-wide SharedPreferences file, reached through
 * a lazily built singleton. Each getter supplies the value returned when a key was never written,
 * so those defaults decide first-run behaviour; for example, push messages and Wi-Fi auto-upgrade
 * start enabled. Keys declared public are also read and written as raw keys through the inherited
 * getString, putString and putBoolean by DeviceIdentity and SplashActivity, so a key string must
 * stay stable or its stored value is lost. Two flags are stored per item by adding an underscore
 * and an id to the base key.
 */
package com.evrovan.qudu.app;

import android.content.Context;

/*
	Preference manager.
 */
public class AppPrefs extends PrefsBase {

	private AppPrefs(Context context) {
		// The string is the SharedPreferences file name; renaming it leaves old values in the
		// previous file, and every getter falls back to its default.
		super(context, "weixinheadline");
	}

	private static class InstanceHolder {
		/**
		 * Built on the first getInstance() call, because the holder class initializes lazily; JVM
		 * class initialization makes that creation happen once across threads.
		 * QuduApplication.getInstance() must already be non-null at that point, which holds only
		 * after the application has initialized in the main process.
		 */
		private static final AppPrefs INSTANCE = new AppPrefs(QuduApplication.getInstance());
	}

	public static AppPrefs getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Private keys are reached only through the accessors below; public ones are also used as raw
	 * keys elsewhere, e.g. MID, UID, XID and SOURCE_CHANNEL by DeviceIdentity.
	 */
	private static final String DEBUG_SERVER_WEIXIN = "debug_server_weixin";
	private static final String DEBUG_SERVER_WAP = "debug_server_wap";
	public static final String DEBUG_LOAD_PROXY_CACHE = "debug_load_proxy_cache";
	public static final String DEBUG_WEBVIEW_DEBUGGABLE = "debug_webview_debuggable";
	public static final String DEBUG_LOAD_IMG_USE_JSBASE64 = "debug_load_img_use_jsbase64";
	public static final String XID = "xid";
	public static final String UID = "uid";
	public static final String MID = "mid";
	public static final String SOURCE_CHANNEL = "source_channel";
	public static final String READ_DETAIL_SWIPEBACK_GUIDE_SHOWN = "read_detail_swipeback_guide_shown";
	private static final String SHARE_FIRST_USE_SKILL = "share_first_use_skill";
	private static final String SHARE_SKILL_PLATFORM = "share_skill_platform";
	public static final String FLAG_LOAD_COLLECT_DATA_FROM_NETSERVER = "flag_load_collect_data_from_netserver";
	public static final String FLAG_IS_ALLOW_PUSH_MSG = "flag_is_allow_push_msg";
	public static final String FLAG_IS_ALLOW_WIFI_AUTO_UPGRADE = "flag_is_allow_wifi_auto_upgrade";
	public static final String OFFLINE_CACHE_POINTER = "offline_cache_pointer"; //离线缓存位置指针
	public static final String SETTING_ARTICLE_CONTENT_FONT_SIZE = "setting_article_content_font_size"; //阅读设置－字号设置
	public static final String VERSION_UPDATE_FIRST_START_APP_TIME = "version_update_first_start_app_time";
	private static final String VERSION_UPDATE_DOWNLOAD_STATUS = "version_update_download_status";
	private static final String VERSION_UPDATE_CANCEL_TIMES = "version_update_cancel_times";
	private static final String VERSION_UPDATE_LAST_CANCEL_TIME = "version_update_last_cancel_time";
	private static final String SPLASH_AD_IMG_DOWNLOAD_STATUS = "splash_ad_img_download_status";
	public static final String FLAG_NEED_SHOW_INTRODUCE_PAGE = "flag_need_show_introduce_page";

	private static final String WEIXIN_USER_INFO = "weixin_user_info";
	private static final String IS_WEIXIN_LOGIN = "is_weixin_login";

	public int getDebugServerWeixin() {
		// Returns 1 until a value is stored, while the WAP setting below defaults to 0.
		return getInt(DEBUG_SERVER_WEIXIN, 1);
	}

	public void setDebugServerWeixin(int value) {
		putInt(DEBUG_SERVER_WEIXIN, value);
	}

	public int getDebugServerWap() {
		return getInt(DEBUG_SERVER_WAP, 0);
	}

	public void setDebugServerWap(int value) {
		putInt(DEBUG_SERVER_WAP, value);
	}

	public boolean isDebugLoadProxyCache() {
		// Defaults to true, unlike the other debug switches, which default to false.
		return getBoolean(DEBUG_LOAD_PROXY_CACHE, true);
	}

	public void setDebugLoadProxyCache(boolean isDebugLoadProxyCache) {
		putBoolean(DEBUG_LOAD_PROXY_CACHE, isDebugLoadProxyCache);
	}

	public boolean isDebugLoadImgUseJsBase64() {
		return getBoolean(DEBUG_LOAD_IMG_USE_JSBASE64, false);
	}

	public boolean isDebugWebviewDebuggable() {
		return getBoolean(DEBUG_WEBVIEW_DEBUGGABLE, false);
	}

	public void setDebugWebviewDebuggable(boolean isDebuggableWebview) {
		putBoolean(DEBUG_WEBVIEW_DEBUGGABLE, isDebuggableWebview);
	}

	public void setDebugLoadImgUseJsBase64(boolean isDebugLoadImgUseJsBase64) {
		putBoolean(DEBUG_LOAD_IMG_USE_JSBASE64, isDebugLoadImgUseJsBase64);
	}

	public boolean isReadDetailSwipebackGuideShown() {
		return getBoolean(READ_DETAIL_SWIPEBACK_GUIDE_SHOWN, false);
	}

	public void setReadDetailSwipebackGuideShown(boolean isShown) {
		putBoolean(READ_DETAIL_SWIPEBACK_GUIDE_SHOWN, isShown);
	}

	public void setWeixinUserInfo(String value) {
		putString(WEIXIN_USER_INFO, value);
	}

	public String getWeixinUserInfo() {
		return getString(WEIXIN_USER_INFO, "");
	}

	public boolean isWeixinLogin() {
		return getBoolean(IS_WEIXIN_LOGIN, false);
	}

	public void setWeixinLogin(boolean isLogin) {
		putBoolean(IS_WEIXIN_LOGIN, isLogin);
	}

	public boolean isShareFirstUseSkill() {
		return getBoolean(SHARE_FIRST_USE_SKILL, true);
	}

	public void setShareFirstUseSkill(boolean isShared) {
		putBoolean(SHARE_FIRST_USE_SKILL, isShared);
	}

	public String getShareSkillPlatform() {
		return getString(SHARE_SKILL_PLATFORM, "");
	}

	public void setShareSkillPlatform(String platform) {
		putString(SHARE_SKILL_PLATFORM, platform);
	}

	public boolean isLoadCollectDataFromNetserver() {
		return getBoolean(FLAG_LOAD_COLLECT_DATA_FROM_NETSERVER, false);
	}

	public void setLoadCollectDataFromNetserver(boolean from) {
		putBoolean(FLAG_LOAD_COLLECT_DATA_FROM_NETSERVER, from);
	}

	public boolean isAllowPushMsg() {
		// Push messages and Wi-Fi auto-upgrade (next getter) are both on until false is stored.
		return getBoolean(FLAG_IS_ALLOW_PUSH_MSG, true);
	}

	public void setAllowPushMsg(boolean isAllow) {
		putBoolean(FLAG_IS_ALLOW_PUSH_MSG, isAllow);
	}

	public boolean isAllowWifiAutoUpgrade() {
		return getBoolean(FLAG_IS_ALLOW_WIFI_AUTO_UPGRADE, true);
	}

	public void setAllowWifiAutoUpgrade(boolean isAllow) {
		putBoolean(FLAG_IS_ALLOW_WIFI_AUTO_UPGRADE, isAllow);
	}

	public void setOfflineCachePointer(int offset) {
		putInt(OFFLINE_CACHE_POINTER, offset);
	}

	public int getOfflineCachePointer() {
		return getInt(OFFLINE_CACHE_POINTER, 0);
	}

	public void setArticleContentFontSize(int size) {
		putInt(SETTING_ARTICLE_CONTENT_FONT_SIZE, size);
	}

	public int getArticleContentFontSize() {
		// Falls back to 2 when no size was ever stored.
		return getInt(SETTING_ARTICLE_CONTENT_FONT_SIZE, 2);
	}

	public long getVersionUpdateFirstStartAppTime() {
		// Returns 0 when no time was ever stored.
		return getLong(VERSION_UPDATE_FIRST_START_APP_TIME, 0);
	}

	public void setVersionUpdateFirstStartAppTime(long time) {
		putLong(VERSION_UPDATE_FIRST_START_APP_TIME, time);
	}

	public boolean isVersionUpdateDownloadStatus(String versionName) {
		// The key is the base key plus "_" plus versionName, so each version has its own flag and
		// a version never seen reads false.
		return getBoolean(VERSION_UPDATE_DOWNLOAD_STATUS + "_" + versionName, false);
	}

	public void setVersionUpdateDownloadStatus(String versionName, boolean isDownloaded) {
		putBoolean(VERSION_UPDATE_DOWNLOAD_STATUS + "_" + versionName, isDownloaded);
	}

	public int getVersionUpdateCancelTimes() {
		return getInt(VERSION_UPDATE_CANCEL_TIMES, 0);
	}

	public void setVersionUpdateCancelTimes(int times) {
		putInt(VERSION_UPDATE_CANCEL_TIMES, times);
	}

	/**
	 * The caller passes the default that is returned when no cancel time was stored; the value is
	 * kept as a String, not a number.
	 */
	public String getVersionUpdateLastCancelTime(String time) {
		return getString(VERSION_UPDATE_LAST_CANCEL_TIME, time);
	}

	public void setVersionUpdateLastCancelTime(String time) {
		putString(VERSION_UPDATE_LAST_CANCEL_TIME, time);
	}

	//ad start page related
	public boolean isSplashAdImgDownloadStatus(String msgId) {
		// Keyed like the version flag, with the id added after "_"; SplashActivity passes the MD5
		// of the ad image URL, so a changed URL starts as not downloaded.
		return getBoolean(SPLASH_AD_IMG_DOWNLOAD_STATUS + "_" + msgId, false);
	}

	public void setSplashAdImgDownloadStatus(String msgId, boolean isDownloaded) {
		putBoolean(SPLASH_AD_IMG_DOWNLOAD_STATUS + "_" + msgId, isDownloaded);
	}

}
