/*
 * Checks a remote endpoint for a newer app version, decides how to offer it, and downloads and
 * verifies the APK before it is installed. A background check (scheduleBackgroundCheck, then a
 * location lookup, then a worker thread) or a manual check (checkUpdate, checkUpdateForActivity)
 * calls requestVersionInfo, which parses the XML reply into a VersionBean. isNewerThanCurrent
 * compares it with the installed version and saves the APK name and MD5 to preferences, and
 * handleUpdateResult then picks a forced dialog, a silent background download or a normal or
 * install dialog. The static fields versionBean, downloadTask, downloadLooper, broadcastAction and
 * isBackgroundDownloading are written from worker and download threads. NetworkChangeReceiver
 * reads them to restart or cancel a running download when connectivity changes.
 */
package com.evrovan.qudu.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.app.FeatureFlags;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.net.Singleton;
import com.evrovan.qudu.utils.AppUtils;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.qudu.utils.LocationUtils;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.async.http.TaskReference;
import com.taltevel.common.net.http.handler.FileResponseHandler;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;
import com.taltevel.common.util.UrlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages version update checking, downloading, and installation.
 */
public class UpdateManager {

    // region: Inner Classes

    /**
     * Thread helper that runs a Runnable on a background thread.
     */
    public static class ThreadRunner {
        /**
         * Every call starts a new, unpooled thread and returns no handle, so callers cannot join
         * or cancel the task.
         */
        public static void execute(Runnable task) {
            new Thread(task).start();
        }
    }

    /**
     * Holds the result codes for update checks.
     */
    public static class UpdateResult {
        /**
         * Passed to CheckCallback.onResult when the fetched versionCode is strictly greater than
         * the installed one.
         */
        public static int resultUpdate = 1;
        /**
         * Passed when a version was parsed but is not newer than the installed one.
         */
        public static int resultLatest = 2;
        /**
         * Passed when the request or the XML parse produced no VersionBean at all.
         */
        public static int resultFailed = 3;
    }

    /**
     * Download progress and status callback.
     */
    public interface DownloadCallback {
        /**
         * startDownload calls these methods from its FileResponseHandler. onStart runs before any
         * progress is reported.
         */
        void onStart();
        void onProgress(int curSize, int totalSize);
        /**
         * Receives the bean's APK path, not the File handed to the handler.
         */
        void onSuccess(String filePath);
        /**
         * Also called when starting the request throws, not only on an HTTP failure.
         */
        void onFailure();
    }

    /**
     * Callback interface for update check results.
     */
    public interface CheckCallback {
        /**
         * The result is one of the UpdateResult codes.
         */
        void onResult(int result);
    }

    /** Simple holder for calendar date difference calculations. */
    static class DateDistance {
        /**
         * Year and month of today minus those of the last cancel date, as plain calendar-field
         * differences that can be negative.
         */
        int yearDiff;
        int monthDiff;
        /**
         * Day count from daysBetween. It is only meaningful when the combined month difference is
         * 0 or 1.
         */
        int distanceData;
    }

    // endregion

    // region: Fields

    public static String broadcastAction = "";
    /**
     * Set true by downloadInBackground and false by downloadAndNotify. It decides whether mobile
     * data cancels or restarts a download in NetworkChangeReceiver, and whether onSuccess
     * re-checks the MD5.
     */
    public static boolean isBackgroundDownloading = false;
    /**
     * While false, getDaysSinceInstall reports Integer.MAX_VALUE. It is set true only when the
     * server asks for a delayed upgrade and no first-launch time is stored yet.
     */
    public static boolean isDelayedUpgrade = false;

    /**
     * A Handler built without a Looper argument binds to the thread that first loads this class,
     * so that must be the main thread for the posted dialogs and callbacks to run there.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * Shared result of the most recent check. Each check's worker thread overwrites it, and the
     * network receiver uses it to restart a download.
     */
    private static VersionBean versionBean;
    /**
     * Set only when the forced-update dialog starts a download. resumeDownload hands the restart
     * back to it while it is still showing.
     */
    private static UpdateDownloadingDialog downloadingDialog;
    /**
     * Handle of the current download. startDownload replaces it after cancelling the old one, and
     * cancelDownload and the network receiver also cancel it.
     */
    static TaskReference downloadTask;
    /**
     * Looper of the current download thread. It is kept so the next startDownload can quit it and
     * let the old thread end.
     */
    private static Looper downloadLooper;
    /**
     * Non-null exactly while registered, which makes repeated register and unregister calls
     * no-ops.
     */
    private static NetworkChangeReceiver networkReceiver = null;

    // endregion

    // region: URL Building

    /**
     * Builds the version check URL with location info.
     */
    public static String buildLocationRequestUrl(Context context, LocationUtils.LocationInfo location) {
        // withDays is true, so the delayed-upgrade day count is sent along with the location.
        return buildRequestUrl(context, location, true);
    }

    /**
     * Builds the default version check URL without location.
     */
    public static String buildDefaultRequestUrl(Context context) {
        // Sends neither location nor a real day count; day is always Integer.MAX_VALUE here.
        return buildRequestUrl(context, null, false);
    }

