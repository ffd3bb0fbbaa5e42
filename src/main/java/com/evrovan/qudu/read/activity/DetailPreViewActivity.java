/*
 * Shows a list of image URLs as a swipeable full-screen gallery that opens on the tapped image,
 * with a "current/total" counter and a save button. gotoActivity puts the URL list and index into
 * the intent, and onCreate then builds the page from them. Adapter callbacks keep
 * mCanDownloadCurrentImg in step with whether the visible page's bitmap has loaded. The save click
 * copies the cached file for mCurrScreen into the download directory only while that flag is set.
 * Tapping an image or pressing back closes the page with the same exit animation.
 */
package com.evrovan.qudu.read.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.widget.STextView;
import com.taltevel.common.imagecache.ImageCacheKeys;
import com.taltevel.common.util.FileUtils;
import com.taltevel.common.util.ScreenUtils;
import com.taltevel.common.util.ToastUtil;
import com.taltevel.common.util.UrlUtil;
import com.taltevel.common.zoomimagegroup.ImageDetailViewPagerAdapter;
import com.taltevel.common.zoomimagegroup.TouchImageView;
import com.taltevel.common.zoomimagegroup.ViewPagerEx2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：点击查看图片大图
 */
public class DetailPreViewActivity extends BaseActivity {
    //PREVIEW_IMAGE_KEY是直接传递的图片url
    public static final String PREVIEW_IMAGE_KEY = "preview_image_key";
    //PREVIEW_IMAGE是每张图片数据Bundle中图片url的key
    public static final String PREVIEW_IMAGE = "preview_image";
    /**
     * Intent key for the position of the tapped image; parseIntent resets it to 0 when it is out
     * of range.
     */
    public static final String PHOTO_ITEM_CLICK_INDEX = "photo_item_click_index";

    private ViewPagerEx2 mVpReadZoomImageDetailViewpager;
    private STextView mTvReadZoomNumber;//上面显示的数量
    private STextView mTvReadZoomDownload;

    protected ImageDetailViewPagerAdapter mImageDetailViewPagerAdapter;//内容适配器
    /**
     * One Bundle per URL, holding the URL under PREVIEW_IMAGE, in the same order as mImageUrl;
     * built in addImage and handed to the adapter.
     */
    protected List<Bundle> mDataList;//内容滑动数据源

    //记录当前的页
    private int mCurrScreen = 0;

    private List<String> mImageUrl;//原始图片的url
    /**
     * Starting page after parseIntent has range-checked it, and the initial value of mCurrScreen.
     */
    private int mImgIndex;//被点击的图片在滑动图库中的当前位置
    /**
     * Number of pages, 0 when the intent had no URL list; onPageSelected uses it to clamp the
     * position to the last page.
     */
    private int mImageCount;
    //下载按钮是否可以点击
    private boolean mCanDownloadCurrentImg = false;

    /**
     * Static, so the dp-to-px conversion runs once per process and is shared by every instance.
     */
    private static int mViewPagerMargin = 0;

