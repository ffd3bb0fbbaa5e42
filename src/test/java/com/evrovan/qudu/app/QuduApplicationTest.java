/*
 * Robolectric tests of the application object's start-up and of its HTTP monitoring, with
 * NewsServer running for each test. The first test checks what the app sets up: the singleton,
 * version name, storage root, screen width and network checker. It then plays the host's side of
 * binding ReadHttpService and fetches a page through the binder's host rewrite on a worker thread.
 * The second test sends two channel requests, the first online and the second with no active
 * network, and reads the lines logged under the EventTracker and StatReporter tags. Both tests
 * wait with idle rounds that advance the main looper and let worker threads run in real time.
 */
package com.evrovan.qudu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.base.net.NetworkChecker;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.offline.ReadHttpService;
import com.evrovan.qudu.read.model.ChannelListEntity;
import com.taltevel.common.net.http.HttpClientConfig;
import com.taltevel.common.util.ScreenUtils;
import com.taltevel.common.util.StorageUtils;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class QuduApplicationTest {

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * One wait round: 50 ms of looper time delivers whatever worker threads posted, and 20 ms of
     * real sleep lets them progress. Callers repeat it up to 200 times.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    @Test
    public void startInitialisesLibrariesAndBindsTheLocalServer() throws Exception {
        QuduApplication app = (QuduApplication) RuntimeEnvironment.getApplication();
        // Robolectric creates the application named in the manifest, so getInstance must return
        // that same object.
        assertSame(app, QuduApplication.getInstance());
        assertEquals("1.0", QuduApplication.versionName);
        assertTrue(StorageUtils.getRootDir(), StorageUtils.getRootDir().endsWith("/qudu/"));
        assertTrue(ScreenUtils.getScreenWidth() > 0);
        assertTrue(HttpClientConfig.getNetworkChecker() instanceof NetworkChecker);

        // The app asked to bind ReadHttpService; the host's part: create it and hand its binder to the app's connection.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(ReadHttpService.class.getName(), bound.getComponent().getClassName());
        // The first registered connection is taken as the app's ReadHttpService connection.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        ReadHttpService service = Robolectric.buildService(ReadHttpService.class, bound).create().get();
        // The cast fails unless onBind returns ReadHttpService.LocalBinder.
        ReadHttpService.LocalBinder binder = (ReadHttpService.LocalBinder) service.onBind(bound);
        // After this call the app holds the service's binder, as it would once the system connects
        // it.
        connection.onServiceConnected(bound.getComponent(), binder);

        // The rewrite keeps the path and query and points the URL at localhost on some port. The
        // regex accepts any port.
        final String local = binder.rewriteHost("http://sa.news.example/wxpage/tc.php?id=10");
        assertTrue(local, local.matches("http://localhost:\\d+/wxpage/tc\\.php\\?id=10"));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<String> page = pool.submit(() -> {
            // The request runs on a pool thread so the test thread stays free to drive the main
            // looper while the service answers.
            HttpURLConnection conn = (HttpURLConnection) new URL(local.replace("localhost", "127.0.0.1")).openConnection();
            assertEquals(200, conn.getResponseCode());
            return read(conn.getInputStream());
        });
        // At most 200 idle rounds. page.get then blocks if the request is still running, and it
        // rethrows the worker's failed assertions wrapped in ExecutionException.
        for (int i = 0; i < 200 && !page.isDone(); i++) {
            idle();
        }
        pool.shutdown();
        assertTrue(page.get(), page.get().contains("<h1>家用机器人走进厨房</h1>"));
        // onDestroy is called directly to end the service that was created by hand above.
        service.onDestroy();
    }

    @Test
    public void httpMonitorReportsEachRequestToTrackerAndReporter() throws Exception {
        // Clearing the log first means only the two requests below are counted under each tag.
        ShadowLog.clear();
        Context context = RuntimeEnvironment.getApplication();
        // The first channel request goes out while the network is available.
        await(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the second request is reported as a failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        await(context);

        List<String> tracked = messages("EventTracker");
        List<String> reported = messages("StatReporter");
        assertEquals(tracked.toString(), 2, tracked.size());
        // The online request is tracked as a duration event named app_interface_info. It carries
        // the channel URL without its scheme, plus success flag 1.
        assertTrue(tracked.get(0), tracked.get(0).startsWith("duration app_interface_info ")
                && tracked.get(0).contains("url=wxtop.sa.news.example/channel?mid=")
                && tracked.get(0).contains("http_success_flag=1"));
        // The offline request carries flag 0 and, as its throwable type, the class name of the
        // exception raised.
        assertTrue(tracked.get(1), tracked.get(1).contains("http_success_flag=0")
                && tracked.get(1).contains("http_throwable_type=com.taltevel.common.async.http.RequestException"));
        assertEquals(2, reported.size());
        for (int i = 0; i < 2; i++) {
            // The payload follows "data=1:", which is seven characters, hence the +7. It is
            // URL-safe Base64 of UTF-8 JSON.
            String data = reported.get(i).substring(reported.get(i).indexOf("data=1:") + 7);
            JSONObject json = new JSONObject(new String(Base64.decode(data, Base64.URL_SAFE), "UTF-8"));
            assertTrue(reported.get(i), reported.get(i).startsWith("report type=0 "));
            // Index 0 is the online request and index 1 the offline one. The flag arrives in the
            // JSON as a string.
            assertEquals(i == 0 ? "1" : "0", json.getString("http_success_flag"));
            assertTrue(json.getString("url").startsWith("wxtop.sa.news.example/channel?mid="));
        }
    }

    /**
     * Sends one getChannels request and waits until either callback fires, since both set done.
     * The one-element array lets the anonymous callback write a flag the enclosing method can
     * read.
     */
    private static void await(Context context) throws InterruptedException {
        final boolean[] done = {false};
        ApiFactory.getService().getChannels(context, true, new Callback<ChannelListEntity>() {
            @Override
            public void onSuccess(ChannelListEntity data) {
                done[0] = true;
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            idle();
        }
        assertTrue(done[0]);
    }

    /**
     * Collects the message texts logged under tag, in the order ShadowLog kept them.
     */
    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Copies until read reports no more bytes, then decodes everything at once as UTF-8. Decoding
     * at the end keeps multibyte characters intact when they are split across two buffer reads.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
