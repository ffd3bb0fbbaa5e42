/*
 * Tests the push path. PushController's init sends the build's channel tag and keeps a client id.
 * Delivered messages go through PushReceiveService, which shows a notification and records the
 * message as reported. Tapping the notification opens the article. doAction's payload rules and
 * the rebroadcast of unhandled actions are checked as well. Service intents are not run
 * automatically, so runStartedServices feeds them to PushReceiveService by hand.
 */
package com.evrovan.qudu.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.udp.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the started service intents the way the system would hand them to PushReceiveService. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null) {
                Robolectric.buildService(PushReceiveService.class, intent).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Twenty rounds of idling with 20 ms sleeps give background threads about 400 ms to post
     * results back to the main looper.
     */
    private void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void activationSendsChannelTagStoresClientIdAndMessageClickOpensArticle() throws Exception {
        // AppPrefs keeps the first test application's preferences for the whole run: start unsent.
        AppPrefs.getInstance().putBoolean("pref_push_upload_app_channel_" + QuduApplication.versionCode + "_dev", false);
        // Order matters: init first, then idle so its background work posts, then run the service
        // intents it started.
        PushController.postInitPushService(app);
        idle();
        runStartedServices();
        // The dev channel tag must be stored among the push tags.
        assertTrue(app.getSharedPreferences("udp_push", Context.MODE_PRIVATE).getStringSet("tags", null).contains("dev"));
        assertTrue(AppPrefs.getInstance().getBoolean("pref_push_upload_app_channel_" + QuduApplication.versionCode + "_dev", false));
        String clientId = app.getSharedPreferences("udp_push", Context.MODE_PRIVATE).getString("clientid", null);
        // The client id kept in the udp_push preferences is what getPushServiceClientId returns.
        assertEquals(clientId, PushController.getPushServiceClientId(app));

        String payload = "{\"action\":3,\"back_action\":1,\"title\":\"推送的文章\",\"link\":\"http://sa.news.example/a/3\","
                + "\"openlink\":\"http://sa.news.example/wxpage/tc.php?id=3\",\"type\":0}";
        PushManager.deliverMessage(app, "m1", "推送的文章", "正文", payload);
        runStartedServices();
        // Drains any activities the delivery started, so the next getNextStartedActivity below
        // returns the one from the tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the page the received message opened
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("推送的文章", shown.extras.getString(Notification.EXTRA_TITLE));
        // The message is recorded as reported under the package name and the message id.
        assertTrue(app.getSharedPreferences("udp_push", Context.MODE_PRIVATE).getStringSet("reported", null)
                .contains(app.getPackageName() + ":m1"));

        // Starting the notification's saved intent as a service stands for the user tapping the
        // notification.
        app.startService(shadowOf(shown.contentIntent).getSavedIntent());
        runStartedServices();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The article is opened from an application context, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        NewsEntity news = (NewsEntity) opened.getSerializableExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY);
        assertEquals("http://sa.news.example/a/3", news.getLink());
    }

    @Test
    public void payloadRulesWebPageBlankTitleBadJsonAndOtherActions() throws Exception {
        // Of these four payloads only the first, action 1 with a url, starts a page. The
        // blank-title article, the non-JSON text and action 2 must start nothing, which the null
        // check below confirms.
        PushController.doAction(app, "{\"action\":1,\"url\":\"http://sa.news.example/wxpage/feedback.php\",\"back_action\":1}");
        PushController.doAction(app, "{\"action\":3,\"title\":\"  \",\"link\":\"http://sa.news.example/a/3\"}");
        PushController.doAction(app, "not json");
        PushController.doAction(app, "{\"action\":2,\"url\":\"http://sa.news.example/x\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadCommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://sa.news.example/wxpage/feedback.php", web.getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL));
        assertNull(shadowOf(app).getNextStartedActivity());

        // An action the app doesn't handle is passed on inside the app.
        Intent other = new Intent("com.evrovan.pushservice.action.OTHER").putExtra("payload", "p");
        Robolectric.buildService(PushReceiveService.class, other).create().startCommand(0, 2);
        // The forwarded broadcast is the latest one sent.
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.evrovan.test.action.message.RECEIVE", forwarded.getAction());
        assertEquals("com.evrovan.pushservice.action.OTHER", forwarded.getStringExtra("type"));
        // The package is set to this app, so the rebroadcast reaches only receivers inside the
        // app.
        assertEquals(app.getPackageName(), forwarded.getPackage());
    }
}
