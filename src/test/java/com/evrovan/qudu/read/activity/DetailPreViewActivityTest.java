/*
 * Drives DetailPreViewActivity under Robolectric with two image URLs: GOOD, which NewsServer is
 * expected to serve, and BAD, which is expected to fail. The activity opens on the first image and
 * the test waits for it to load, saves it and checks the saved file. It then moves to the second
 * image, waits for its retry layout, expects the save to fail, and checks that retry hides that
 * layout. Last, it checks that the page past the final photo snaps back. setUp resets the
 * ImageFetcher singleton before ImageLoader.init so that every test gets a freshly initialised
 * loader.
 */
package com.evrovan.qudu.read.activity;

import static com.evrovan.qudu.read.activity.ReadDetailActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.taltevel.common.imagecache.ImageFetcher;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.util.UrlUtil;
import com.taltevel.common.zoomimagegroup.ViewPagerEx2;
import com.taltevel.common.zoomimagegroup.TouchImageView;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DetailPreViewActivityTest {
    /**
     * GOOD is expected to load and save. BAD is expected to fail loading, so its page shows the
     * retry layout and a save on it is refused.
     */
    static final String GOOD = "http://cdn.example/img/33aa66-4-0.png";
    static final String BAD = "http://cdn.example/none/4-1.png";

    @Before
    public void setUp() throws Exception {
        NewsServer.start();
        // The image loader is a process singleton: start it afresh on this test app's cache dir, as a new process does.
        ReflectionHelpers.setStaticField(ImageFetcher.class, "instance", null);
        ImageLoader.init(RuntimeEnvironment.getApplication(), CacheDirUtils.getCacheDirPath());
    }

    @After
    public void tearDown() {
        NewsServer.stop();
    }

    /**
     * The pager holds only some of its pages as children, and child order need not follow adapter
     * position, so the page is found by its TouchImageView's source URL. The tips page has no
     * gallerySubImage and is skipped. The method returns null when no attached page matches, and
     * callers dereference the result directly.
     */
    private static View page(ViewPagerEx2 pager, String url) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View image = pager.getChildAt(i).findViewById(R.id.gallerySubImage);
            if (image != null && url.equals(((TouchImageView) image).getImageSrcUrl())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void pagesImagesSavesRetriesAndEndsOnTips() throws Exception {
        // As the bridge's weixin_openImageList starts it (JSInvokerImplTest).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailPreViewActivity.class)
                .putExtra(DetailPreViewActivity.PREVIEW_IMAGE_KEY, new ArrayList<>(Arrays.asList(GOOD, BAD)))
                .putExtra(DetailPreViewActivity.PHOTO_ITEM_CLICK_INDEX, 0);
        DetailPreViewActivity activity = Robolectric.buildActivity(DetailPreViewActivity.class, intent).setup().get();
        ViewPagerEx2 pager = (ViewPagerEx2) activity.findViewById(R.id.vp_read_zoom_image_detail_viewpager);
        TextView save = (TextView) activity.findViewById(R.id.tv_read_zoom_download);
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.tv_read_zoom_number)).getText().toString());
        // The save button turns to this colour once the current image has loaded. The loop polls
        // up to 100 idle rounds, each 100 ms of looper time, and then clicks anyway, so a load
        // that never finishes shows up as a wrong toast.
        int enabled = activity.getResources().getColor(R.color.text_f0f0f0);
        for (int i = 0; i < 100 && save.getCurrentTextColor() != enabled; i++) {
            idle(1);
        }
        save.performClick();
        assertEquals(activity.getString(R.string.download_sucess_tips), ShadowToast.getTextOfLatestToast());
        // File.length() is 0 for a missing file, so this check fails both when the save wrote
        // nothing and when it wrote to a different name.
        assertTrue(new File(CacheDirUtils.getDownloadDir() + UrlUtil.toFileName(GOOD) + ".jpg").length() > 0);

        pager.setCurrentItem(1);
        // The counter is read straight after setCurrentItem, so it must update synchronously on
        // the page change.
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.tv_read_zoom_number)).getText().toString());
        View retry = page(pager, BAD).findViewById(R.id.zoom_img_retry_layout);
        // Same polling bound as the colour wait above; the assertion that follows turns a timeout
        // into a failure.
        for (int i = 0; i < 100 && retry.getVisibility() != View.VISIBLE; i++) {
            idle(1);
        }
        assertEquals(View.VISIBLE, retry.getVisibility());
        save.performClick();
        assertEquals(activity.getString(R.string.download_fail_tips), ShadowToast.getTextOfLatestToast());
        // page() is looked up again here because the pager may re-lay out its children. The retry
        // layout must go GONE at once, before any reload result arrives.
        page(pager, BAD).findViewById(R.id.zoom_img_retry).performClick();
        assertEquals(View.GONE, retry.getVisibility());

        // Past the last photo lies the tips page; the pager springs back to the last photo.
        View tips = null;
        // The loop keeps the last child without a gallerySubImage. Only the appended tips page
        // lacks one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.gallerySubImage) == null) {
                tips = pager.getChildAt(i);
            }
        }
        assertTrue(tips != null);
        // Index 2 is the tips page. The pager ends on index 1, the last photo, rather than staying
        // on the tips page.
        pager.setCurrentItem(2);
        assertEquals(1, pager.getCurrentItem());
    }
}
