/*
 * Walks through the debug screen: opening it from MainActivity's debug view, storing a server
 * choice and a checkbox in AppPrefs and seeing both restored on a fresh instance. It then copies
 * the push client id and the device identifier to the clipboard, opens WebActivity and copies the
 * database.
 */
package com.evrovan.qudu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.push.PushController;
import com.evrovan.qudu.utils.CacheDirUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void hiddenEntryOpensDebugScreenWhoseChoicesAreStoredAndCopiesWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.debug).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), start.getComponent().getClassName());

        // The id is saved before the debug screen is built, so the value is in place whenever the
        // screen reads it.
        PushController.savePushServiceClientId(main, "client-42");
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, start).setup().get();
        debug.findViewById(R.id.rl_debug_server_wap).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 1 of the server dialog must be stored as the value 1.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, AppPrefs.getInstance().getDebugServerWap());
        ((CompoundButton) debug.findViewById(R.id.cb_debug_load_proxy_cache)).setChecked(true);
        assertTrue(AppPrefs.getInstance().isDebugLoadProxyCache());

        // Shown again when the screen is opened next time.
        DebugActivity again = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The new instance reads AppPrefs, so its label must end with the name of choice 1 and the
        // box must still be checked.
        assertTrue(((TextView) again.findViewById(R.id.tv_debug_server_wap)).getText().toString().endsWith("线下小明的虚机"));
        assertTrue(((CompoundButton) again.findViewById(R.id.cb_debug_load_proxy_cache)).isChecked());

        // Each copy replaces the primary clip, so each check reads item 0 right after its own
        // click.
        ClipboardManager clip = (ClipboardManager) debug.getSystemService(Context.CLIPBOARD_SERVICE);
        debug.findViewById(R.id.rl_debug_pushid).performClick();
        assertEquals("client-42", clip.getPrimaryClip().getItemAt(0).getText().toString());
        debug.findViewById(R.id.rl_debug_mid).performClick();
        assertEquals(DeviceIdentity.getDeviceIdentifier(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        debug.findViewById(R.id.rl_debug_to_js_test).performClick();
        Intent js = shadowOf(debug).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), js.getComponent().getClassName());

        // An empty qudu.db is created first so the copy has a source; the copy must then be
        // non-empty and match the original's size.
        debug.openOrCreateDatabase("qudu.db", 0, null).close();
        debug.findViewById(R.id.rl_debug_copy_db).performClick();
        // Plain concatenation assumes that getCacheDirPath ends with a separator.
        File copy = new File(CacheDirUtils.getCacheDirPath() + "qudu_copy.db");
        assertTrue(copy.length() > 0);
        assertEquals(debug.getDatabasePath("qudu.db").length(), copy.length());
    }
}
