/*
 * Runs the image loader end to end against a local HTTP server that serves one red PNG at /red.png
 * and answers 404 to every other path. setUp encodes a 40×30 red bitmap as PNG, starts the server
 * on a free loopback port and clears the static ImageFetcher "instance" field by reflection. It
 * then calls ImageLoader.init with an "img" folder under the app cache directory, so every test
 * begins from the same state. Each test starts loads through the ImageLoader.load builder and
 * checks views, callbacks, filters and cache files. Except for start(), results arrive later, so
 * the tests poll with waitFor, which runs main-looper tasks and also sleeps in real time.
 */
package com.taltevel.common.imagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Native graphics gives bitmaps real pixels, so compress produces genuine PNG bytes and getPixel
 * can read back the red colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    private HttpServer server;
    /**
     * The PNG bytes are shared by the server handler, which sends them, and by the assertions,
     * which compare cache files and filter reads against them byte for byte.
     */
    private byte[] png;
    private String base;
    /**
     * Disk cache entries are expected here as files named after the URL's cache key with ".0"
     * appended.
     */
    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        // The size 40×30 is what the later checks rely on: width 40 is asserted, and (20, 15) is
        // the centre pixel.
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        source.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();

        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath excludes any query string, so only the exact path /red.png counts as found.
            boolean found = exchange.getRequestURI().getPath().equals("/red.png");
            exchange.getResponseHeaders().set("Content-Type", found ? "image/png" : "text/plain");
            // A length of -1 tells HttpServer to send no body, so a 404 has headers only. A 200
            // declares exactly png.length bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            // Closing the response body ends the exchange. It must happen even for a 404, or the
            // client would wait for the response to finish.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(png);
                }
            }
        });
        server.start();
        // The port is read back from the server because port 0 was only resolved at bind time.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The fetcher is a process-wide singleton; each test initialises it for its own app.
        Field instance = ImageFetcher.class.getDeclaredField("instance");
        // The field is written by reflection, so this works even if it is private. Null is passed
        // as the target because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img");
        ImageLoader.init(RuntimeEnvironment.getApplication(), cacheDir.getAbsolutePath());
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port before the next test binds a
        // new one.
        server.stop(0);
    }

    @Test
    public void loadsIntoImageViewAndReportsBadUrl() throws Exception {
        // setup() drives the activity through create, start and resume, so content views attach to
        // a window and can later be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        final ImageView good = new ImageView(activity);
        final ImageView bad = new ImageView(activity);
        // The 100×100 layout params give each view a nonzero size once layout runs.
        root.addView(good, new ViewGroup.LayoutParams(100, 100));
        root.addView(bad, new ViewGroup.LayoutParams(100, 100));
        activity.setContentView(root);

        String goodUrl = base + "/red.png";
        String badUrl = base + "/missing.png";
        // A one-element array lets the lambda record the error type, since a lambda cannot assign
        // a local variable.
        final ErrorType[] error = new ErrorType[1];
        // Neither view is laid out yet, so both requests wait for the layout.
        ImageLoader.load(goodUrl).into(good);
        ImageLoader.load(badUrl).setErrorListener((url, type) -> error[0] = type).into(bad);

        // Both loads must settle before any check: the good view has a bitmap and the bad URL has
        // reported an error.
        waitFor(() -> CompatDrawable.getBitmap(good.getDrawable()) != null && error[0] != null);

        Bitmap shown = CompatDrawable.getBitmap(good.getDrawable());
        // The bitmap keeps its source width of 40 even though the view is 100 wide.
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(20, 15));
        // The disk entry must hold the downloaded bytes unchanged, not a re-encoded bitmap.
        assertArrayEquals(png, Files.readAllBytes(new File(cacheDir, ImageCacheKeys.getCacheKey(goodUrl) + ".0").toPath()));

        // A 404 is expected to be reported as HttpIoError, to leave the view without a drawable,
        // and to write no cache file.
        assertEquals(ErrorType.HttpIoError, error[0]);
        assertNull(bad.getDrawable());
        assertFalse(new File(cacheDir, ImageCacheKeys.getCacheKey(badUrl) + ".0").exists());
    }

    @Test
    public void startLoadsOnTheCallingThread() {
        final byte[][] read = new byte[1][];
        // The memory cache is turned off for this load. The filter reads every byte from the
        // descriptor it is handed, and true is returned.
        ImageLoader.load(base + "/red.png").memoryCache(false).filter(new BitmapFilter() {
            @Override
            public boolean onFileDescriptor(FileDescriptor fd) {
                try (FileInputStream input = new FileInputStream(fd)) {
                    read[0] = input.readAllBytes();
                } catch (IOException e) {
                    // Wrapping the IOException in an AssertionError turns a failed read into a
                    // test failure.
                    throw new AssertionError(e);
                }
                return true;
            }
        }).start();

        // There is no waitFor here: the filter is expected to have run before start() returns.
        assertNotNull(read[0]);
        assertArrayEquals(png, read[0]);
    }

    @Test
    public void aSecondLoadOfTheSameImageComesFromMemory() throws Exception {
        String url = base + "/red.png";
        // A CopyOnWriteArrayList lets onBitmap append while the test thread reads its size.
        // Entries 0 and 2 come from the first loads, 1 and 3 from the repeats.
        final List<CacheType> seen = new CopyOnWriteArrayList<CacheType>();
        BitmapFilter filter = new BitmapFilter() {
            @Override
            public boolean onBitmap(Bitmap bitmap, CacheType cacheType) {
                seen.add(cacheType);
                return false;
            }
        };
        // Each first load is delivered, after its bitmap went to memory, before the second starts.
        final int[] delivered = {0};
        // The callback counts deliveries, so the test can wait until a first load has finished
        // before starting its repeat.
        LoadCallback done = new LoadCallback() {
            @Override
            public void onLoaded(String loaded, Drawable drawable) {
                delivered[0]++;
            }

            @Override
            public void onError(String failed, ErrorType errorType) {
            }
        };
        ImageLoader.load(url).filter(filter).load(done);
        waitFor(() -> delivered[0] == 1);
        ImageLoader.load(url).filter(filter).load();
        // The repeat load has no callback, so the test waits on the filter's record instead.
        waitFor(() -> seen.size() == 2);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);
        root.addView(first, new ViewGroup.LayoutParams(100, 100));
        root.addView(second, new ViewGroup.LayoutParams(100, 100));
        activity.setContentView(root);
        // This is the same URL's third load, now into a view. Only the repeat that follows is
        // checked for a memory hit.
        ImageLoader.load(url).filter(filter).into(first, done);
        waitFor(() -> delivered[0] == 2);
        ImageLoader.load(url).filter(filter).into(second);
        waitFor(() -> seen.size() == 4);
        // Both repeats, the plain load() and the into(), must be served from memory.
        assertEquals(CacheType.Memory, seen.get(1));
        assertEquals(CacheType.Memory, seen.get(3));
    }

    /**
     * The condition is checked before each wait, so a condition that is already true returns at
     * once. The test fails with "timed out" after 10 seconds of real time.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor advances the main looper's simulated clock by 10 ms and runs the tasks that
            // fall due. The real sleep that follows gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
