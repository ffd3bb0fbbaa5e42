/*
 * Robolectric tests of where the splash screen goes next. The cases are the start-page ad, its
 * skip button, a click on the ad, the 3 s timer, BACK and the introduction flag. goesOnOnce reads
 * the next started screen and then advances the looper 4 s to prove that the timer starts nothing
 * more. The ad test waits for AdManager's config and for the download flag kept in AppPrefs, keyed
 * by the MD5 of the image URL, before it expects the ad view. tearDown turns the introduction flag
 * off so later tests launch the usual way.
 */
package com.evrovan.qudu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.scheme.QuduScheme;
import com.evrovan.qudu.config.AdManager;
import com.taltevel.common.util.UrlUtil;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the ad image is decoded from its file
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
    }

    @After
    public void tearDown() {
        FeatureFlags.introductionEnabled = false;
        NewsServer.stop();
    }

    /**
     * setup() resumes the activity, so the splash timer is running when this returns.
     */
    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The next screen started, and that nothing more starts once the 3 s timer would have run. */
    private static String goesOnOnce(SplashActivity splash) {
        // Throws NullPointerException if nothing has been started yet.
        String next = shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
        // Four seconds of looper time is past the 3 s timer, so a second start, if any, would
        // appear here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
        return next;
    }

    @Test
    public void startPageAdShowsOnceDownloadedAndSkipClickAndTimerEachGoOnOnce() throws Exception {
        assertEquals(MainActivity.class.getName(), goesOnOnce(launch()));
        MainActivityTest.await(() -> AdManager.getInstance().getStartPageConfig() != null);
        String key = UrlUtil.md5(AdManager.getInstance().getStartPageConfig().getImageUrl());
        // The ad image counts as present only once AppPrefs records its download under this key.
        if (!AppPrefs.getInstance().isSplashAdImgDownloadStatus(key)) {
            assertEquals(MainActivity.class.getName(), goesOnOnce(launch())); // downloads for the next launch
        }
        MainActivityTest.await(() -> AppPrefs.getInstance().isSplashAdImgDownloadStatus(key));

        SplashActivity skip = launch();
        // With the image saved, the splash shows the ad view.
        assertNotNull(skip.findViewById(R.id.iv_splash_ad));
        skip.findViewById(R.id.splash_skip).performClick();
        assertEquals(MainActivity.class.getName(), goesOnOnce(skip));

        SplashActivity click = launch();
        // A lone ACTION_UP on the ad is enough to open QuduScheme.
        click.findViewById(R.id.iv_splash_ad).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(QuduScheme.class.getName(), goesOnOnce(click));

        SplashActivity timer = launch();
        // At 2.9 s nothing has started. Another 200 ms crosses 3 s, and only then does the timer
        // open MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(timer).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), goesOnOnce(timer));

        // BACK while the ad shows: the splash is left, and the timer starts nothing afterwards.
        ActivityController<SplashActivity> back = Robolectric.buildActivity(SplashActivity.class).setup();
        back.get().onBackPressed();
        back.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The activity was destroyed, and 4 s more of looper time still starts nothing.
        assertNull(shadowOf(back.get()).getNextStartedActivity());
    }

    @Test
    public void introductionOpensOnceWhenItsFlagIsSet() {
        FeatureFlags.introductionEnabled = true;
        // With the flag on, the first launch goes to the introduction instead of MainActivity.
        assertEquals(IntroductionActivity.class.getName(), goesOnOnce(launch()));
        SplashActivity second = launch();
        // Waiting 3.1 s of looper time lets the 3 s timer fire before the next screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100)); // the ad fetched meanwhile may show first
        assertEquals(MainActivity.class.getName(), goesOnOnce(second));
    }
}