    /**
     * Builds the version check URL.
     *
     * @param context   the application context
     * @param location  optional location info (may be null)
     * @param withDays  whether to send the days since first launch instead of {@link Integer#MAX_VALUE}
     * @return the version check URL, or an empty string if it could not be built
     */
    public static String buildRequestUrl(Context context, LocationUtils.LocationInfo location, boolean withDays) {
        String result;
        try {
            String netStatus = NetworkUtil2.getNetType(context);
            // With withDays false, or while isDelayedUpgrade is false, this is Integer.MAX_VALUE
            // and is sent as that number.
            int day = withDays ? getDaysSinceInstall() : Integer.MAX_VALUE;

            result = "http://update.example/update_platform/update.php?appname=newsapp"
                    + "&v=" + QuduApplication.versionName
                    + "&net_type=" + netStatus
                    + "&channelId=" + AppUtils.getChannelId(context)
                    + "&day=" + day;

            // The location parameter is appended only when a location was obtained.
            if (location != null) {
                result += "&location=" + location.getLocationParam();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while gathering the parameters yields an empty string.
            // requestVersionInfo then fails to build a URL from it and returns null, which the
            // callers treat as a failed check.
            return "";
        }
        // Logging sits in its own try so that a logging failure cannot discard a URL that was
        // built successfully.
        try {
            Logger.info("getVersionRequestUrl url = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the number of days since first launch, used for delayed upgrade calculation.
     * Returns {@link Integer#MAX_VALUE} when delayed upgrade is disabled.
     */
    public static int getDaysSinceInstall() {
        int day;
        // Unless a delayed upgrade is pending, the server gets Integer.MAX_VALUE instead of a day
        // count.
        if (!isDelayedUpgrade) {
            day = Integer.MAX_VALUE;
        } else {
            // Each integer division truncates, and 1 is added so the first day counts as day 1.
            // For example, 90,000,000 ms gives 90,000 s, then 1,500 min, then 25 h, then 1 day, so
            // day is 2.
            long diffMs = System.currentTimeMillis() - getFirstLaunchTime();
            long diffSeconds = diffMs / 1000;
            long diffMinutes = diffSeconds / 60;
            long diffHours = diffMinutes / 60;
            long diffDays = diffHours / 24;
            day = (int) diffDays + 1;
            Log.e("UpdateDebug", "--------day = " + day);
        }
        return day;
    }

    /**
     * Returns the stored first-launch timestamp from preferences.
     */
    public static long getFirstLaunchTime() {
        // A value of 0 means no time has been recorded; recordFirstLaunchTime relies on that.
        return AppPrefs.getInstance().getVersionUpdateFirstStartAppTime();
    }

    // endregion

    // region: Background Update Check

    /**
     * Schedules a background update check after a short delay.
     * The check only runs when {@link FeatureFlags#debugLogEnabled} is set and network is available.
     */
    public static void scheduleBackgroundCheck(final Context context) {
        // The first-launch time is stored before the flag test, so it is recorded even when no
        // check is scheduled.
        recordFirstLaunchTime();
        if (FeatureFlags.debugLogEnabled) {
            // new Handler() needs the calling thread to have a Looper. Network availability is
            // tested when the 500 ms delay ends, not when the check is scheduled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtil2.isNetworkAvailable(context)) {
                        checkUpdateInBackground(context);
                    }
                }
            }, 500);
        }
    }

    /**
     * Stores the first-launch timestamp if not already recorded.
     */
    private static void recordFirstLaunchTime() {
        long firstTime = AppPrefs.getInstance().getVersionUpdateFirstStartAppTime();
        // Only the first call writes, so later calls keep the original timestamp and the day count
        // keeps growing.
        if (firstTime == 0) {
            AppPrefs.getInstance().setVersionUpdateFirstStartAppTime(System.currentTimeMillis());
        }
    }

    /**
     * Asynchronously checks for updates in the background.
     * Attempts to obtain the user's location before making the request; without one it checks with none.
     */
    private static void checkUpdateInBackground(final Context context) {
        Logger.info("VersionManager -> checkUpdateInBackground.");

        LocationUtils.getLocation(context, new LocationUtils.LocationListener() {
            @Override
            public void onLocationError(int errorCode, String errorMessage) {
                // A location error goes through the same path with null, so the check still runs
                // without the location parameter.
                onLocation(null);
            }

            @Override
            public void onLocation(LocationUtils.LocationInfo searchLocation) {
                Logger.info("VersionManager -> searchLocation = " + searchLocation);
                // The day value in this URL depends on isDelayedUpgrade at this moment; it is
                // Integer.MAX_VALUE unless an earlier check set the flag.
                final String reqUrl = buildLocationRequestUrl(context, searchLocation);

                Logger.info("VersionManager -> checkUpdateInBackground. reqUrl : " + reqUrl);
                Logger.info("VersionManager -> reqUrl = " + reqUrl);

                // The HTTP request and the decision that follows run on a fresh thread.
                ThreadRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("VersionManager -> MyThread run");
                        // Overwrites the shared versionBean, which the network receiver uses
                        // later.
                        versionBean = requestVersionInfo(reqUrl);
                        Logger.info("VersionManager -> versionBean = " + String.valueOf(versionBean));
                        if (versionBean != null) {
                            Logger.info("VersionManager -> versionBean.toString = " + versionBean.toString());
                        }

                        // isNewerThanCurrent also saves the APK name and MD5 for the fetched
                        // version.
                        if (isNewerThanCurrent(versionBean)) {
                            // The update is handled unless the server asks for a delayed upgrade
                            // and no first-launch time is stored. scheduleBackgroundCheck records
                            // that time first, so the else branch is reached only when the stored
                            // time is still 0.
                            if (!versionBean.isTimeDelayUpgrade() || getFirstLaunchTime() != 0) {
                                if (versionBean.isTimeDelayUpgrade()) {
                                    // Clearing the flag makes later requests send
                                    // Integer.MAX_VALUE again.
                                    isDelayedUpgrade = false;
                                }
                                handleUpdateResult(context, versionBean);
                            } else {
                                // No update is offered yet. Setting the flag and recording the
                                // time makes the next check send a real day count.
                                isDelayedUpgrade = true;
                                recordFirstLaunchTime();
                            }
                        }
                    }
                });
            }
        });
    }

    // endregion

    // region: Update Result Handling

    /**
     * Dispatches the update check result to the appropriate handler.
     * Evaluates in priority order: forced, background download, auto-update, manual dialog.
     */
    public static void handleUpdateResult(Context context, VersionBean versionBean) {
        // A forced update wins over every preference and network condition.
        if (versionBean.isForceUpdate()) {
            showForceUpdateDialog(context, versionBean);
        } else if (shouldDownloadInBackground(context, versionBean)) {
            downloadInBackground(context, versionBean);
        } else if (shouldAutoUpdate(versionBean)) {
            // Shows the install dialog only if the APK is already downloaded and its MD5 matches.
            // A mismatch deletes the file, so the normal dialog is shown instead.
            if (isApkReadyToInstall(context, versionBean)) {
                showInstallDialog(context, versionBean);
            } else {
                showNormalUpdateDialog(context, versionBean);
            }
        }
    }

    // endregion

    // region: APK Validation

    /**
     * Checks whether the already-downloaded APK is valid and ready for installation.
     */
    public static boolean isApkReadyToInstall(Context context, VersionBean versionBean) {
        // Short-circuiting means the MD5 is only computed when the download flag is set and the
        // file exists. notifyError is false, so a mismatch deletes the file and is counted, but no
        // toast appears.
        return isUpdateDownloaded(versionBean)
                && verifyApkFile(context, versionBean.getApkFileMd5(), versionBean.buildApkBaseName(), false);
    }

    /**
     * Verifies the APK file against the provided MD5. Shows a toast on failure.
     */
    public static boolean isApkValid(Context context, String expectedMd5, String apkName) {
        // Same check as isApkReadyToInstall's, but a mismatch also shows the download-failed
        // toast.
        return verifyApkFile(context, expectedMd5, apkName, true);
    }

    /**
     * Verifies the APK file MD5.
     *
     * @param context     the application context
     * @param expectedMd5 the expected MD5 hash
     * @param apkName     the APK file name
     * @param notifyError whether to show download failure toast on mismatch
     * @return true if the APK is valid
     */
    public static boolean verifyApkFile(Context context, String expectedMd5, String apkName, boolean notifyError) {
        boolean isValid = false;
        try {
            // getApkPath appends ".apk" when it is missing, so callers may pass either the base
            // name or the full file name.
            String filePath = getApkPath(apkName);
            File apkFile = new File(filePath);
            // A missing file returns false without touching the error counter.
            if (apkFile.exists()) {
                String actualMd5 = UrlUtil.getFileMd5(new FileInputStream(apkFile));

                // If either hash is empty, the result is false and the file is kept, with no
                // deletion and no counting.
                if (!TextUtils.isEmpty(actualMd5) && !TextUtils.isEmpty(expectedMd5)) {
                    // Compared case-insensitively, so upper- and lower-case hex digests match.
                    if (!expectedMd5.equalsIgnoreCase(actualMd5)) {
                        // A mismatched file is deleted, so isUpdateDownloaded becomes false and
                        // the next attempt downloads the file again.
                        CacheDirUtils.deleteFile(filePath);
                        if (notifyError) {
                            showDownloadFailToast(context, apkFile.getName());
                        }
                        recordMd5ErrorCount(apkFile.getName());
                    } else {
                        isValid = true;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Records how many times in a row the MD5 check of the given APK failed.
     */
    public static void recordMd5ErrorCount(String apkName) {
        // One preference holds a single "name&count" record, so only one APK name is tracked at a
        // time.
        String lastErrorRecord = AppPrefs.getInstance().getString(
                "same_apk_file_md5_error_num", "");
        // With no record, both the name and the count are empty and the else branch writes a fresh
        // record.
        String errorName = TextUtils.isEmpty(lastErrorRecord) ? "" : lastErrorRecord.split("&")[0];
        String errorCount = TextUtils.isEmpty(lastErrorRecord) ? "" : lastErrorRecord.split("&")[1];

        // The same name (ignoring case) increments the count. For example, "a.apk&2" becomes
        // "a.apk&3" for apkName "a.apk".
        if (!TextUtils.isEmpty(lastErrorRecord) && apkName.equalsIgnoreCase(errorName)) {
            try {
                int count = Integer.parseInt(errorCount) + 1;
                AppPrefs.getInstance().putString(
                        "same_apk_file_md5_error_num", apkName + "&" + count);
            } catch (NumberFormatException e) {
                // A count that cannot be parsed restarts at 1.
                AppPrefs.getInstance().putString(
                        "same_apk_file_md5_error_num", apkName + "&" + 1);
                e.printStackTrace();
            }
        } else {
            // A different APK name replaces the old record with a count of 1.
            AppPrefs.getInstance().putString(
                    "same_apk_file_md5_error_num", apkName + "&" + 1);
        }
    }

    /**
     * Displays a toast notifying the user that APK download failed.
     */
    public static void showDownloadFailToast(final Context context, final String apkName) {
        try {
            // Posted to the main looper because verifyApkFile may run on the download thread or a
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String warningMsg = context.getString(R.string.apk_download_fail_please_retry);
                    // The message is the APK name followed directly by the string resource, with
                    // no separator.
                    Toast.makeText(context.getApplicationContext(),
                            apkName + warningMsg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e("UpdateDebug", "e = ", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the full file path for the given APK name.
     */
    public static String getApkPath(String apkName) {
        String apkPath;
        // For example, "foo" becomes the cache dir plus "foo.apk", while "foo.apk" is only
        // prefixed. The cache dir string is joined to the name directly.
        if (!apkName.endsWith(".apk")) {
            apkPath = CacheDirUtils.getCacheDir() + apkName + ".apk";
        } else {
            apkPath = CacheDirUtils.getCacheDir() + apkName;
        }
        return apkPath;
    }

    // endregion

    // region: Update Decision Logic

    /**
     * Determines whether the update should be performed automatically.
     */
    public static boolean shouldAutoUpdate(VersionBean update) {
        // An unset preference counts as enabled.
        boolean autoInstall = AppPrefs.getInstance().getBoolean("autoUpdate", true);
        // isUpdateDue is evaluated last and writes the versionOnline preference, so that write
        // happens only when the earlier conditions hold.
        return (update != null) && autoInstall
                && update.isAutoUpgrade() && isUpdateDue(update);
    }

    /**
     * Checks whether an update should be offered now, considering
     * both version change and delay timing.
     */
    public static boolean isUpdateDue(VersionBean versionBean) {
        // checkVersionChanged always runs first and updates the stored code. The cancel-based
        // delay is consulted only when the version is unchanged.
        return checkVersionChanged(versionBean) || isDelayExpired();
    }

    /**
     * Checks the delay timing based on the number of times the user has cancelled the update.
     */
    private static boolean isDelayExpired() {
        DateDistance dateInfo = computeDateDistance();
        int cancelTimes = AppPrefs.getInstance().getVersionUpdateCancelTimes();
        int needWaitDayNum = getWaitDays(cancelTimes);

        // Folds the year into months. A cancel in month 12 and now month 1 of the next year gives
        // yearDiff 1 and monthDiff -11, which totals 1.
        int monthDiff = dateInfo.yearDiff * 12 + dateInfo.monthDiff;
        if (monthDiff > 1) {
            // After more than one month, the update is due no matter how many times it was
            // cancelled.
            return true;
        } else {
            if (monthDiff == 0 || monthDiff == 1) {
                Logger.warn("UpdateDebug",
                        "timeDitanceInfo.distanceData = " + dateInfo.distanceData
                                + " needWaitDayNum = " + needWaitDayNum);
                // Within the same or the next month, enough days must have passed, and -1 blocks
                // the update. For example, one cancel and 3 days later gives 3 >= 3, so it is due.
                // With zero cancels the wait is 0, so it is due at once.
                return dateInfo.distanceData >= needWaitDayNum && needWaitDayNum != -1;
            } else {
                // A negative month difference, where today is before the cancel date, is never
                // due.
                return false;
            }
        }
    }

    /**
     * Returns the number of waiting days based on the cancel count:
     * 0 cancels = no wait, 1 or 2 cancels = wait 3 days,
     * &ge;3 cancels = never (-1).
     */
    private static int getWaitDays(int cancelTimes) {
        Logger.warn("UpdateDebug", "num = " + cancelTimes);
        // Any count of 3 or more, and any negative count, falls through to -1.
        switch (cancelTimes) {
            case 0:
                return 0;
            case 1:
            case 2:
                return 3;
            case 3:
            default:
                return -1;
        }
    }

    /**
     * Computes the date difference between now and the last cancel timestamp.
     */
    private static DateDistance computeDateDistance() {
        DateDistance dateInfo = new DateDistance();

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Today's date as "year,month,day" with a 1-based month. The stored cancel date is split
        // the same way, so it must use the same comma-separated layout.
        String nowDate = year + "," + month + "," + day;
        String lastCancelDate = AppPrefs.getInstance().getVersionUpdateLastCancelTime(nowDate);

        dateInfo.yearDiff = Integer.parseInt(nowDate.split(",")[0])
                - Integer.parseInt(lastCancelDate.split(",")[0]);
        dateInfo.monthDiff = Integer.parseInt(nowDate.split(",")[1])
                - Integer.parseInt(lastCancelDate.split(",")[1]);
        // Adding 12 per year difference makes a year rollover look like consecutive months. For
        // example, today month 1, day 5 and cancel month 12, day 30 give month1 13 and month2 12,
        // so 31 - 30 + 5 = 6 days.
        dateInfo.distanceData = daysBetween(month + 12 * dateInfo.yearDiff, day, Integer.parseInt(lastCancelDate.split(",")[1]),
                Integer.parseInt(lastCancelDate.split(",")[2]));
        return dateInfo;
    }

    /**
     * Calculates the number of days between two dates month1/day1 and month2/day2.
     *
     * @param month1 first month
     * @param day1 first day
     * @param month2 second month
     * @param day2 second day
     * @return the number of days between the two dates
     */
    private static int daysBetween(int month1, int day1, int month2, int day2) {
        int days;
        // For consecutive months, the result is the days left in month2 plus day1, using 31 or 30
        // days per month. Month 2, and any other value, uses 29.
        if (month1 - month2 == 1) {
            switch (month2) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    days = 31 - day2 + day1;
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    days = 30 - day2 + day1;
                    break;
                default:
                    days = 29 - day2 + day1;
                    break;
            }
        } else if (month1 - month2 == 0) {
            // Same month: the plain day difference.
            days = day1 - day2;
        } else {
            // Any larger gap gives 0. isDelayExpired only reads this value when the month
            // difference is 0 or 1.
            days = 0;
        }
        return days;
    }

    /**
     * Checks whether the online version has changed compared to the last stored version.
     */
    private static boolean checkVersionChanged(VersionBean versionBean) {
        boolean isVersionChanged;
        // A stored 0 counts as no previous value, so the first version ever seen is recorded but
        // not reported as a change. Only a code strictly greater than a nonzero stored one is a
        // change.
        if (AppPrefs.getInstance().getInt("versionOnline", 0) != 0
                && AppPrefs.getInstance().getInt("versionOnline", 0) < versionBean.getVersionCode()) {
            AppPrefs.getInstance().putInt("versionOnline", versionBean.getVersionCode());
            // Resetting the cancel count makes getWaitDays return 0 for the new version.
            AppPrefs.getInstance().setVersionUpdateCancelTimes(0);
            isVersionChanged = true;
        } else {
            // The stored code is overwritten even when the fetched code is lower or equal.
            AppPrefs.getInstance().putInt("versionOnline", versionBean.getVersionCode());
            isVersionChanged = false;
        }
        return isVersionChanged;
    }

    /**
     * Determines whether the APK should be downloaded in the background (Wi-Fi + allowed channel).
     */
    private static boolean shouldDownloadInBackground(Context context, VersionBean versionBean) {
        // isUpdateDownloaded is evaluated last because it dereferences the bean, and the
        // eligibility check before it has already ruled out null.
        return AppPrefs.getInstance().isAllowWifiAutoUpgrade()
                && NetworkUtil2.isWifiConnected(context)
                && isEligibleForBackgroundDownload(context, versionBean)
                && !isUpdateDownloaded(versionBean);
    }

    /**
     * Checks whether the given version allows background download and the current channel is not excluded.
     */
    private static boolean isEligibleForBackgroundDownload(Context context, VersionBean versionBean) {
        // isChannelMatched returning true means the current channel is excluded, so the result is
        // negated.
        return versionBean != null
                && versionBean.isDownloadInBackground()
                && !isChannelMatched(context, versionBean);
    }

    // endregion

    // region: Version Comparison

    /**
     * Whether the fetched version is newer than the current installed version.
     * If newer, saves upgrade info to preferences.
     */
    public static boolean isNewerThanCurrent(VersionBean vb) {
        boolean result = false;
        // The comparison is strict, so a fetched code equal to the installed one counts as latest.
        if (vb != null && vb.getVersionCode() > QuduApplication.versionCode) {
            result = true;

            // Saved on every newer result. installUpgradeApk and the background onSuccess check
            // later read these values.
            saveUpgradeInfo(vb);
        }

        return result;
    }

    /**
     * Saves the upgrade APK name and MD5 to preferences.
     */
    private static void saveUpgradeInfo(VersionBean vb) {
        // Stored with the ".apk" suffix, so it matches File.getName in isUpgradeApkNameMatch and
        // getApkPath leaves it unchanged.
        AppPrefs.getInstance().putString("upgrade_apk_name", vb.buildApkBaseName() + ".apk");
        AppPrefs.getInstance().putString("upgrade_apk_md5", vb.getApkFileMd5());
    }

    // endregion

    // region: Public Check API

    /**
     * Initiates an asynchronous update check. The result is delivered via the callback.
     */
    public static void checkUpdate(Context context, final CheckCallback callback) {
        if (!NetworkUtil2.isNetworkAvailable(context)) {
            // When offline, the callback is never called.
            return;
        }

        // No location, and day is always Integer.MAX_VALUE for manual checks.
        final String url = buildRequestUrl(context, null, false);

        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                versionBean = requestVersionInfo(url);

                if (isNewerThanCurrent(versionBean)) {
                    // Each result is posted to mainHandler, so the callback runs on that looper
                    // rather than on the worker thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(UpdateResult.resultUpdate);
                        }
                    });
                } else if (versionBean != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(UpdateResult.resultLatest);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(UpdateResult.resultFailed);
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks for update when triggered from an Activity, showing the dialog inline.
     */
    public static void checkUpdateForActivity(final Context context, final CheckCallback checkCallback) {
        final String url = buildDefaultRequestUrl(context);
        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                versionBean = requestVersionInfo(url);
                // Only Activity contexts are handled; for any other context the callback is never
                // called.
                if (context instanceof Activity) {
                    if (!((BaseActivity) context).isActiveInFront()) {
                        // An activity that is not in front gets no callback and no dialog.
                        return;
                    }
                    if (isNewerThanCurrent(versionBean)) {
                        // Unlike in checkUpdate, the callback runs directly on this worker thread;
                        // only the dialog is posted to mainHandler.
                        checkCallback.onResult(UpdateResult.resultUpdate);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isApkReadyToInstall(context, versionBean)) {
                                        showInstallDialog(context, versionBean);
                                    } else {
                                        showNormalUpdateDialog(context, versionBean);
                                    }
                                } catch (WindowManager.BadTokenException ff) {
                                } catch (Exception ff) {
                                }
                            }
                        });
                    } else if (versionBean != null) {
                        checkCallback.onResult(UpdateResult.resultLatest);
                    } else {
                        checkCallback.onResult(UpdateResult.resultFailed);
                    }
                }
            }
        });
    }

    // endregion

    // region: Download System

    /**
     * Whether the update APK has already been downloaded.
     */
    private static boolean isUpdateDownloaded(VersionBean vb) {
        // Both the preference flag and the file are required. The flag is set only in onSuccess
        // and cleared in onStart, so a partial file left by a failure does not count.
        return AppPrefs.getInstance().isVersionUpdateDownloadStatus(vb.buildApkBaseName())
                && CacheDirUtils.isFileExist(vb.getApkFilePath());
    }

    /**
     * Starts downloading the APK without progress callback.
     */
    public static void download(final Context context, final VersionBean versionBean) {
        // With no callback, only broadcastAction and the download-status preference show progress.
        // downloadInBackground uses this path.
        startDownload(context, versionBean, null);
    }

    /**
     * Downloads the APK asynchronously in a background thread.
     *
     * @param context     the application context
     * @param versionBean the version info to download
     * @param callback    optional download progress callback
     */
    public static void startDownload(final Context context, final VersionBean versionBean,
                                     final DownloadCallback callback) {
        if (versionBean == null) {
            return;
        }

        // Cancels the previous task and quits its looper, so only one download runs and the old
        // thread's loop ends.
        if (downloadTask != null) {
            downloadTask.cancelTask(true);
        }
        if (downloadLooper != null) {
            downloadLooper.quit();
        }

        // A dedicated thread with its own Looper gives the download handler a message loop to
        // deliver callbacks on. Looper.loop at the end keeps the thread alive until a callback or
        // a later startDownload quits it.
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepare Looper for thread
                Looper.prepare();
                // Stored so the next startDownload can quit this thread's loop.
                downloadLooper = Looper.myLooper();
                try {
                    File file = new File(versionBean.getApkFilePath());
                    downloadTask = Singleton.getInstance().download(context, versionBean.getUpdateUrl(),
                            new FileResponseHandler(file) {
                                @Override
                                public void onStart() {
                                    // Clears the downloaded flag at the start, so an interrupted
                                    // download is never taken as complete.
                                    AppPrefs.getInstance().setVersionUpdateDownloadStatus(
                                            versionBean.buildApkBaseName(), false);
                                    // broadcastAction holds the last download state.
                                    // NetworkChangeReceiver only acts while it is the PROGRESS
                                    // action.
                                    broadcastAction = "com.evrovan.qudu.action.DOWNLOAD_VERSION_START";
                                    if (callback != null) {
                                        callback.onStart();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable error, File errorResponse) {
                                    Logger.debug("VersionManager -> downloadNewVersion -> onFailure : " + statusCode);
                                    broadcastAction = "com.evrovan.qudu.action.DOWNLOAD_VERSION_FAILURE";
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                    // Quitting lets Looper.loop return so the download thread can
                                    // end.
                                    Looper.myLooper().quit();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, File file) {
                                    Logger.debug("VersionManager -> downloadNewVersion -> onSuccess : " + statusCode);
                                    // The flag is set before the callback, so the callback already
                                    // sees the APK as downloaded.
                                    AppPrefs.getInstance().setVersionUpdateDownloadStatus(
                                            versionBean.buildApkBaseName(), true);
                                    broadcastAction = "com.evrovan.qudu.action.DOWNLOAD_VERSION_SUCCESS";
                                    if (callback != null) {
                                        callback.onSuccess(versionBean.getApkFilePath());
                                    }
                                    // Background downloads are checked again against the name and
                                    // MD5 saved by isNewerThanCurrent. A mismatch deletes the file
                                    // silently.
                                    if (isBackgroundDownloading) {
                                        String apkNameNew = AppPrefs.getInstance().getString(
                                                "upgrade_apk_name", "");
                                        String md5New = AppPrefs.getInstance().getString(
                                                "upgrade_apk_md5", "");
                                        verifyApkFile(context, md5New, apkNameNew, false);
                                    }
                                    Looper.myLooper().quit();
                                }

                                @Override
                                public void onProgress(int curSize, int totalSize) {
                                    broadcastAction = "com.evrovan.qudu.action.DOWNLOAD_VERSION_PROGRESS";
                                    if (callback != null) {
                                        callback.onProgress(curSize, totalSize);
                                    }
                                }
                            });
                } catch (Exception e) {
                    broadcastAction = "com.evrovan.qudu.action.DOWNLOAD_VERSION_FAILURE";
                    if (callback != null) {
                        callback.onFailure();
                    }
                    // Quitting before loop() starts makes the following Looper.loop return at
                    // once.
                    Looper.myLooper().quit();
                } catch (Error e) {
                }

                // Blocks this thread, delivering handler callbacks, until one of the quit calls
                // runs.
                Looper.loop();
            }
        });
        downloadThread.start();
    }

    /**
     * Downloads the APK and shows a notification with progress.
     */
    public static void downloadAndNotify(final Context context, final VersionBean versionBean) {
        // Marks this as a foreground download, so a switch to mobile data restarts it instead of
        // cancelling it.
        isBackgroundDownloading = false;
        // The notification is started before the download so progress has somewhere to go.
        UpdateNotification.getInstance(context).startDownload(versionBean);
        startDownload(context, versionBean, new DownloadCallback() {
            @Override
            public void onStart() {
                context.sendBroadcast(new Intent("com.evrovan.qudu.action.DOWNLOAD_VERSION_START"));
            }

            @Override
            public void onSuccess(String filePath) {
                context.sendBroadcast(new Intent("com.evrovan.qudu.action.DOWNLOAD_VERSION_SUCCESS"));
                UpdateNotification.getInstance(context).cancelDownload();
                // Installs the APK and then exits the app.
                AppUtils.installApk(context, filePath);
                QuduApplication.getInstance().exitApp();
            }

            @Override
            public void onFailure() {
                context.sendBroadcast(new Intent("com.evrovan.qudu.action.DOWNLOAD_VERSION_FAILURE"));
                UpdateNotification.getInstance(context).notifyDownloadFailed();
            }

            @Override
            public void onProgress(int curSize, int totalSize) {
                context.sendBroadcast(new Intent("com.evrovan.qudu.action.DOWNLOAD_VERSION_PROGRESS"));
                // Note the argument order: total size first, then current size.
                UpdateNotification.getInstance(context).updateProgress(totalSize, curSize);
            }
        });
    }

    /**
     * Checks whether the given APK path is valid for the pending upgrade.
     */
    public static boolean isUpgradeApkPathValid(String apkFilePath) {
        // An empty path is rejected before the name comparison.
        return !TextUtils.isEmpty(apkFilePath) && isUpgradeApkNameMatch(apkFilePath);
    }

    /**
     * Installs the upgrade APK from the stored file path.
     */
    public static void installUpgradeApk(String apkFilePath) {
        // Validates the APK saved by isNewerThanCurrent, not the file at apkFilePath; the path is
        // only used for the install. A mismatch deletes that file and shows a toast.
        String apkNameNew = AppPrefs.getInstance().getString("upgrade_apk_name", "");
        String md5New = AppPrefs.getInstance().getString("upgrade_apk_md5", "");

        if (UpdateManager.isApkValid(QuduApplication.getInstance(), md5New, apkNameNew)) {
            AppUtils.installApkQuietly(QuduApplication.getInstance(), apkFilePath);
        }
    }

    /**
     * Checks whether the APK file name matches the stored upgrade APK name.
     */
    public static boolean isUpgradeApkNameMatch(String apkFilePath) {
        String pkgName = AppPrefs.getInstance().getString("upgrade_apk_name", "");
        // Compares only the file name part of the path, ignoring case.
        return !TextUtils.isEmpty(pkgName)
                && pkgName.equalsIgnoreCase(new File(apkFilePath).getName());
    }

    // endregion

    // region: Channel & Dialog Display

    /**
     * Checks whether the current channel is excluded from background downloading.
     */
    private static boolean isChannelMatched(Context context, VersionBean versionBean) {
        boolean isMatched = false;
        if (versionBean != null) {
            String forbiddenChannelId = versionBean.getExcludedChannelId();
            if (!TextUtils.isEmpty(forbiddenChannelId)
                    && forbiddenChannelId.contains(AppUtils.getChannelId(context))) {
                isMatched = true;
            }
        }
        return isMatched;
    }

    /**
     * Cancels any ongoing download and optionally dismisses the notification.
     */
    public static void cancelDownload(Context context, boolean dismissNotification) {
        // Only the task is cancelled; downloadLooper and broadcastAction are left unchanged.
        if (downloadTask != null) {
            downloadTask.cancelTask(true);
        }
        if (dismissNotification) {
            UpdateNotification.getInstance(context).cancelNotification();
        }
    }

    /**
     * Shows the install dialog if the activity is in the foreground.
     */
    private static void showInstallDialog(final Context context, final VersionBean versionBean) {
        Logger.debug("VersionManager -> showInstallDialog.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-Activity context shows nothing. The dialog is built before the
                    // foreground check.
                    if (context instanceof Activity) {
                        InstallDialog dialog = new InstallDialog((Activity) context);
                        if (!((BaseActivity) context).isActiveInFront()) {
                            return;
                        }
                        dialog.setVersionBean(versionBean);
                        dialog.show();
                    }
                } catch (WindowManager.BadTokenException e) {
                } catch (Exception en) {
                }
            }
        });
    }

    /**
     * Shows the forced update dialog if the activity is in the foreground.
     */
    private static void showForceUpdateDialog(final Context context, final VersionBean versionBean) {
        Logger.debug("VersionManager -> showForceUpdateDialog.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Activity cast sits inside the try, so a non-Activity context ends up in
                    // the generic catch and no dialog is shown.
                    final ForceUpdateDialog dialog = new ForceUpdateDialog((Activity) context);
                    if (!((BaseActivity) context).isActiveInFront()) {
                        return;
                    }
                    dialog.setVersionBean(versionBean);
                    dialog.setUpdateImmediatelyListener(new ForceUpdateDialog.UpdateImmediatelyListener() {
                        @Override
                        public void onUpdateClick(View info) {
                            dialog.dismissMyDialog();
                            // When the APK is already downloaded, the app exits and the install
                            // starts. Otherwise a downloading dialog opens and is kept in the
                            // static field so the network receiver can hand a restart back to it.
                            if (isUpdateDownloaded(versionBean)) {
                                QuduApplication.getInstance().exitApp();
                                AppUtils.installApk(context, versionBean.getApkFilePath());
                            } else {
                                downloadingDialog = new UpdateDownloadingDialog((BaseActivity) context);
                                downloadingDialog.setNewVersionBean(versionBean);
                                downloadingDialog.show();
                            }
                        }
                    });
                    dialog.show();
                } catch (WindowManager.BadTokenException ff) {
                } catch (Exception ff) {
                }
            }
        });
    }

    /**
     * Shows a normal (non-forced) update notification dialog.
     */
    private static void showNormalUpdateDialog(final Context context, final VersionBean versionBean) {
        Logger.debug("VersionManager -> showNormalUpdateDialog.");
        // The dialog is built on the calling thread before the post, outside the try.
        final ContentUpdateDialog contentDialog = new ContentUpdateDialog((Activity) context);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!((BaseActivity) context).isActiveInFront()) {
                        return;
                    }
                    contentDialog.setVersionBean(versionBean);
                    contentDialog.showDialog();
                    // The event is tracked only when the dialog was actually shown.
                    EventTracker.onEvent("update_recommend");
                } catch (WindowManager.BadTokenException ff) {
                } catch (Exception ff) {
                }
            }
        });
    }

    // endregion

    // region: XML Parsing

    /**
     * Sends an HTTP GET request to the version check URL and parses the XML response.
     */
    private static VersionBean requestVersionInfo(String baseUrl) {
        VersionBean bean = null;
        try {
            URL url = new URL(baseUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-type", "application/x-www-form-urlencode");
            con.setRequestMethod("GET");
            // The response body goes straight to the XML parser. Any exception from the connection
            // or the read returns null.
            InputStream is = con.getInputStream();
            Logger.info("VersionManager-> is = " + is);
            bean = parseVersionXml(is);
            is.close();
            con.disconnect();
        } catch (Exception e) {
            Logger.error("VersionManager-> doCheckUpdateRequest e = " + e);
        }
        return bean;
    }

    /**
     * Parses the XML response from the version check server.
     * On a parse error the bean read so far is returned.
     */
    private static VersionBean parseVersionXml(InputStream is) {
        VersionBean versionBean = null;
        if (is == null) {
            // A null stream yields null, just like a failed request.
            return null;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");
            int type = parser.getEventType();
            String tag = null;
            // Walks the pull events once. Only START_TAG and TEXT events change state.
            while (type != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                switch (type) {
                    case XmlPullParser.START_TAG:
                        Logger.info("VersionManager-> doParse type = " + type);
                        // A version element starts a new bean, so if several appear, the last one
                        // is returned.
                        if ("version".equals(tagName)) {
                            versionBean = new VersionBean();
                        } else if ("versioncode".equals(tagName)) {
                            // tag remembers which element's text comes next. Each TEXT branch
                            // resets it to null, so only the first text event after a known tag is
                            // used and whitespace between elements is ignored.
                            tag = "versioncode";
                        } else if ("content".equals(tagName)) {
                            tag = "content";
                        } else if ("updateurl".equals(tagName)) {
                            tag = "updateurl";
                        } else if ("control".equals(tagName)) {
                            tag = "control";
                        } else if ("appversion".equals(tagName)) {
                            tag = "appversion";
                        } else if ("updatetime".equals(tagName)) {
                            tag = "updatetime";
                        } else if ("filesize".equals(tagName)) {
                            tag = "filesize";
                        } else if ("apk_file_md5".equals(tagName)) {
                            tag = "apk_file_md5";
                        } else if ("is_auto_upgrade".equals(tagName)) {
                            tag = "is_auto_upgrade";
                        } else if ("is_time_delay_upgrade".equals(tagName)) {
                            tag = "is_time_delay_upgrade";
                        } else if ("isforceupgrade".equals(tagName)) {
                            tag = "isforceupgrade";
                        } else if ("is_download_background".equals(tagName)) {
                            tag = "is_download_background";
                        } else if ("is_no_download_background_channel".equals(tagName)) {
                            tag = "is_no_download_background_channel";
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText();

                        if ("versioncode".equals(tag)) {
                            // Numeric fields are trimmed and parsed. A non-number throws, which
                            // ends parsing and returns the bean as filled so far.
                            versionBean.setVersionCode(Integer.parseInt(text.trim()));
                            tag = null;
                        } else if ("content".equals(tag)) {
                            // content and updateurl are stored without trimming, unlike the other
                            // fields.
                            versionBean.setVersionDesp(text);
                            tag = null;
                        } else if ("updateurl".equals(tag)) {
                            versionBean.setUpdateUrl(text);
                            tag = null;
                        } else if ("control".equals(tag)) {
                            versionBean.setControl(Integer.parseInt(text.trim()));
                            tag = null;
                        } else if ("appversion".equals(tag)) {
                            versionBean.setVersionName(text.trim());
                            tag = null;
                        } else if ("updatetime".equals(tag)) {
                            versionBean.setUpdateTime(text.trim());
                            tag = null;
                        } else if ("filesize".equals(tag)) {
                            versionBean.setFileSize(text.trim());
                            tag = null;
                        } else if ("apk_file_md5".equals(tag)) {
                            versionBean.setApkFileMd5(text.trim());
                            tag = null;
                        } else if ("is_auto_upgrade".equals(tag)) {
                            // Boolean.parseBoolean is true only for "true" in any letter case;
                            // every other value gives false.
                            versionBean.setAutoUpgrade(Boolean.parseBoolean(text.trim()));
                            tag = null;
                        } else if ("is_time_delay_upgrade".equals(tag)) {
                            versionBean.setTimeDelayUpgrade(Boolean.parseBoolean(text.trim()));
                            tag = null;
                        } else if ("isforceupgrade".equals(tag)) {
                            versionBean.setForceUpdate(Boolean.parseBoolean(text.trim()));
                            tag = null;
                        } else if ("is_download_background".equals(tag)) {
                            versionBean.setDownloadInBackground(Boolean.parseBoolean(text.trim()));
                            tag = null;
                        } else if ("is_no_download_background_channel".equals(tag)) {
                            versionBean.setExcludedChannelId(text.trim());
                            tag = null;
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return versionBean;
    }

    // endregion

    // region: Network Change Detection

    /**
     * Registers the network change receiver. Must be called from the UI thread.
     */
    @UiThread
    public static void registerNetworkReceiver(Context context) {
        // A second call while registered does nothing.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Unregisters the network change receiver. Must be called from the UI thread.
     */
    @UiThread
    public static void unregisterNetworkReceiver(Context context) {
        if (networkReceiver != null) {
            // Clearing the field lets a later registerNetworkReceiver register again.
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * BroadcastReceiver that handles network changes during APK download,
     * automatically resuming or cancelling downloads based on connectivity type.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // The receiver only acts while a download task exists, the last state is PROGRESS and
            // a version bean is present.
            if (downloadTask == null) {
                return;
            }
            if (!broadcastAction.equals("com.evrovan.qudu.action.DOWNLOAD_VERSION_PROGRESS")) {
                return;
            }
            if (versionBean == null) {
                return;
            }

            // Devices without Wi-Fi or mobile radio report no info for that type
            if (wifiInfo != null && wifiInfo.isConnected()) {
                // On Wi-Fi the download is restarted in the same mode. startDownload cancels the
                // current task first.
                Logger.warn("UpdateDebug", "wifi downloadUpgradeApk");
                UpdateNotification.getInstance(context).cancelNotification();
                resumeDownload(context, versionBean, isBackgroundDownloading);
            } else if (mobileInfo != null && mobileInfo.isConnected()) {
                Logger.warn("UpdateDebug", "3G downloadUpgradeApk isBackgroundDownloadNow = " + isBackgroundDownloading);
                // On mobile data a background download is cancelled, while a foreground download
                // is restarted as a notification download.
                if (isBackgroundDownloading) {
                    downloadTask.cancelTask(true);
                } else {
                    UpdateNotification.getInstance(context).cancelNotification();
                    resumeDownload(context, versionBean, false);
                }
            } else {
                Logger.warn("UpdateDebug", "no net");
                // With no network, the download is always cancelled. The failure notification
                // applies only to a non-background download of a non-forced update, and the toast
                // only to a forced update.
                if (isBackgroundDownloadPending()) {
                    UpdateNotification.getInstance(context).onDownloadFailed();
                }
                if (versionBean.isForceUpdate()) {
                    ToastUtil.showToast(context, R.string.no_network_alert);
                }
                downloadTask.cancelTask(true);
            }
        }
    }

    /**
     * Determines whether to resume download based on whether this is a forced update
     * with the dialog still showing, or a background/notification-driven download.
     */
    private static void resumeDownload(Context context, VersionBean versionBean,
                                       boolean isBackgroundDownloadedNow) {
        // For a forced update, a visible downloading dialog restarts its own download. In every
        // other case the isBackgroundDownloadedNow flag picks the mode.
        if (versionBean.isForceUpdate()) {
            if (downloadingDialog != null && downloadingDialog.isShowing()) {
                downloadingDialog.downloadNewAPK();
            } else {
                if (isBackgroundDownloadedNow) {
                    downloadInBackground(context, versionBean);
                } else {
                    downloadAndNotify(context, versionBean);
                }
            }
        } else {
            if (isBackgroundDownloadedNow) {
                downloadInBackground(context, versionBean);
            } else {
                downloadAndNotify(context, versionBean);
            }
        }
    }

    /**
     * Whether background download is pending (not in progress and a non-forced version bean exists).
     */
    private static boolean isBackgroundDownloadPending() {
        // True for a non-background, notification-driven download of a non-forced update.
        return !isBackgroundDownloading && versionBean != null && !versionBean.isForceUpdate();
    }

    // endregion

    // region: Background Download

    /**
     * Starts downloading the APK in the background via the main thread Handler.
     */
    private static void downloadInBackground(final Context context, final VersionBean versionBean) {
        Logger.info("VersionManager -> downloadInBackground.");
        // The flag is set before the post. The post only calls startDownload, which then starts
        // its own download thread.
        isBackgroundDownloading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                download(context, versionBean);
            }
        });
    }

    // endregion
}
