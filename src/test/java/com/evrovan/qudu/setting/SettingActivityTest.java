/*
 * Checks three settings screens under Robolectric. The main screen's cache size and clearing, push
 * and auto-upgrade switches, sign-out and the screens its rows open are covered, then the font
 * size screen's stored level and preview zoom, and the about screen's version and page. Confirm
 * dialogs are answered by clicking the latest dialog's confirm button and then running the main
 * looper. Waits use UpdateManagerTest.await, which returns whether its condition came true.
 */
package com.evrovan.qudu.setting;

import static com.evrovan.qudu.update.UpdateManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.base.LoginStateFlag;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.offline.OfflineCache;
import com.evrovan.qudu.utils.CacheDirUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {


    /**
     * Idling the main looper after the click runs the work the confirm posted, so the following
     * assertions see its effects.
     */
    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the row and pops the next started activity's class name. Each call consumes one
     * queued start.
     */
    private static String startedBy(SettingActivity settings, int rowId) {
        settings.findViewById(rowId).performClick();
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsShowAndClearCacheStoreSwitchesSignOutAndOpenTheirScreens() throws Exception {
        // A 300 KB file makes the shown size a KB value that does not start with 0. The saved
        // offline page lets the test check that clearing removes offline pages too.
        File cached = new File(CacheDirUtils.getCacheDir() + "some.0");
        org.apache.commons.io.FileUtils.writeByteArrayToFile(cached, new byte[300 * 1024]);
        OfflineCache.saveContent("k1", "<html>page</html>");
        AppPrefs.getInstance().setWeixinLogin(true);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final TextView size = (TextView) settings.findViewById(R.id.setting_cache_size);
        // The size is filled in after the screen opens, so the text is polled until it shows KB.
        assertTrue(await(() -> size.getText().toString().contains("KB")));
        assertFalse(size.getText().toString(), size.getText().toString().startsWith("0"));

        // Clear cache, after the confirm dialog: the cache dir and the offline pages go.
        settings.findViewById(R.id.setting_clear_cache).performClick();
        confirmLatestDialog();
        assertTrue(await(() -> "0 KB".equals(size.getText().toString())));
        assertFalse(cached.exists());
        assertFalse(OfflineCache.hasKey("k1"));

        // Push off after the confirm: stored and handed to the push SDK; auto-upgrade switch stored.
        ((CompoundButton) settings.findViewById(R.id.setting_auto_notify_cb)).setChecked(false);
        // After the push switch's confirm, the setting must be off in AppPrefs and "push_enabled"
        // must be written as false in the "udp_push" preferences.
        confirmLatestDialog();
        assertFalse(AppPrefs.getInstance().isAllowPushMsg());
        assertFalse(settings.getSharedPreferences("udp_push", Context.MODE_PRIVATE).getBoolean("push_enabled", true));
        CompoundButton autoUpgrade = (CompoundButton) settings.findViewById(R.id.setting_auto_upgrade_cp);
        // Flipping the current state keeps the check valid whatever default the preference has.
        autoUpgrade.setChecked(!autoUpgrade.isChecked());
        assertEquals(autoUpgrade.isChecked(), AppPrefs.getInstance().isAllowWifiAutoUpgrade());

        // Sign out, after its confirm.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_exit_account_ll).getVisibility());
        settings.findViewById(R.id.setting_exit_account).performClick();
        confirmLatestDialog();
        assertFalse(AppPrefs.getInstance().isWeixinLogin());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_exit_account_ll).getVisibility());
        assertTrue(LoginStateFlag.isPending() && LoginStateFlag.isFlagSet());
        // LoginStateFlag is static and would carry into later tests if it were not reset here.
        LoginStateFlag.setChanged(false); // static: consumed here, as the drawer and the list would

        assertEquals(ShareSetActivity.class.getName(), startedBy(settings, R.id.setting_gesture_quick_share));
        assertEquals(FontSizeSetActivity.class.getName(), startedBy(settings, R.id.setting_change_font_size));
        assertEquals(AboutActivity.class.getName(), startedBy(settings, R.id.setting_about));
        settings.findViewById(R.id.setting_disclaimer).performClick();
        Intent disclaimer = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), disclaimer.getComponent().getClassName());
        // Extras are joined over every key, so the check does not depend on the key the screen
        // uses for the URL.
        StringBuilder extras = new StringBuilder();
        for (String key : disclaimer.getExtras().keySet()) {
            extras.append(disclaimer.getExtras().get(key)).append(' ');
        }
        assertTrue(extras.toString(), extras.toString().contains("file:///android_asset/setting/disclaimer.html"));
    }

    @Test
    public void fontSizeLevelsAreStoredAndAppliedAsTextZoomOnThePreviewPage() {
        FontSizeSetActivity activity = Robolectric.buildActivity(FontSizeSetActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(80 + 10 * AppPrefs.getInstance().getArticleContentFontSize(), web.getSettings().getTextZoom());
        assertEquals("file:///android_asset/setting/adjustfont.html", shadowOf(web).getLastLoadedUrl());
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
        int[] progress = {0, 30, 50, 70, 95};
        for (int level = 1; level <= 5; level++) {
            seek.setProgress(progress[level - 1]);
            // The level is only taken when the drag ends, so the listener's onStopTrackingTouch is
            // called by hand after setProgress.
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            assertEquals(level, AppPrefs.getInstance().getArticleContentFontSize());
            assertEquals(80 + 10 * level, web.getSettings().getTextZoom());
            assertEquals((level - 1) * 25, seek.getProgress());
        }
    }

    @Test
    public void aboutShowsVersionNameAndItsAssetPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line is the fixed prefix followed by QuduApplication.versionName.
        assertEquals("版本:v" + QuduApplication.versionName,
                ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("file:///android_asset/setting/about.html",
                shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
