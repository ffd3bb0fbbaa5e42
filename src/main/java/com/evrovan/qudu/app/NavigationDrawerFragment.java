/*
 * Runs the home side menu. Its header (avatar, then a nickname or a login prompt) and its four
 * item rows sit in a ViewStub that is inflated only when first needed, through
 * initViewIfNessesary; the host calls this on touch down, and onCreateView calls it again after a
 * restore. The host must call setUp to attach the DrawerLayout and install an
 * ActionBarDrawerToggle. Item taps close the drawer and hand the view id to the activity through
 * NavigationDrawerCallbacks, while the login prompt starts a login through LoginController. Login
 * results arrive as EventBus events while the fragment is started, and every header update is
 * skipped until the stub exists.
 */
package com.evrovan.qudu.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.LoginStateFlag;
import com.evrovan.qudu.share.LoginController;
import com.evrovan.qudu.share.core.LoginManager;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.share.core.WeixinUserInfoEntity;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.widget.SImageView;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.option.DisplayOptions;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

import de.greenrobot.event.EventBus;

/**
 * 首页侧滑菜单相关类 主要navigation_drawer
 */
public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Default-preferences key, set to true the first time the toggle reports the drawer opened.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Saved-state key recording whether the stub was inflated, so a recreated fragment inflates it
     * again at once.
     */
    private static final String INTENT_KEY_IS_VIEWSTUB_INFLATED = "isViewStubInflated";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    private boolean mUserLearnedDrawer;

    /**
     * A non-null mViewStub is the marker that the header views exist; onResume, onEvent and
     * initViewIfNessesary all test it.
     */
    private ViewStub mViewStub;
    private boolean mIsViewStubInflated;
    //用户顶部头像布局
    private SImageView mIvUser;
    private TextView mTvLogin;//立即登录
    private TextView mTvUser;//用户昵称
    //收藏,评论,手动反馈，设置
    private MainNavItemLayout mLayoutNavCollect, mLayoutNavComment, mLayoutNavFeedback, mLayoutNavSetting;

    private LoginManager<WeixinUserInfoEntity> mLoginManager;
    private View mRootView;

    private Context mContext;
    private Handler mHandler = new Handler();

    private boolean mFromSavedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(
                R.layout.fragment_main_navigation_drawer, container, false);
        // The login-user event is tracked only on a fresh creation, not when the fragment is
        // restored from saved state.
        if (savedInstanceState == null) {
            if (AppPrefs.getInstance().isWeixinLogin()) {
                //微信登录用户数量
                EventTracker.track("personal_login_user");
            }
        } else {
            mIsViewStubInflated = savedInstanceState.getBoolean(INTENT_KEY_IS_VIEWSTUB_INFLATED);
            if (mIsViewStubInflated) {
                initViewIfNessesary();
            }
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LoginStateFlag.isPending()) {
            // Before the stub is inflated there is no header; it is filled in from isLogin() then.
            if (mViewStub != null) {
                showLogoutUI();
            }
            // Cleared even when no header exists yet, so a pending logout is applied at most once.
            LoginStateFlag.setPending(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Login events reach onEvent only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast if the host does not implement NavigationDrawerCallbacks; the message
            // replaces the cast error.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
        Logger.trace("onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        Logger.trace("onDetach");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle exists only after setUp, so setUp must have run before a configuration
        // change or a menu item reaches this fragment.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INTENT_KEY_IS_VIEWSTUB_INFLATED, mIsViewStubInflated);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs at most once: a null mViewStub means the stub has not been inflated. It needs
     * mRootView, so it cannot work before onCreateView. A user already logged in gets the login
     * header right away.
     */
    public void initViewIfNessesary() {
        if (mViewStub == null) {
            mViewStub = (ViewStub) mRootView.findViewById(R.id.viewstub_main_navigation_drawer);
            initView(mViewStub.inflate());
            mIsViewStubInflated = true;
            if (getLoginManager().isLogin()) {
                showLoginUI(getLoginManager().getUserInfo());
            }
        }
    }

    /**
     * Created on first use and reused afterwards; the host activity must be a BaseActivity for the
     * cast to succeed.
     */
    private LoginManager<WeixinUserInfoEntity> getLoginManager() {
        if (mLoginManager == null) {
            mLoginManager = new LoginController<>((BaseActivity) getActivity(),
                    WeiXinLoginManager.getInstance());
        }
        return mLoginManager;
    }

    private void initView(View contentView) {
        mIvUser = ((SImageView) contentView.findViewById(R.id.iv_main_nav_user_head));
        mTvLogin = ((TextView) contentView.findViewById(R.id.tv_main_nav_login_now));
        mTvUser = ((TextView) contentView.findViewById(R.id.tv_main_nav_user_name));
        mLayoutNavCollect = ((MainNavItemLayout) contentView.findViewById(R.id.layout_main_nav_collect));
        mLayoutNavComment = ((MainNavItemLayout) contentView.findViewById(R.id.layout_main_nav_comment));
        mLayoutNavFeedback = ((MainNavItemLayout) contentView.findViewById(R.id.layout_main_nav_feedback));
        mLayoutNavSetting = ((MainNavItemLayout) contentView.findViewById(R.id.layout_main_nav_setting));

        mTvLogin.setOnClickListener(this);
        mLayoutNavCollect.setOnClickListener(this);
        mLayoutNavComment.setOnClickListener(this);
        mLayoutNavFeedback.setOnClickListener(this);
        mLayoutNavSetting.setOnClickListener(this);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void drawerOpen() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    /**
     * The close is posted 50 ms later, and mDrawerLayout is checked again when it runs.
     */
    public void drawerClose() {
        if (mDrawerLayout != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(mFragmentContainerView);
                    }
                }
            }, 50);
        }
    }

    /**
     * fragmentId is looked up among the activity's views; that view is the drawer that open, close
     * and isDrawerOpen act on.
     */
    public void setUp(Context context, int fragmentId, DrawerLayout drawerLayout) {
        mContext = context;

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The toggle can call back after the fragment is detached, when getActivity()
                // would be null, so such calls are ignored.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // Remember that the user has opened the drawer.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // syncState is posted so that it runs after the DrawerLayout has laid out and restored its
        // open state, and the indicator matches it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int viewId);
    }

    @Override
    public void onClick(View v) {
        // The login text is handled here. Any other clicked view, meaning the four rows, closes
        // the drawer and forwards its id; after onDetach mCallbacks is null and the id is dropped.
        if (v.getId() == R.id.tv_main_nav_login_now) {
            onLoginClick();
        } else {
            drawerClose();
            if (mCallbacks != null) {
                mCallbacks.onNavigationDrawerItemSelected(v.getId());
            }
        }
    }

    private void onLoginClick() {
        // When a user is already logged in, tapping the prompt does nothing.
        if (!getLoginManager().isLogin()) {
            login();
        }
    }

    private void login() {
        EventTracker.track("personal_login");
        // Checks run in order: client support, then network, then login. Each failure only shows a
        // toast, and a successful login is reported later through onEvent.
        if (!getLoginManager().isSupport()) {
            ToastUtil.showToast(this, R.string.main_login_weixin_plz_install_app);
        } else if (!NetworkUtil2.isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(this, R.string.network_no_alert);
        } else {
            getLoginManager().startLogin();
        }
    }

    private void logout() {
        EventTracker.track("personal_logout");
        getLoginManager().logout();
        showLogoutUI();
    }

    /**
     * Called by EventBus for each posted WeixinUserInfoEntity while the fragment is registered.
     * The toast shows even before the header exists; in that case initViewIfNessesary later fills
     * the header from isLogin().
     */
    public void onEvent(WeixinUserInfoEntity weixinUserInfoEntity) {
        if (getActivity() != null) {
            ToastUtil.showToast(this, R.string.login_success);
            if (mViewStub != null) {
                showLoginUI(weixinUserInfoEntity);
            }
        }
    }

    /**
     * A placeholder head image is set first, and the avatar URL then loads over it. The login text
     * is made INVISIBLE, so it keeps its space in the layout.
     */
    private void showLoginUI(WeixinUserInfoEntity weixinUserInfoEntity) {
        mTvUser.setVisibility(View.VISIBLE);
        mTvUser.setText(weixinUserInfoEntity.getNickname());
        mTvUser.setTextColor(getResources().getColor(R.color.text_5f6061));
        mIvUser.setImageResource(R.drawable.home_drawer_head_bg);
        mTvLogin.setVisibility(View.INVISIBLE);

        ImageLoader.load(weixinUserInfoEntity.getHeadimgurl())
                .withOptions(DisplayOptions.defaults())
                .into(mIvUser);
    }

    /**
     * The nickname is set to GONE, so it takes no space while the user is logged out.
     */
    private void showLogoutUI() {
        mTvLogin.setVisibility(View.VISIBLE);
        mTvUser.setVisibility(View.GONE);
        mIvUser.setImageResource(R.drawable.touxiang);
    }
}
