/*
 * Produces and caches device identifiers: a device identifier built from the telephony id or a
 * stored random fallback, an xid kept in preferences and in several directories so it can be
 * recovered, and cached subscriber id, IMEI and distribution channel. Values are held in static
 * fields after they are first read, and every lookup takes the application context from
 * QuduApplication.getInstance(). Calls must therefore come from the main process after the
 * application has initialized. Stored pieces (MID, UID, XID, SOURCE_CHANNEL) live in AppPrefs,
 * which keeps the results stable across launches.
 */
package com.evrovan.qudu.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.qudu.base.StatReporter;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.util.FileUtils;
import com.taltevel.common.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 获取设备标识符工具类。
 */
public class DeviceIdentity {

    /**
     * Cached telephony and channel values. An empty string (subscriber id, IMEI) or null
     * (channels) means not yet read, so a failed read is retried on the next call.
     */
    private static String subscriberId;
    private static String imei;
    private static String channel;
    private static String sourceChannel;

    /**
     * Set after a computation; getDeviceIdentifier clears it whenever the identifier is still
     * empty, which forces a recomputation.
     */
    private static boolean deviceIdInitialized = false;

    private static String deviceIdentifier = "";

    private static String xid = "";

    private DeviceIdentity() {
    }

    /**
     * 获取设备标识符。
     * 优先使用电话的DeviceID，没有时使用随机生成并保存的id。
     *
     * @return 获取设备标识符
     */
    public static String getDeviceIdentifier() {
        // The check outside the lock lets later calls return without locking. Two threads that
        // both see it empty compute in turn, and the second reuses the MID and UID already stored
        // by the first.
        if (TextUtils.isEmpty(deviceIdentifier)) {
            synchronized (DeviceIdentity.class) {
                deviceIdInitialized = false; // 如果还是空，说明要重新计算
                ensureDeviceIdentifier();
            }
        }
        return deviceIdentifier;
    }

    private static void ensureDeviceIdentifier() {
        if (!deviceIdInitialized) {
            computeDeviceIdentifier();
            deviceIdInitialized = true;
        }
    }

