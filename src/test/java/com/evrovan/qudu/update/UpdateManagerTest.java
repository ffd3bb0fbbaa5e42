/*
 * Exercises the app's update check and APK download end to end under Robolectric against
 * NewsServer, which publishes a release through release and serves its APK bytes through apk.
 * Tests start the check from SettingActivity's button, from MainActivity's own launch, or through
 * UpdateManager.checkUpdate. They then follow the dialogs the check opens, the download's
 * progress, and the ACTION_VIEW intent that hands the saved file to the installer. Because the
 * work finishes on background threads, each step waits with await, which advances the main looper
 * while real time passes.
 */
package com.evrovan.qudu.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.setting.SettingActivity;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /** Idles the main looper until the condition holds (background threads work meanwhile). */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            // The real sleep lets download and network threads make progress between idles, since
            // idling the looper alone does not run them.
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void checkFromSettingsShowsDialogAndDownloadsApkWithProgressThenInstalls() throws Exception {
        NewsServer.release(2, "1.1", false, false);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final List<String> broadcasts = new ArrayList<String>();
        // Collects the progress broadcasts the download sends; the test only requires that at
        // least one arrived.
        settings.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                broadcasts.add(i.getAction());
            }
        }, new android.content.IntentFilter("com.evrovan.qudu.action.DOWNLOAD_VERSION_PROGRESS"));
        settings.findViewById(R.id.setting_check_upadte).performClick();
        // The check opens a dialog only after the network answer, and the download offer is the
        // dialog holding R.id.updownload.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.updownload) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.versionvalue)).getText().toString());

        dialog.findViewById(R.id.updownload).performClick();
        // The expected path comes from VersionBean for the same version name, so the test follows
        // however the app names and places the APK.
        final File apk = new File(new VersionBean() {{ setVersionName("1.1"); }}.getApkFilePath());
        assertTrue(await(() -> shadowOf(settings).peekNextStartedActivity() != null));
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The saved file must match the served APK byte for byte.
        assertTrue(java.util.Arrays.equals(NewsServer.apk("1.1"), org.apache.commons.io.FileUtils.readFileToByteArray(apk)));
        assertFalse(broadcasts.isEmpty());
        // Once the download is done, the settings title shows the new-version text.
        assertEquals(settings.getString(R.string.setting_check_new_version),
                ((TextView) settings.findViewById(R.id.setting_check_upadte_title)).getText().toString());
    }

    /**
     * isShowing matters because a dismissed dialog stays the latest one; without it, a wait could
     * match a dialog already closed.
     */
    private static boolean dialogWith(int id) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null;
    }

    @Test
    public void backgroundCheckFromMainForcesTheUpdateThroughItsDownloadToTheInstaller() throws Exception {
        NewsServer.release(3, "1.2", true, false);
        final com.evrovan.qudu.app.MainActivity main = Robolectric.buildActivity(com.evrovan.qudu.app.MainActivity.class).setup().get();
        // No click starts this check: setting up MainActivity runs it in the background, and the
        // immediate-upgrade dialog is what appears.
        assertTrue(await(() -> dialogWith(R.id.upgrade_immediately)));
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_immediately).performClick();
        // The progress view is captured now, since it stays in the same dialog while the download
        // runs.
        TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_progress);

        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        // One more idle flushes progress updates still queued on the main looper, so the text
        // shows its final value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", progress.getText().toString());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(new VersionBean() {{ setVersionName("1.2"); }}.getApkFilePath(), install.getData().getPath());
        // The main screen finishes once the installer is launched for this release.
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsCheckAnswersLatestInstallOrRedownloadAsTheApkChecksOut() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_check_upadte).performClick();
        final String latest = settings.getString(R.string.setting_already_new_version);
        // With no release published, the check reports via a toast that the app is already
        // current, and the new-version marker stays hidden.
        assertTrue(await(() -> latest.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals(android.view.View.INVISIBLE, settings.findViewById(R.id.setting_has_new_version).getVisibility());

        // A newer version whose APK is already downloaded and matches its md5: the install dialog.
        NewsServer.release(2, "1.1", false, false);
        VersionBean bean = new VersionBean();
        bean.setVersionName("1.1");
        File apk = new File(bean.getApkFilePath());
        // Writing the served bytes and marking the download done under the APK base name makes the
        // app treat this release as already downloaded and intact.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(apk, NewsServer.apk("1.1"));
        com.evrovan.qudu.app.AppPrefs.getInstance().setVersionUpdateDownloadStatus(bean.buildApkBaseName(), true);
        // A fresh settings screen checks on start and shows the new-version marker once it finds
        // the release.
        final SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(await(() -> again.findViewById(R.id.setting_has_new_version).getVisibility() == android.view.View.VISIBLE));
        again.findViewById(R.id.setting_check_upadte).performClick();
        assertTrue(await(() -> dialogWith(R.id.upgrade_install)));
        // Dismissed so that the later wait for the download dialog cannot match this one.
        ShadowDialog.getLatestDialog().dismiss();

        // A damaged APK is deleted, counted, and the download dialog is offered again.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(apk, "broken".getBytes());
        again.findViewById(R.id.setting_check_upadte).performClick();
        assertTrue(await(() -> dialogWith(R.id.updownload)));
        // The damaged file fails its md5 check, so it is deleted. The preference records the APK
        // name and a failure count of 1, joined by '&'.
        assertFalse(apk.exists());
        assertEquals("WechatHeadline_1.1.apk&1",
                com.evrovan.qudu.app.AppPrefs.getInstance().getString("same_apk_file_md5_error_num", ""));
    }

    @Test
    public void unreachableServerFailsTheCheckAndTheForcedDownloadWhichThenRetries() throws Exception {
        NewsServer.release(4, "1.3", true, false);
        final com.evrovan.qudu.app.MainActivity main = Robolectric.buildActivity(com.evrovan.qudu.app.MainActivity.class).setup().get();
        assertTrue(await(() -> dialogWith(R.id.upgrade_immediately)));
        NewsServer.stop();
        // result[0] stays 0 until the callback runs, so 0 doubles as "not answered yet".
        final int[] result = {0};
        UpdateManager.checkUpdate(main, r -> result[0] = r);
        assertTrue(await(() -> result[0] != 0));
        // With the server stopped the check ends in resultFailed, while the forced-update dialog
        // that is already open stays usable.
        assertEquals(UpdateManager.UpdateResult.resultFailed, result[0]);

        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_immediately).performClick();
        final TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_progress);
        // The failed download writes its failure text into the progress view rather than closing
        // the dialog.
        assertTrue(await(() -> main.getString(R.string.download_failed).equals(progress.getText().toString())));
        NewsServer.start();
        // The release is published again after the restart. Clicking the progress text then
        // retries the download, which now reaches the installer.
        NewsServer.release(4, "1.3", true, false);
        progress.performClick();
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }
}
