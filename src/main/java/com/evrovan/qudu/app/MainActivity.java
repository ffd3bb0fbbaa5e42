/*
 * Hosts the home screen: a MainFragment feed in fl_main_container and a NavigationDrawerFragment
 * side menu inside a DrawerLayout. Menu taps come back through onNavigationDrawerItemSelected and
 * open the collection, comment, settings or feedback screens. A channel passed in the launching
 * intent or in a later one is read by getDataFromIntent and, unless it is the primary one, opened
 * in DiscoveryViewActivity. Push, offline, update and startup work runs two seconds after creation
 * rather than inside onCreate, and back must be pressed twice within about three seconds to exit.
 */
package com.evrovan.qudu.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.AppInitializer;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.collect.CollectListActivity;
import com.evrovan.qudu.comment.CommentListActivity;
import com.evrovan.qudu.discovery.DiscoveryViewActivity;
import com.evrovan.qudu.offline.OfflineProvider;
import com.evrovan.qudu.push.PushController;
import com.evrovan.qudu.read.fragment.MainFragment;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.setting.SettingActivity;
import com.evrovan.qudu.update.UpdateManager;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.qudu.utils.StartupHelper;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.ActivityHelper;

public class MainActivity extends BaseActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Extra key for a Serializable ChannelEntity; getDataFromIntent reads it.
     */
    public static final String JUMP_MAINACTIVITY_CHANNEL = "jump_mainactivity_channel";

    private static final String BACK_TO_ACTIVITY_TYPE = "back_to_activity_type";

    private MainFragment mMainFragment;
    //菜单
    private NavigationDrawerFragment mFgNavigationDrawer;
    private DrawerLayout mDrawerLayout;
    private boolean mIsDrawerLayoutOpen = false;

    /**
     * True for about three seconds after a first back press; a second back press in that window
     * calls exitApp.
     */
    private boolean mBackxist = false;

    public static void gotoActivity(Context context) {
        gotoActivity(context, 0, null);
    }

    /**
     * Both extras are added only when backToActivityType is 0 or more. The one-argument form
     * passes 0 and null, so it sends a null channel, which getDataFromIntent turns into the
     * default channel. A negative type sends no extras at all.
     */
    public static void gotoActivity(Context context, int backToActivityType, ChannelEntity channelEntity) {
        Intent intent = new Intent(context, MainActivity.class);
        if (backToActivityType >= 0) {
            intent.putExtra(BACK_TO_ACTIVITY_TYPE, backToActivityType);
            intent.putExtra(JUMP_MAINACTIVITY_CHANNEL, channelEntity);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate.");
        Logger.init();
        setContentView(R.layout.activity_main);
        ActivityHelper.initActivity(this);
        initViews();
        initReadListFragment(getDataFromIntent(getIntent()));
        setUpDrawer();
        UpdateManager.registerNetworkReceiver(this);
        // These calls run on the main thread 2000 ms after onCreate, so code in onResume or the
        // fragment cannot assume they have already happened.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PushController.postInitPushService(getApplicationContext());
                OfflineProvider.getResourceStore().update();
                UpdateManager.scheduleBackgroundCheck(MainActivity.this);
                AppInitializer.init(MainActivity.this);
                StartupHelper.start(MainActivity.this);
            }
        }, 2000);
    }

    /**
     * Only the channel is handled here; setIntent is not called, so getIntent() still returns the
     * intent that first created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openChannel(getDataFromIntent(intent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UpdateManager.unregisterNetworkReceiver(this);
        UpdateManager.broadcastAction = "";
        PushController.appInActive(getApplicationContext());
    }

    @Override
    protected void onResume() {
        Logger.log("onResume.");
        EventTracker.track("home_pageview");
        super.onResume();
        // ActivityHelper.initActivity runs again one second after every resume, in addition to its
        // call in onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.initActivity(MainActivity.this);
            }
        }, 1000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN anywhere in the window, the drawer's ViewStub is inflated if needed,
        // so the menu content exists before a swipe that starts with this touch can open it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mFgNavigationDrawer != null) {
                mFgNavigationDrawer.initViewIfNessesary();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Left empty, so this screen does not run BaseActivity's version of this method.
     */
    @Override
    protected void playfinishAnim() {
    }

    /**
     * A missing or null channel extra yields ChannelEntity.createDefault() (the headline), so the
     * result is never null.
     */
    private ChannelEntity getDataFromIntent(Intent intent) {
        ChannelEntity channelEntity = null;
        if (intent.hasExtra(JUMP_MAINACTIVITY_CHANNEL)) {
            channelEntity = (ChannelEntity) intent.getSerializableExtra(JUMP_MAINACTIVITY_CHANNEL);
        }
        if (channelEntity == null) {
            channelEntity = ChannelEntity.createDefault();
        }
        return channelEntity;
    }

    /**
     * Must run after initViews, which assigns both mFgNavigationDrawer and mDrawerLayout. The
     * listener below keeps mIsDrawerLayoutOpen in step with the drawer and tracks each opening.
     */
    private void setUpDrawer() {
        mFgNavigationDrawer.setUp(this, R.id.fragment_main_navigation_drawer, mDrawerLayout);
        //设置菜单监听
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setIsDrawerLayoutOpen(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                EventTracker.track("home_personal");
                setIsDrawerLayoutOpen(true);
            }
        });
    }

    private void initViews() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer starts closed, so the flag starts false until a DrawerListener callback
        // changes it.
        setIsDrawerLayoutOpen(false);
        //左侧菜单布局
        mFgNavigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_main_navigation_drawer);
    }

    /**
     * viewId is the clicked view's id, passed from NavigationDrawerFragment.onClick, hence the
     * switch on R.id values.
     */
    @Override
    public void onNavigationDrawerItemSelected(int viewId) {
        // Any other id, including the login text that the fragment handles itself, does nothing
        // here.
        switch (viewId) {
            case R.id.layout_main_nav_collect:
                showCollect();
                break;
            case R.id.layout_main_nav_comment:
                showComment();
                break;
            case R.id.layout_main_nav_setting:
                showSetting();
                break;
            case R.id.layout_main_nav_feedback:
                showFeedback();
                break;
        }
    }

    private void initReadListFragment(ChannelEntity channelEntity) {
        // The fragment is first looked up by its class-name tag, so after the activity is
        // recreated the restored instance is reused instead of a second one being added; replace
        // then puts it in the container.
        mMainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
        if (mMainFragment == null) {
            mMainFragment = new MainFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_main_container, mMainFragment, MainFragment.class.getName()).commit();
        openChannel(channelEntity);
    }

    /**
     * The main screen's feed is the headline channel; another channel it is sent to opens in its
     * own feed screen, as a tap in the discovery list does.
     */
    private void openChannel(ChannelEntity channelEntity) {
        if (!channelEntity.isPrimary()) {
            startActivity(new Intent(this, DiscoveryViewActivity.class).putExtra("channelEntity", channelEntity));
        }
    }

    private void showCollect() {
        CollectListActivity.gotoActivity(this);
    }

    private void showComment() {
        CommentListActivity.gotoActivity(this);
    }

    private void showSetting() {
        SettingActivity.gotoActivity(this);
    }

    private void showFeedback() {
        EventTracker.track("feedback_click");
        WebActivity.gotoActivity(this, getString(R.string.feedback), UrlConfig.getFeedbackUrl(), false);
    }

    /**
     * Opening goes through the fragment and is tracked; closing is not tracked and is delayed 50
     * ms by the fragment.
     */
    public void showMenu() {
        if (mFgNavigationDrawer.isDrawerOpen()) {
            mFgNavigationDrawer.drawerClose();
        } else {
            EventTracker.track("list_personal_click");
            mFgNavigationDrawer.drawerOpen();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyRet = false;
        // Menu is consumed only while mMainFragment is null. Neither menu nor back is passed to
        // super.onKeyDown; only other keys are.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMainFragment == null) {
                keyRet = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mBackxist) {
                mBackxist = true;
                Toast.makeText(this, getString(R.string.activity_entry_exit_toast),
                        Toast.LENGTH_SHORT).show();
                // The flag is cleared by a TaskRunner task after a 3000 ms sleep. If the sleep is
                // interrupted, the flag stays set and the next back exits.
                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            mBackxist = false;
                        } catch (InterruptedException e) {

                        }
                    }
                });
            } else {
                exitApp();
            }
        } else {
            keyRet = super.onKeyDown(keyCode, event);
        }
        return keyRet;
    }

    /**
     * Reports the flag set by the DrawerListener callbacks, not a live query of the DrawerLayout.
     */
    public boolean isDrawerLayoutOpen() {
        return mIsDrawerLayoutOpen;
    }

    public void setIsDrawerLayoutOpen(boolean mIsDrawerLayoutOpen) {
        this.mIsDrawerLayoutOpen = mIsDrawerLayoutOpen;
    }

}