    private static void computeDeviceIdentifier() {
        String deviceId = getTelephonyDeviceId();

        // 判断device id
        if (!TextUtils.isEmpty(deviceId)) {
            Logger.debug("device id : " + deviceId);
            // 对于id=="0"的，视为无有效id
            if (deviceId.equals("0")) {
                deviceId = null;
            }
        } else {
            Logger.debug("device id is null.");
        }

        // 获取随机id
        AppPrefs ap = AppPrefs.getInstance();
        // 设备id为空，则全部用随机数据
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ap.getString(AppPrefs.MID, "");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = System.currentTimeMillis() + "";
                ap.putString(AppPrefs.MID, deviceId);
            }
        }

        // 判断端内id
        if (!TextUtils.isEmpty(deviceId)) {
            // 判断一下deviceId的长度，如果是合法的IMEI或ESN则不附加uid
            if (deviceId.length() > 16 || deviceId.length() < 14) {
                // 截断过长的id
                if (deviceId.length() > 13) {
                    deviceId = deviceId.substring(0, 13);
                }
                String uid = ap.getString(AppPrefs.UID, "");
                // UID为空时，重新获取
                if (TextUtils.isEmpty(uid)) {
                    // The suffix is the first six characters of a random UUID string, created once
                    // and stored under UID.
                    uid = UUID.randomUUID().toString();
                    if (uid.length() > 6) {
                        uid = uid.substring(0, 6);
                    }
                    ap.putString(AppPrefs.UID, uid);
                }
                deviceId = deviceId + "|" + uid;
            }
            // 前缀为MD5的前4个字符
            deviceIdentifier = UrlUtil.md5(deviceId + "vendorapp").substring(0, 4) + deviceId;
        }
    }

    //延迟初始化,支持多线程
    public static synchronized String getXid() {
        // An empty cache triggers a lookup in preferences and then in the directories; a new xid
        // is generated and written out only when that lookup returns null. Because the method is
        // synchronized, concurrent first calls in one process generate at most one xid.
        if (TextUtils.isEmpty(xid)) {
            xid = readXidFromStorage();
            if (xid == null) {
                initXid();
            }
        }

        Logger.debug("AppInfo", "getXid  sXid = " + xid);
        return xid;
    }

    //计算xid并把它存储到sp和各个目录
    private static void initXid() {
        Logger.debug("AppInfo", "***initXid enter");
        xid = generateXid();
        Logger.debug("AppInfo", "***initXid md5String=" + xid);

        // Saved to preferences, then to the app files directory, then to three public directories.
        // A failed write to a public directory is reported to StatReporter and logged; a failed
        // files-directory write is ignored. The in-memory value is kept either way.
        AppPrefs.getInstance().putString(AppPrefs.XID, xid);

        saveXidToDir(xid, QuduApplication.getInstance().getFilesDir());

        if (!saveXidToDir(xid, Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))) {
            StatReporter.report(QuduApplication.getInstance(), "9999", "1");
            Logger.error("AppInfo", "***initXid write to DIRECTORY_DCIM failed");
        }

        if (!saveXidToDir(xid, Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))) {
            StatReporter.report(QuduApplication.getInstance(), "9999", "3");
            Logger.error("AppInfo", "***initXid write to DIRECTORY_DOWNLOADS failed");
        }

        if (!saveXidToDir(xid, Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))) {
            StatReporter.report(QuduApplication.getInstance(), "9999", "2");
            Logger.error("AppInfo", "***initXid write to DIRECTORY_PICTURES failed");
        }

        Logger.debug("AppInfo", "***initXid finish");
    }

    private static String generateXid() {
        String ret = null;

        try {
            // The input is the current millis followed by the telephony id (the text "null" when
            // that id is null), hashed once; four characters of a second, salted hash are put in
            // front.
            String deviceid = DeviceIdentity.getTelephonyDeviceId();
            long now = System.currentTimeMillis();

            String tempstr = Long.toString(now) + deviceid;
            String midStr = UrlUtil.md5(tempstr);

            // 前缀为MD5的前4个字符
            ret = UrlUtil.md5(midStr + "qudu_xid").substring(0, 4) + midStr;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug("AppInfo", "generateXid ret/length = " + ret + "/" + ret.length());
        return ret;
    }

    /**
     * Returns "" when there is no TelephonyManager or reading the id is refused; otherwise it
     * returns whatever getDeviceId gives, null included. Requires the application instance, so
     * main process only.
     */
    public static String getTelephonyDeviceId() {
        String deviceId = "";
        QuduApplication qa = QuduApplication.getInstance();

        TelephonyManager tm = (TelephonyManager) qa.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    private static String readXidFromStorage() {
        // Lookup order is preferences, files directory, DCIM, Pictures, then Downloads. The first
        // non-null result wins and is not copied back to the other places.
        String storedXid = AppPrefs.getInstance().getString(AppPrefs.XID, null);
        if (storedXid != null) {
            Logger.debug("AppInfo", "readXid ret from sp = " + storedXid);
            return storedXid;
        }

        if ((storedXid = readXidFromDir(QuduApplication.getInstance().getFilesDir())) != null) {
            return storedXid;
        } else if ((storedXid = readXidFromDir(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))) != null) {
            return storedXid;
        } else if ((storedXid = readXidFromDir(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))) != null) {
            return storedXid;
        } else if ((storedXid = readXidFromDir(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))) != null) {
            return storedXid;
        }

        return null;
    }

    private static boolean saveXidToDir(String xidValue, File dir) {
        try {
            // Returns false when dir is not an existing directory or on an IOException; otherwise
            // it writes the value to the hidden file, creating the file first if absent.
            if (dir.isDirectory()) {
                File targetfile = new File(dir, getXidFileName());
                if (!targetfile.exists()) {
                    targetfile.createNewFile();
                }

                FileUtils.writeStringToFile(targetfile.getPath(), xidValue, "utf-8");
                Logger.debug("AppInfo", "saveXid2Dir success,dir  = " + dir.getPath());
                return true;
            } else {
                Logger.error("AppInfo", "readXidFromDir args dir is not dir");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static String getXidFileName() {
        // The name is a dot followed by the MD5 of "xid", the same in every directory; the leading
        // dot hides it from default directory listings.
        StringBuilder sb = new StringBuilder();
        sb.append(".").append(UrlUtil.md5("xid"));

        return sb.toString();
    }

    private static String readXidFromDir(File dir) {
        String ret = null;
        File targetfile = null;

        try {
            // An empty file counts as no xid, and a non-directory gives null; any exception while
            // reading is caught and logged.
            if (dir.isDirectory()) {
                targetfile = new File(dir, getXidFileName());
                ret = FileUtils.readFile(targetfile.getPath());
                if (ret.equals(""))
                    return null;
            } else {
                Logger.error("AppInfo", "readXidFromDir args dir is not dir");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug("AppInfo", "readXidFromDir dir/ret  = " + dir.getPath() + "/" + ret);
        return ret;
    }

    public static String getSubscriberId() {
        // A null or refused subscriber id is stored as "", which keeps the cache empty, so the
        // next call asks TelephonyManager again; getImei below works the same way.
        if (TextUtils.isEmpty(subscriberId)) {
            TelephonyManager tm = (TelephonyManager) QuduApplication.getInstance().getSystemService
                    (Context.TELEPHONY_SERVICE);
            subscriberId = "";
            if (tm != null) {
                try {
                    String tmp = tm.getSubscriberId();
                    subscriberId = (tmp != null) ? tmp : "";
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return subscriberId;
    }

    public static String getImei() {
        if (TextUtils.isEmpty(imei)) {
            TelephonyManager tm = (TelephonyManager) QuduApplication.getInstance().getSystemService
                    (Context.TELEPHONY_SERVICE);
            imei = "";
            if (tm != null) {
                try {
                    String tmp = tm.getDeviceId();
                    imei = (tmp != null) ? tmp : "";
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        return imei;
    }

    public static String getChannel() {
        // Only a null result (package lookup failure) leaves the cache unset; an empty channel
        // string is cached.
        if (channel == null) {
            channel = readUmengChannel();
        }

        return channel;
    }

    public static String getSourceChannel() {
        if (sourceChannel == null) {
            sourceChannel = readSourceChannel();
        }

        return sourceChannel;
    }

    private static String readUmengChannel() {
        String channel = "";
        try {
            ApplicationInfo appInfo = QuduApplication.getInstance().getPackageManager()
                    .getApplicationInfo(QuduApplication.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA);

            // The manifest meta-data entry may be parsed as an Integer or a String, so both are
            // converted to a String; any other type leaves "".
            Object channelObj = appInfo.metaData.get("UMENG_CHANNEL");
            if (channelObj != null) {
                if (channelObj instanceof Integer) {
                    channel = appInfo.metaData.getInt("UMENG_CHANNEL") + "";
                } else if (channelObj instanceof String) {
                    channel = appInfo.metaData.getString("UMENG_CHANNEL") + "";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return channel;
    }

    // 原始渠道号只写入一次(以sp里的值为准)
    public static String readSourceChannel() {
        // The first non-empty channel seen is stored under SOURCE_CHANNEL, and later calls return
        // it even if the manifest channel differs after a later install.
        String sourceChannel = AppPrefs.getInstance().getString(AppPrefs.SOURCE_CHANNEL, "");
        if (TextUtils.isEmpty(sourceChannel)) {
            sourceChannel = DeviceIdentity.getChannel();
            AppPrefs.getInstance().putString(AppPrefs.SOURCE_CHANNEL, sourceChannel);
        }

        return sourceChannel;
    }
}
