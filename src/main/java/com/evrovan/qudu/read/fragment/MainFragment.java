/*
 * Builds the home screen's two pages, a recommended news list and a discovery list, inside a
 * ViewPager driven by two title bar tabs. initView sets up the child fragments, then the pager
 * that reads them, then the tabs, so each step finds what the step before it created. curPosition
 * holds the current page and is written both by tab clicks and by the pager's page listener, which
 * also keeps the tabs' selected state in step. Tapping the recommend tab while it is already shown
 * refreshes that list instead of only switching to it.
 */
package com.evrovan.qudu.read.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseFragment;
import com.evrovan.qudu.app.DebugActivity;
import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.discovery.DiscoveryListFragment;
import com.evrovan.qudu.read.model.ChannelEntity;

import java.util.ArrayList;

public class MainFragment extends BaseFragment {

    private ViewPager mMainViewPager;
    private MyPagerAdapter mPagerAdapter;
    private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();

    private ReadNewsFragment readNewsFragment;
    private DiscoveryListFragment discoveryFragment;

    public static final int RECOMMAND_TAB = 0;
    public static final int FIND_TAB = 1;

    /**
     * Index of the shown page, 0 or 1. It lets a tap on the already shown recommend tab be told
     * apart from a switch.
     */
    public int curPosition = 0;

    private MainActivity mMainActivity;
    private View mRootView;
    private TextView debug;

    TextView recommendTab;
    TextView findTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity is kept here. The fragment assumes it is attached to a MainActivity,
        // and the cast throws otherwise.
        mMainActivity = (MainActivity) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_main2, container, false);
        initView();
        return mRootView;
    }

    public void initView() {
        initFragments();
        initViewPager();
        initTitleBar();
        showDebugTxt();
    }

    private void showDebugTxt() {
        debug = (TextView) mRootView.findViewById(R.id.debug);
        // The debug entry starts hidden, so its click can open DebugActivity only once the view is
        // made visible.
        debug.setVisibility(View.GONE);
        debug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugActivity.gotoActivity(getActivity());
            }
        });
    }

    private void initTitleBar() {
        LinearLayout menuLayout = (LinearLayout) mRootView.findViewById(R.id.menu);
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showMenu();
            }
        });

        recommendTab = (TextView) mRootView.findViewById(R.id.recommend_top_bar);
        recommendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check runs before curPosition is updated, so the refresh fires only when
                // the recommend page was already current: with curPosition 0, a tap here
                // refreshes, and with 1 it only switches.
                if (curPosition == RECOMMAND_TAB) {
                    EventTracker.onEvent("home_refresh_recommendtab");
                    readNewsFragment.refreshPullDownData();
                }
                mMainViewPager.setCurrentItem(RECOMMAND_TAB);
                curPosition = RECOMMAND_TAB;
            }
        });
        findTab = (TextView) mRootView.findViewById(R.id.find_top_bar);
        findTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainViewPager.setCurrentItem(FIND_TAB);
                curPosition = FIND_TAB;
            }
        });

        // Marks the recommend tab as selected to match the pager, which initViewPager left on page
        // 0.
        shiftTopbarStyle(RECOMMAND_TAB);
    }

    private void initViewPager() {
        mMainViewPager = (ViewPager) mRootView.findViewById(R.id.mian_view_pager);
        mPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        // initFragments must have filled the list first, since the adapter takes its count and its
        // items from it.
        mMainViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.notifyDataSetChanged();
        // This runs before the page listener is attached, so the initial selection does not go
        // through onPageSelected.
        mMainViewPager.setCurrentItem(RECOMMAND_TAB);
        mMainViewPager.setOnPageChangeListener(new MyPagerChangeListener());
    }

    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swipes reach here too, so the tab highlight and curPosition follow the page whether
            // the change came from a tab or a drag.
            shiftTopbarStyle(position);
            curPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE for every page makes each notifyDataSetChanged drop and
            // re-add all pages, not only the ones that changed.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from the list built in initFragments, so position 0 is the news
            // page and position 1 the discovery page.
            return fragments != null ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }


    // 主页tab, 0:头条 1:发现
    private void initFragments() {
        // Channel for the recommend page, with its title taken from resources. ReadNewsFragment is
        // built from it only on a fresh start.
        ChannelEntity entity = new ChannelEntity(1, -1, getString(R.string.recommend_top_bar_name), 1, 0, "0", 0);
        // On a fresh start the list of child fragments is empty. After a restore the manager already
        // holds the pager's pages, which are reused so the shown fragments and these references
        // stay the same objects.
        if (getChildFragmentManager().getFragments().isEmpty()) {
            readNewsFragment = ReadNewsFragment.newInstance(entity);
            discoveryFragment = new DiscoveryListFragment();
        } else { // 此处通过getFragments获取, 会约定好下标
            readNewsFragment = (ReadNewsFragment) getChildFragmentManager().getFragments().get(0);
            discoveryFragment = (DiscoveryListFragment) getChildFragmentManager().getFragments().get(1);
        }
        // A new view of this same fragment builds the pages again, so the old entries go first.
        fragments.clear();
        fragments.add(readNewsFragment);
        fragments.add(discoveryFragment);
    }


    private void shiftTopbarStyle(int index) {
        // Any index other than the two tab constants leaves both tabs' selected state unchanged.
        if (index == RECOMMAND_TAB) {
            recommendTab.setSelected(true);
            findTab.setSelected(false);
        } else if (index == FIND_TAB) {
            recommendTab.setSelected(false);
            findTab.setSelected(true);
        }
    }

}
