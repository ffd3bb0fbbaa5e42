/*
 * Serializable holder for the details of one available app version, passed between the update
 * dialogs, UpdateManager and notification intents. Most members are plain accessors. The package
 * file name and cache path are derived from versionName with a fixed prefix. getVersionName and
 * getUpdateTime return an empty string in place of null. setFileSize parses a string size and
 * stores -1 when the string is null. toString lists every field for logging.
 */
package com.evrovan.qudu.update;

import com.evrovan.qudu.utils.CacheDirUtils;

import java.io.Serializable;

public class VersionBean implements Serializable{

	
	private String apkBaseName = "";

	private String versionName = "";

	private String versionDesp = "";

	private String updateUrl = "";
	
	private String updateTime = "";
	
	private boolean forceUpdate;

	private boolean downloadInBackground;

	private String excludedChannelId;

	private int versionCode;

	private int fileSize;

	/**
	 * Defaults to true, so auto-upgrade is on unless setAutoUpgrade(false) is called.
	 */
	private boolean autoUpgrade = true;

	private boolean timeDelayUpgrade;

	/**
	 * Only written by setControl and printed by toString within this class.
	 */
	private int control;


	public String getApkFileMd5() {
		return apkFileMd5;
	}

	public void setApkFileMd5(String apkFileMd5) {
		this.apkFileMd5 = apkFileMd5;
	}

	/**
	 * Declared after its accessors; field order has no effect on how Java initialises or accesses
	 * it.
	 */
	private String apkFileMd5 = "";

	public boolean isTimeDelayUpgrade() {
		return timeDelayUpgrade;
	}

	public void setTimeDelayUpgrade(boolean timeDelayUpgrade) {
		this.timeDelayUpgrade = timeDelayUpgrade;
	}

	public boolean isAutoUpgrade() {
		return autoUpgrade;
	}

	public void setAutoUpgrade(boolean autoUpgrade) {
		this.autoUpgrade = autoUpgrade;
	}


	/**
	 * Rebuilds and stores the base name on every call from the current versionName. For version
	 * 2.3.1 it is the fixed prefix followed by 2.3.1.
	 */
	public String buildApkBaseName(){
		apkBaseName = "WechatHeadline_"+this.getVersionName();
		return apkBaseName;
	}
	
	public String getApkFilePath(){
		// Concatenates the cache directory path, the base name and ".apk" with no separator added,
		// so the directory string's own ending decides the layout. InstallDialog looks for the
		// file at this path.
		return CacheDirUtils.getCacheDirPath() + buildApkBaseName() + ".apk";
	}

	public String getApkFileName() {
		return buildApkBaseName() + ".apk";
	}

	/**
	 * A null string stores -1. Any other string goes through Integer.parseInt, so text that is not
	 * a number throws NumberFormatException and leaves the field unchanged.
	 */
	public void setFileSize(String fileSize) {
		if (fileSize == null) {
			this.fileSize = -1;
			return;
		}
		this.fileSize = Integer.parseInt(fileSize);
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean isForceUpdate) {
		this.forceUpdate = isForceUpdate;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionName() {
		// Returns an empty string in place of null, so callers can pass the result straight to
		// setText or string concatenation.
		return versionName == null ? "" : versionName;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateTime() {
		return updateTime == null ? "" : updateTime;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionDesp() {
		return versionDesp;
	}

	public void setVersionDesp(String versionDesp) {
		this.versionDesp = versionDesp;
	}

	public boolean isDownloadInBackground() {
		return downloadInBackground;
	}

	public void setDownloadInBackground(boolean isDownloadInBackground) {
		this.downloadInBackground = isDownloadInBackground;
	}

	public String getExcludedChannelId() {
		return excludedChannelId;
	}

	public void setExcludedChannelId(String excludedChannelId) {
		this.excludedChannelId = excludedChannelId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("versionName = ").append(versionName).append("\n");
		sb.append("versionDesp = ").append(versionDesp).append("\n");
		sb.append("updateUrl = ").append(updateUrl).append("\n");
		sb.append("isNeedForceUpdate = ").append(forceUpdate).append("\n");
		sb.append("isNeedDownloadInBackground = ")
				.append(downloadInBackground).append("\n");
		sb.append("notAllowDownloadInBackgroundChannelId = ")
				.append(excludedChannelId).append("\n");
		sb.append("updateTime = ").append(updateTime).append("\n");
		sb.append("apk_file_md5 = ").append(apkFileMd5).append("\n");
		sb.append("is_auto_upgrade = ").append(autoUpgrade).append("\n");
		sb.append("is_time_delay_upgrade = ").append(timeDelayUpgrade).append("\n");
		sb.append("control = ").append(control).append("\n");
		sb.append("fileSize = ").append(fileSize);
		return sb.toString();
	}

}
