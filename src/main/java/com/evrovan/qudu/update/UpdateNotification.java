/*
 * Process-wide singleton that shows the update download as a status-bar notification with a fixed
 * tag and id. startDownload resets the state for a new version. updateProgress,
 * notifyDownloadFailed and onDownloadFailed all go through the synchronized updateNotification,
 * which only posts once at least 1 MiB has built up since the last posted value, or when the state
 * is failure. A failure notification opens UpdateEmptyActivity with the version bean as an extra.
 * cancelNotification removes it using the same tag and id.
 */
package com.evrovan.qudu.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evrovan.qudu.R;

public class UpdateNotification {

    /**
     * The first caller's context is kept; contexts passed on later getInstance calls are ignored.
     */
    private static UpdateNotification sInstance = null;
    private Context context;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private long lastProgressBytes = 0;
    private long pendingBytes = 0;
    /**
     * Throttle step of 1048576 bytes, so the notification is reposted at most about once per MiB
     * of progress.
     */
    private final long progressStepBytes = 1024 * 1024;
    private VersionBean versionBean = null;
    /**
     * Never reset in this class, so the ticker text appears only on the first post this instance
     * makes with a non-empty title.
     */
    private boolean tickerShown = false;
    private String apkTitle = "";

    private UpdateNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public static UpdateNotification getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateNotification(context);
        }
        return sInstance;
    }

    /**
     * A fresh builder drops the previous download's title, progress and content intent.
     * lastProgressBytes goes back to 0, but pendingBytes is left as it was.
     */
    public void startDownload(VersionBean versionBean) {
        apkTitle = versionBean.getApkFileName();
        this.versionBean = versionBean;
        notificationBuilder = new NotificationCompat.Builder(context);
        lastProgressBytes = 0;
        // Arguments are in the order type, total, downloaded, so this adds 100 to pendingBytes.
        // That is below the step, so nothing is posted yet.
        updateNotification(1, 0, 100);
    }

    public void cancelDownload() {
        cancelNotification();
    }

    public void notifyDownloadFailed() {
        updateNotification(3, 0, 100);
    }

    public void onDownloadFailed() {
        updateNotification(3, 0, 100);
    }

    public void updateProgress(int totalSize, int downloadedSize) {
        updateNotification(1, totalSize, downloadedSize);
    }


    public void cancelNotification() {
        // The tag and id must match those passed to notify in updateNotification, or the
        // notification would stay.
        notificationManager.cancel(
                "UpdateDownloadNotification",
                -10000);
    }

    /**
     * installType: 1 = downloading, 2 = download succeeded, 3 = download failed.
     */
    private synchronized void updateNotification(int installType, long totalSize, long downloadedSize) {
        // The difference is measured against the last posted value, not the last call. After
        // startDownload (pending 100), calls at 500000 and then 600000 bytes add 500000 and then
        // 600000, reaching 1100100, so the second call posts and sets lastProgressBytes to 600000.
        pendingBytes += downloadedSize - lastProgressBytes;
        // Failure always posts regardless of the byte count, so an error is never held back by the
        // throttle.
        if (pendingBytes >= progressStepBytes || installType == 3) {
            pendingBytes = 0;
            String displayText = "";
            if (installType == 1) {
                displayText = context.getString(R.string.downloading);
            } else if (installType == 2) {
                displayText = context.getString(R.string.download_success);
            } else if (installType == 3) {
                displayText = context.getString(R.string.download_failed);
            }
            notificationBuilder.setContentText(displayText);
            String title = apkTitle;
            if (TextUtils.isEmpty(apkTitle)) {
                title = context.getResources().getString(
                        R.string.download_unknown_title);
            } else if (!tickerShown) {
                String downloadStart = context.getResources().getString(
                        R.string.download_start);
                notificationBuilder.setTicker(title + " "
                        + downloadStart);
                tickerShown = true;
            } else {
                notificationBuilder.setTicker(null);
            }
            notificationBuilder.setContentTitle(title);
            // Finished states clear the percentage text and show no progress bar update.
            // Downloading casts the long sizes to int for the bar.
            if (installType == 2 || installType == 3) {
                notificationBuilder.setContentInfo("");
            } else {
                notificationBuilder.setProgress((int) totalSize, (int) downloadedSize, false);
                notificationBuilder.setContentInfo(formatProgress(totalSize, downloadedSize));
            }
            if (installType == 3) {
                Intent intent = new Intent(context, UpdateEmptyActivity.class);
                intent.putExtra("key.version.bean", versionBean);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The request code comes from the clock, so it differs between posts, and
                // FLAG_UPDATE_CURRENT replaces the extras of any matching intent.
                PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pi);
            }
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            Notification notification = notificationBuilder.build();
            // While downloading, the notification cannot be swiped away; the success and failure
            // states clear themselves when tapped.
            if (installType == 1) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
            } else {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            try {
                notificationManager.notify(
                        "UpdateDownloadNotification",
                        -10000, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Recorded only when a post happens, which is what makes pendingBytes grow against the
            // last shown value.
            lastProgressBytes = downloadedSize;
        }
    }


    /**
     * A non-positive total gives an empty string, and current at or past total gives "100%".
     * Otherwise integer division truncates, so 500000 of 2000000 gives "25%".
     */
    private String formatProgress(long total, long current) {
        if (total <= 0)
            return "";
        if (current >= total)
            return "100%";
        return (current * 100 / total) + "%";
    }
}
