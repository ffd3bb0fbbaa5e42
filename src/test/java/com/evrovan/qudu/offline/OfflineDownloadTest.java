/*
 * Tests offline reading. OfflineProvider's fetcher prefetches articles into OfflineCache.
 * ReadHttpService is a local HTTP server that serves the cached page and its rewritten image URLs,
 * which keeps working after NewsServer stops. One test raises a pending normal-priority fetch to
 * high priority and expects its callback to be answered. Another checks the page resources that
 * MainActivity stores under files/resource, and that update() downloads again only a file the
 * server changed.
 */
package com.evrovan.qudu.offline;

import static com.evrovan.qudu.update.UpdateManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.base.net.FailedInfo;
import com.taltevel.common.async.http.ThrowingRunnable;
import com.taltevel.common.net.http.HttpClientConfig;

import newsserver.NewsServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    @After
    public void tearDown() {
        NewsServer.stop();
    }


    /** GETs the url on another thread while the main looper runs; answers "<status> <body>". */
    private static String get(final String url) throws Exception {
        FutureTask<String> task = new FutureTask<String>(() -> {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop stops when read returns -1, or at once when no stream was given.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return con.getResponseCode() + " " + new String(out.toByteArray(), "ISO-8859-1");
        });
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    @Test
    public void articlesPrefetchedInBackgroundAndTheirImagesAreServedLocallyWithoutNetwork() throws Exception {
        NewsServer.start();
        // The fetcher is process-wide: drop requests an earlier test left waiting on its main looper.
        java.lang.reflect.Field pending = OfflineManager.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        ((java.util.Map<?, ?>) pending.get(OfflineProvider.getFetcher())).clear();
        // As the read list prefetches the articles on screen: normal priority, no callback.
        final String link = "http://sa.news.example/wxpage/tc.php?id=2";
        OfflineProvider.getFetcher().fetch(RuntimeEnvironment.getApplication(), link, false, null);
        // The article counts as prefetched once the cache holds the key UrlUtil.toKey derives from
        // its link.
        assertTrue(await(() -> OfflineCache.hasKey(com.taltevel.common.util.UrlUtil.toKey(link))));
        ReadHttpService service = Robolectric.buildService(ReadHttpService.class).create().get();
        ReadHttpService.LocalBinder binder = (ReadHttpService.LocalBinder) service.onBind(null);
        // rewriteHost points the article link at the local service. The regex captures the first
        // data-src URL that contains dllocalimg, meaning an image URL already rewritten to the
        // local service.
        Matcher img = Pattern.compile("data-src=\"([^\"]*dllocalimg[^\"]*)\"").matcher(get(binder.rewriteHost(link)));
        assertTrue(img.find());
        assertTrue(get(img.group(1)).startsWith("200 \u0089PNG"));
        // An https image goes through the same local http service.
        Matcher https = Pattern.compile("\"(.*)\"").matcher(OfflineUrls.rewriteImageSrc(
                "data-src=\"https://cdn.example/img/3366cc-2-9.png\"", service.server.getListeningPort()));
        assertTrue(https.find() && get(https.group(1)).startsWith("200 \u0089PNG"));
        // With NewsServer stopped, every request below can only be answered from the local caches.
        NewsServer.stop();

        // No network now: the page and its image come from the article cache and the image disk cache.
        String page = get(binder.rewriteHost(link));
        assertTrue(page, page.startsWith("200 ") && page.contains(img.group(1)));
        String image = get(img.group(1));
        assertTrue(image.substring(0, 20), image.startsWith("200 \u0089PNG"));
        // An image neither cached nor reachable is answered with an error, not a dropped connection.
        assertTrue(get(img.group(1).replace(".png", "-gone.png")).startsWith("500 "));
        service.onDestroy();
    }

    @Test
    public void aCallerRaisingItsOwnPendingFetchToHighPriorityIsAnswered() throws Exception {
        NewsServer.start();
        // Requests wait here until the gate opens, so the normal-priority GET is still running when it is raised.
        final CountDownLatch gate = new CountDownLatch(1);
        ThrowingRunnable checker = HttpClientConfig.getNetworkChecker();
        // The network check is replaced with a wait on the gate, so every request blocks there.
        // The finally block restores the old checker, so later tests are not left blocked.
        HttpClientConfig.setNetworkChecker(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        try {
            final String link = "http://sa.news.example/wxpage/tc.php?id=3&raised=1";
            // A one-slot array lets the anonymous callback store its result.
            final String[] answer = {null};
            OfflineCallback callback = new OfflineCallback() {
                @Override
                public void onSuccess(String content, String articleId) {
                    answer[0] = content;
                }

                @Override
                public void onError(FailedInfo failedInfo, String result, String articleId) {
                    answer[0] = "error";
                }
            };
            java.lang.reflect.Field pending = OfflineManager.class.getDeclaredField("pendingRequests");
            pending.setAccessible(true);
            final java.util.Map<?, ?> requests = (java.util.Map<?, ?>) pending.get(OfflineProvider.getFetcher());
            OfflineProvider.getFetcher().fetch(RuntimeEnvironment.getApplication(), link, false, callback);
            // Waits until the normal-priority request is registered under its link before raising
            // it.
            assertTrue(await(() -> requests.containsKey(link)));
            final Object entry = requests.get(link);
            final java.lang.reflect.Field high = entry.getClass().getDeclaredField("highPriority");
            high.setAccessible(true);
            // A second fetch for the same link with high priority must flip the existing entry's
            // highPriority flag rather than add a new entry.
            OfflineProvider.getFetcher().fetch(RuntimeEnvironment.getApplication(), link, true, callback);
            assertTrue(await(() -> high.getBoolean(entry)));
            Thread.sleep(300); // the GET's cancel runs on a thread of its own
            // Opening the gate lets the held request go through, so the callback fires.
            gate.countDown();
            assertTrue(await(() -> answer[0] != null));
            // The answer must be page content with a closing h1, not the "error" marker set by
            // onError.
            assertTrue(answer[0], answer[0].contains("</h1>"));
        } finally {
            HttpClientConfig.setNetworkChecker(checker);
        }
    }

    /** The file's text, or "" while it is missing. */
    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void mainStoresThePageResourcesWhichAreServedOfflineAndAChangedOneIsFetchedAgain() throws Exception {
        NewsServer.start();
        ReadHttpService service = Robolectric.buildService(ReadHttpService.class).create().get();
        ReadHttpService.LocalBinder binder = (ReadHttpService.LocalBinder) service.onBind(null);
        // Setting up MainActivity starts the download of page resources into files/resource.
        Robolectric.buildActivity(MainActivity.class).setup();
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "resource");
        final String[] names = {"css/article.css", "js/article.js", "images/loading.png"};
        // Each of the three names must be both recorded in ResTable and present on disk.
        assertTrue(await(() -> Arrays.stream(names).allMatch(n -> ResTable.isCached(n) && new File(dir, n).exists())));
        // The server's own copy of the stylesheet is read from the stubs/newsserver tree to
        // compare bytes.
        String css = read(new File("stubs/newsserver/wxpage/css/article.css"));
        assertEquals(css, read(new File(dir, "css/article.css")));
        NewsServer.stop();

        // With the server down, the stylesheet must still be served with status 200 and exactly
        // the stored text.
        assertEquals("200 " + css, get(binder.rewriteHost("http://sa.news.example/wxpage/css/article.css")));
        assertTrue(get(binder.rewriteHost("http://sa.news.example/wxpage/images/loading.png")).startsWith("200 \u0089PNG"));

        NewsServer.start();
        NewsServer.publish("js/article.js", "// changed".getBytes("UTF-8"));
        OfflineProvider.getResourceStore().update();
        assertTrue(await(() -> "// changed".equals(read(new File(dir, "js/article.js")))));
        // Only the changed script is requested again. The unchanged stylesheet must see no request
        // at all from the restarted server.
        assertEquals(1, NewsServer.requests("wxpage/js/article.js").size());
        assertEquals(0, NewsServer.requests("wxpage/css/article.css").size());
        service.onDestroy();
    }
}