    /**
     * 功能描述：跳转到本页
     *
     * @param context 上下文环境
     * @param urls    图片的url地址
     * @param index   图片点击第几张
     */
    public static void gotoActivity(Context context, ArrayList<String> urls, int index, int backToActivityType) {
        Intent intent = new Intent(context, DetailPreViewActivity.class);
        intent.putExtra(PREVIEW_IMAGE_KEY, urls);
        intent.putExtra(PHOTO_ITEM_CLICK_INDEX, index);
        //回退时跳转指定activity
        intent.putExtra("back_to_activity_type", backToActivityType);
        // SINGLE_TOP makes Android reuse an instance already on top of the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        // Only an Activity can set its transition, so other contexts start the page with the
        // default animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.popup_enter, R.anim.popup_exit);
        }
    }

    /**
     * Uses back-to-activity type 0.
     */
    public static void gotoActivity(Context context, ArrayList<String> urls, int index) {
        gotoActivity(context, urls, index, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_zoom_detailpreview);
        // Order matters: parseIntent fills mImageUrl and mCurrScreen, initViews finds the views,
        // and initComponet creates the adapter before initListener attaches to it. addImage comes
        // last because it needs all of these.
        parseIntent(getIntent());
        initViews();
        initComponet();
        initListener();
        addImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.onEvent("bigpic_pageview");
    }

    @Override
    protected void onDestroy() {
        if (mImageUrl != null) {
            mImageUrl.clear();
            mImageUrl = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is handled on key up: the page closes with no enter animation and a dedicated exit
        // animation, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.popup_exit_for_detailpreview);
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    private void initComponet() {
        mImageDetailViewPagerAdapter = new ImageDetailViewPagerAdapter(DetailPreViewActivity.this);
        mVpReadZoomImageDetailViewpager.setAdapter(mImageDetailViewPagerAdapter);
        mVpReadZoomImageDetailViewpager.setPageMargin(getViewPagerMargin());
    }

    private void initListener() {
        mImageDetailViewPagerAdapter.setOnItemViewCreatedListener(new ImageDetailViewPagerAdapter.OnItemViewCreatedListener() {
            @Override
            public void onItemViewCreated(final int position, Bundle bundle, TouchImageView imageView) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(0, R.anim.popup_exit_for_detailpreview);
                    }
                });
            }
        });

        mImageDetailViewPagerAdapter.setOnImageStateListener(new ImageDetailViewPagerAdapter.OnImageStateListener() {
            @Override
            public void onImageLoaded(String currentImageUrl) {
                if (mVpReadZoomImageDetailViewpager == null || mTvReadZoomDownload == null) {
                    return;
                }
                TouchImageView currentImageView = (TouchImageView) mVpReadZoomImageDetailViewpager.getCurrentView();
                // Enables saving only when the image that finished loading is the one now on
                // screen. A load finishing for an off-screen neighbour leaves the flag and the
                // colour unchanged.
                if (currentImageView != null && !TextUtils.isEmpty(currentImageView.getImageSrcUrl()) && currentImageUrl.equals(currentImageView.getImageSrcUrl())) {
                    mCanDownloadCurrentImg = true;

                    mTvReadZoomDownload.setTextColor(getResources().getColor(R.color.text_f0f0f0));
                }
            }

            @Override
            public void onCurrentViewChanged(TouchImageView currentImageView) {
                if (currentImageView == null || mTvReadZoomDownload == null) {
                    return;
                }
                // On every page switch the button state is recomputed from whether that page
                // already has a bitmap: f0f0f0 text means enabled and 4c4c4c means disabled.
                if (currentImageView.hasBitmap()) {
                    mCanDownloadCurrentImg = true;
                    mTvReadZoomDownload.setTextColor(getResources().getColor(R.color.text_f0f0f0));
                } else {
                    mCanDownloadCurrentImg = false;
                    mTvReadZoomDownload.setTextColor(getResources().getColor(R.color.text_4c4c4c));
                }
            }
        });

        mVpReadZoomImageDetailViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clamps overshoot. With 3 images, a selected position of 3 sends the pager back
                // to 2, and mCurrScreen and the counter are not updated for position 3.
                if (position > mImageCount - 1) {
                    mVpReadZoomImageDetailViewpager.setCurrentItem(mImageCount - 1);
                } else {
                    mCurrScreen = position;
                    setImageShowNumber(mCurrScreen);
                    EventTracker.onEvent("bigpic_pic_count");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTvReadZoomDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent("bigpic_pic_save");
                // Needs both the flag and a bitmap in the pager; otherwise it shows the failure
                // toast.
                if (mCanDownloadCurrentImg && mVpReadZoomImageDetailViewpager.getCurrentBitmap() != null) {
                    // The target name comes from the URL through UrlUtil.toFileName plus ".jpg".
                    // The source is the image cache file, named by its cache key with a ".0"
                    // suffix, so the saved file is the already-downloaded copy.
                    String downloadPath = CacheDirUtils.getDownloadDir() + UrlUtil.toFileName(mImageUrl.get(mCurrScreen)) + ".jpg";
                    String imageCachePath = CacheDirUtils.getImageCacheDir() +
                            ImageCacheKeys.getCacheKey(mImageUrl.get(mCurrScreen)) + ".0";
                    if (FileUtils.copyFile(imageCachePath, downloadPath, false)) {
                        // The media scanner broadcast makes the new file visible to gallery apps.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(downloadPath)));
                        sendBroadcast(intent);
                        ToastUtil.show(DetailPreViewActivity.this, R.string.download_sucess_tips);
                    } else {
                        ToastUtil.show(DetailPreViewActivity.this, R.string.download_fail_tips);
                    }
                } else {
                    ToastUtil.show(DetailPreViewActivity.this, R.string.download_fail_tips);
                }
            }
        });
    }

    /**
     * 功能描述：设置当前是多少张
     *
     * @param currentCount 第currentCount张
     */
    protected void setImageShowNumber(int currentCount) {
        // Shows a 1-based counter: currentCount 2 with 5 URLs prints "3/5". An index at or past
        // the list size hides it.
        if (mTvReadZoomNumber != null && mImageUrl != null && currentCount < mImageUrl.size()) {
            mTvReadZoomNumber.setVisibility(View.VISIBLE);
            mTvReadZoomNumber.setText(currentCount + 1 + "/" + mImageUrl.size());
        } else {
            mTvReadZoomNumber.setVisibility(View.GONE);
        }
    }

    //初始化变量值
    private void parseIntent(Intent intent) {
        mImageUrl = intent.getStringArrayListExtra(PREVIEW_IMAGE_KEY);
        mImgIndex = intent.getIntExtra(PHOTO_ITEM_CLICK_INDEX, 0);
        // An out-of-range index falls back to the first image: with 3 URLs, index 5 or -1 becomes
        // 0. With no list, the index is kept as given.
        if (mImageUrl != null && (mImgIndex > mImageUrl.size() - 1 || mImgIndex < 0)) {
            mImgIndex = 0;
        }
        mCurrScreen = mImgIndex;
    }

    public static int getViewPagerMargin() {
        if (mViewPagerMargin <= 0) {
            // The margin between pager pages, 10dp converted to pixels on first use.
            mViewPagerMargin = ScreenUtils.dp2px(10.0F);
        }
        return mViewPagerMargin;
    }

    private void initViews() {
        mVpReadZoomImageDetailViewpager = (ViewPagerEx2) findViewById(R.id.vp_read_zoom_image_detail_viewpager);
        mTvReadZoomNumber = (STextView) findViewById(R.id.tv_read_zoom_number);
        mTvReadZoomDownload = (STextView) findViewById(R.id.tv_read_zoom_download);
    }

    private void addImage() {
        if (mImageUrl == null) {
            mImageCount = 0;
        } else {
            mImageCount = mImageUrl.size();
        }
        // With no URLs the list stays empty, so the adapter gets zero pages.
        mDataList = new ArrayList<Bundle>(mImageCount);
        for (int i = 0; i < mImageCount; i++) {
            Bundle addimg = new Bundle();
            addimg.putString(PREVIEW_IMAGE, mImageUrl.get(i));
            mDataList.add(addimg);
        }

        mImageDetailViewPagerAdapter.setData(mDataList);
        // The last index is size minus 1, which is -1 when the list is empty.
        mVpReadZoomImageDetailViewpager.setLastIndex(mDataList.size() - 1);
        // The current item is set after the adapter has its data and before the counter, so both
        // show the clamped starting page.
        mVpReadZoomImageDetailViewpager.setCurrentItem(mCurrScreen);
        setImageShowNumber(mCurrScreen);
        mImageDetailViewPagerAdapter.notifyDataSetChanged();
    }
}
