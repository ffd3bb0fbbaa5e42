/*
 * Lists discovery channels fetched from the network and opens a DiscoveryViewActivity for the
 * tapped channel. The fetch starts in onCreate and again from the error view's retry button. On
 * success, the shared ReadChannelManager is updated and the channels are saved through
 * WeixinChannelDao, but only when isChannelsChanged reports a difference. mDataList is then
 * refilled in place for the adapter. Two different page-view events are tracked: one on every
 * resume and one whenever the fragment becomes visible to the user.
 */
package com.evrovan.qudu.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseFragment;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.base.widget.LoadingView;
import com.evrovan.qudu.base.widget.NetErrorView;
import com.evrovan.qudu.read.ReadChannelManager;
import com.evrovan.qudu.read.dao.WeixinChannelDao;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.ChannelListEntity;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.widget.SListView;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryListFragment extends BaseFragment {

    private ReadChannelManager mDataCenter = null;
    /**
     * Created in onCreate and given to the adapter; showLoadSuccess clears and refills this same
     * list so the adapter sees each new result.
     */
    private List<ChannelEntity> mDataList = null;
    private DiscoveryListAdapter mListAdapter = null;
    private SListView mListVeiw;
    private LoadingView mLoadingView;
    private NetErrorView mFailedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataCenter = ReadChannelManager.getInstance();
        mDataList = new ArrayList<ChannelEntity>();
        mListAdapter = new DiscoveryListAdapter(getActivity(), mDataList);
        // The fetch starts here, before onCreateView has built the list and status views.
        loadDiscoveryList();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	EventTracker.trackPageView("discovery_pageview");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discovery, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logged only when the fragment becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            EventTracker.trackPageView("discover_show");
        }
    }

    private void initView(View rootView) {
        mListVeiw = (SListView) rootView.findViewById(R.id.lv_discovery_list);
        mListVeiw.setAdapter(mListAdapter);
        mListVeiw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against mDataList before use, so taps outside the data
                // range do nothing.
                if ((position >= 0) && (position < mDataList.size())) {
                    ChannelEntity channel = mDataList.get(position);
                    if (channel != null) {
                        EventTracker.trackEvent("discovery_channel_click", "channel_name", channel.getName());
                        Intent intent = new Intent(getActivity(), DiscoveryViewActivity.class);
                        // DiscoveryViewActivity reads the channel back with getSerializableExtra
                        // under this same key.
                        intent.putExtra("channelEntity", channel);
                        startActivity(intent);
                    }
                }
            }
        });

        mLoadingView = (LoadingView) rootView.findViewById(R.id.lv_loadingview);
        mFailedView = (NetErrorView) rootView.findViewById(R.id.fv_failedview);
        mFailedView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDiscoveryList();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void loadDiscoveryList() {
        ApiFactory.getService().getChannels(getActivity(), true, new Callback<ChannelListEntity>() {
            @Override
            public void onSuccess(final ChannelListEntity value) {

                Logger.log("getChannelDataFromNet -> success.");
                ArrayList<ChannelEntity> channels = value.getList();
                // The channel store and the saved copy change only when the fetched list differs;
                // the displayed list is refreshed either way.
                if (mDataCenter.isChannelsChanged(channels)) {
                    mDataCenter.setAllChannels(channels);
                    WeixinChannelDao.saveChannels(channels);
                }

                showLoadSuccess(channels);

            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                showLoadFailed();
            }
        });
    }

    /**
     * Replaces the shown channels with the fetched ones and hides both the loading and error
     * views.
     */
    private void showLoadSuccess(ArrayList<ChannelEntity> channels) {
        mDataList.clear();
        mDataList.addAll(channels);
        mListAdapter.notifyDataSetChanged();
        mLoadingView.setVisibility(View.GONE);
        mFailedView.setVisibility(View.GONE);
    }

    /**
     * Only the error view is shown; its retry button calls loadDiscoveryList again.
     */
    private void showLoadFailed() {
        mFailedView.setVisibility(View.VISIBLE);
    }

}
