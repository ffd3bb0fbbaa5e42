/*
 * Logs lifecycle and business stats under tag StatReporter and keeps one static count of started
 * activities shared by all calls. Calls to onActivityStart and onActivityStop must be paired. The
 * count never drops below 0, and a stop that leaves it at 0 logs that the app went to the
 * background.
 */
package com.evrovan.qudu.base;

import android.content.Context;

import com.evrovan.qudu.utils.Logger;

/**
 * 统计上报：活动生命周期与业务数据（type + 编码后的 data）在这里记录并发出（写入日志，tag "StatReporter"）。
 */
public class StatReporter {
    private static final String TAG = "StatReporter";

    private static int sStartedActivities = 0;

    private StatReporter() {}

    public static void onActivityStart() {
        sStartedActivities++;
    }

    public static void onActivityResume(Context context, String longitude, String latitude) {
        Logger.info(TAG, "resume " + longitude + "," + latitude + " started=" + sStartedActivities);
    }

    public static void onActivityStop(Context context) {
        if (sStartedActivities > 0) {
            sStartedActivities--;
        }
        // The check comes after the decrement, so a stop that finds the count already at 0 also
        // logs background.
        if (sStartedActivities == 0) {
            Logger.info(TAG, "background");
        }
    }

    public static void report(Context context, String type, String data) {
        Logger.info(TAG, "report type=" + type + " data=" + data);
    }

    /**
     * Sets the count to 0 no matter how many activities are still started.
     */
    public static void release(Context context) {
        sStartedActivities = 0;
        Logger.info(TAG, "release");
    }
}
