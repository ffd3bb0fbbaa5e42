/*
 * Launch screen that shows a start-page ad only if its image was fully downloaded on an earlier
 * launch, and otherwise forwards straight to the next screen. When an ad is configured but not
 * cached, it starts the download for a later launch. While the ad shows, a delayed message, the
 * skip button or a tap on the ad leaves the screen. gotoMainActivity and onAdClick cancel the
 * pending message and null mHandler, as onDestroy does. A base-config request is also sent 500 ms
 * after creation.
 */
package com.evrovan.qudu.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.net.Singleton;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.base.scheme.QuduScheme;
import com.evrovan.qudu.base.scheme.SchemeFactory;
import com.evrovan.qudu.base.scheme.SchemeIntent;
import com.evrovan.qudu.config.AdManager;
import com.evrovan.qudu.config.BaseConfigHandler;
import com.evrovan.qudu.config.StartPageConfig;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.net.http.handler.FileResponseHandler;
import com.taltevel.common.util.UrlUtil;

import java.io.File;

import org.apache.http.Header;

/*
    预登陆页面：
    1. 显示广告（如果有）
    2. 做一些每次登陆都必须的初始化

    [思考]
    1. 是否需要支持多种跳转情况？
*/
public class SplashActivity extends BaseActivity {

    /**
     * How long the ad stays before the delayed MSG_ID_GOTO_MAIN fires, in milliseconds.
     */
    private static final long RESIDENCE_TIME_AD = 3000;

    private static final int MSG_ID_GOTO_MAIN = 1;

    public static final String INTENT_KEY_FROM = "from";

    public static final int FROM_SHORTCUT = 1;

