package com.evrovan.qudu.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.qudu.app.MainActivity;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** GETs the url on another thread while the main looper runs; answers "<status> <body>". */
    private static String get(final String url) throws Exception {
        FutureTask<String> task = new FutureTask<String>(() -> {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return con.getResponseCode() + " " + new String(out.toByteArray(), "ISO-8859-1");
        });
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    private static String cachedArticle() {
        for (int id = 1; id < 60; id++) {
            String link = "http://sa.news.example/wxpage/tc.php?id=" + id;
            if (OfflineCache.hasKey(com.taltevel.common.util.UrlUtil.toKey(link))) {
                return link;
            }
        }
        return null;
    }

    @Test
    public void feedArticlesAndImagesFetchedInBackgroundAreServedLocallyWithoutNetwork() throws Exception {
        com.evrovan.qudu.update.UpdateManagerTest.startServer();
        // The fetcher is process-wide: drop requests an earlier test left waiting on its main looper.
        java.lang.reflect.Field pending = OfflineManager.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        ((java.util.Map<?, ?>) pending.get(OfflineProvider.getFetcher())).clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The list prefetches the articles on screen (a channel's articles) with their thumbnails.
        final String[] openLink = new String[1];
        assertTrue(await(() -> (openLink[0] = cachedArticle()) != null));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NewsServer.stop();

        ReadHttpService service = Robolectric.buildService(ReadHttpService.class).create().get();
        ReadHttpService.LocalBinder binder = (ReadHttpService.LocalBinder) service.onBind(null);
        String page = get(binder.rewriteHost(openLink[0]));
        assertTrue(page, page.startsWith("200 "));
        Matcher img = Pattern.compile("data-src=\"([^\"]*dllocalimg[^\"]*)\"").matcher(page);
        assertTrue(page, img.find());
        String image = get(img.group(1));
        assertTrue(image.substring(0, 20), image.startsWith("200 \u0089PNG"));
        service.onDestroy();
    }
}