    /**
     * Created on the UI thread when the activity is constructed, so the delayed message runs
     * gotoMainActivity on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_GOTO_MAIN:
                    gotoMainActivity();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launches from a shortcut pass FROM_SHORTCUT under "from"; any other or missing value
        // (default 0) is not counted.
        if (getIntent().getIntExtra(INTENT_KEY_FROM, 0) == FROM_SHORTCUT) {
            EventTracker.onEvent("shortcut_qudu");
        }

        getBaseConfig();
        EventTracker.onLaunch(SplashActivity.this);

        //广告相关
        String imgFilePath = getAdImageFilePath();

        //确定是否要显示广告指示图,引导页面
        boolean isFileImageExist = !TextUtils.isEmpty(imgFilePath);

        // A non-empty path means the image is downloaded and flagged. On the first launch with a
        // new ad this is false, so the app goes straight on while the download runs.
        if (isFileImageExist) {
            setContentView(R.layout.activity_splash_ad);

            ImageView adImgV = (ImageView) findViewById(R.id.iv_splash_ad);

            Uri uri = Uri.fromFile(new File(imgFilePath));
            adImgV.setImageURI(uri);

            // The listener acts on ACTION_UP only and returns false for other actions, so pressing
            // alone does nothing.
            adImgV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_UP) {
                        Logger.debug("SplashActivity -> StartPageConfig ad img is clicked.");
                        onAdClick();
                        EventTracker.onEvent("loadingpage_ad");
                        return true;
                    }

                    return false;
                }
            });

            //跳过按钮
            View skipView = findViewById(R.id.splash_skip);
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("SplashActivity -> StartPageConfig skip is clicked.");
                    gotoMainActivity();
                    EventTracker.onEvent("loadingpage_app");
                }
            });

            //自动跳转
            mHandler.sendEmptyMessageDelayed(MSG_ID_GOTO_MAIN, RESIDENCE_TIME_AD);
            EventTracker.onEvent("loadingpage_pageview");
        } else {
            gotoMainActivity();
        }
    }

    /**
     * Leaving with BACK while the ad shows ends the splash without gotoMainActivity; the pending
     * timer is dropped here so it cannot start the next page afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeMessages(MSG_ID_GOTO_MAIN);
            mHandler = null;
        }
    }

    private String getAdImageFilePath() {

        String imgFilePath = null;

        Logger.debug("SplashActivity -> getAdImageFilePath.");
        StartPageConfig adBean = AdManager.getInstance().getStartPageConfig();
        if (adBean != null) {
            Logger.debug("SplashActivity -> getAdImageFilePath, StartPageConfig : " + adBean.toString());
            String imgUrl = adBean.getImageUrl();
            if (!TextUtils.isEmpty(imgUrl)) {


                // The MD5 of the image URL names the cached file and keys the download flag, so a
                // new URL never reuses an old image.
                final String adKey = UrlUtil.md5(imgUrl);
                //重新构造ad图片地址，用ad图片urlMd5值来命名。
                String adImgPath = CacheDirUtils.getCacheDirPath() + adKey + ".jpg";

                AppPrefs sp = AppPrefs.getInstance();

                boolean adImgDownloadStatus = sp.isSplashAdImgDownloadStatus(adKey);

                // Both the flag and the file are required: the flag alone can outlive a deleted
                // cache file, and a file whose flag is false comes from a download that never
                // succeeded.
                if (adImgDownloadStatus && CacheDirUtils.isFileExist(adImgPath)) {
                    imgFilePath = adImgPath;
                } else {
                    //下载ad图片
                    try {
                        final File tmp = new File(adImgPath);
                        // The download writes to the same path. Exceptions or errors thrown while
                        // starting it are swallowed, and this launch returns null either way.
                        Singleton.getInstance().download(
                                imgUrl,
                                new FileResponseHandler(tmp) {

                                    @Override
                                    public void onStart() {
                                        Logger.debug("SplashActivity -> downloadAdImage  -> onStart.");
                                        // Cleared at start, so a download interrupted midway
                                        // leaves the image unused.
                                        AppPrefs.getInstance().setSplashAdImgDownloadStatus(adKey, false);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, File responseBody) {
                                        Logger.debug("SplashActivity -> downloadAdImage  -> onSuccess.");
                                        AppPrefs.getInstance().setSplashAdImgDownloadStatus(adKey, true);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable error, File responseBody) {
                                        Logger.debug("SplashActivity -> downloadAdImage  -> onFailure.");
                                        AppPrefs.getInstance().setSplashAdImgDownloadStatus(adKey, false);
                                    }

                                }
                        );
                    } catch (Exception e) {

                    } catch (Error e) {

                    }
                }
            }

        }

        return imgFilePath;

    }

    private void onAdClick() {
        String adType = "";
        String adParam = "";

        StartPageConfig adBean = AdManager.getInstance().getStartPageConfig();
        if (adBean != null) {
            adType = adBean.getAdType();
            adParam = adBean.getAdParam();
        }

        // Both a type and a parameter must be present; otherwise the tap behaves like skip.
        if (!TextUtils.isEmpty(adType) && !TextUtils.isEmpty(adParam)) {
            Logger.debug("SplashActivity -> onAdClick ad type : " + adType);
            Logger.debug("SplashActivity -> onAdClick ad result : " + adParam);

            // The pending auto-forward is cancelled before leaving, so the timer cannot also open
            // the next screen.
            if (mHandler != null) {
                mHandler.removeMessages(MSG_ID_GOTO_MAIN);
                mHandler = null;
            }
            Logger.trace();
            // adType is parsed as an integer to pick the SchemeIntent, which then parses adParam.
            SchemeIntent schemeIntent = SchemeFactory.create(Integer.parseInt(adType));
            schemeIntent.parseString(adParam);
            QuduScheme.gotoActivity(SplashActivity.this, schemeIntent, 1);
            overridePendingTransition(0, 0);
            finish();
            Logger.log("Falcon gotoWxhlineSchemeFromOutside");
        } else {
            gotoMainActivity();
        }
    }

    private void gotoMainActivity() {

        // Nulling mHandler after removing the message makes later calls, including onDestroy, skip
        // the removal.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_ID_GOTO_MAIN);
            mHandler = null;
        }

        Intent intent;
        // With introductionEnabled false the preference is never read; otherwise the introduction
        // shows once, because the flag is stored as false before it starts.
        if (FeatureFlags.introductionEnabled && AppPrefs.getInstance().getBoolean(AppPrefs.FLAG_NEED_SHOW_INTRODUCE_PAGE, true)) {
            AppPrefs.getInstance().putBoolean(AppPrefs.FLAG_NEED_SHOW_INTRODUCE_PAGE, false);
            intent = new Intent(SplashActivity.this, IntroductionActivity.class);
        } else {
            // onEnterMain is reported only on the path to MainActivity, not when the introduction
            // is shown.
            AppStartManager.getInstance().onEnterMain();
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void getBaseConfig() {
        // This handler is local and not cancelled in onDestroy, so the request goes out 500 ms
        // later even if the splash has already finished.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ApiFactory.getService().getConfig(1, new BaseConfigHandler());
            }
        }, 500);
    }
}
