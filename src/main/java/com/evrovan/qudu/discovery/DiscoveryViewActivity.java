/*
 * Shows the news of one channel picked in the discovery list. The ChannelEntity is read from the
 * "channelEntity" extra, its name becomes the title, and a ReadNewsFragment for it is hosted in
 * fl_main_container. The title bar's back button finishes the activity.
 */
package com.evrovan.qudu.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.read.fragment.ReadNewsFragment;
import com.evrovan.qudu.read.model.ChannelEntity;

public class DiscoveryViewActivity extends SwipeBackActivity {

    ReadNewsFragment mReadNewsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery_view);
        init();

    }

    private void init() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // The channel must be present under the key that DiscoveryListFragment uses, because its
        // name is read on the next line.
        ChannelEntity channelEntity = (ChannelEntity) intent.getSerializableExtra("channelEntity");
        String title = channelEntity.getName();

        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        TitleBarHelper helper = new TitleBarHelper(this, titleBar);

        helper.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle(title);

        // The fragment is tagged with its class name; after a recreation the restored one is kept.
        mReadNewsFragment = (ReadNewsFragment) getSupportFragmentManager().findFragmentByTag(ReadNewsFragment.class.getName());
        if (mReadNewsFragment == null) {
            // A new fragment is created for the channel only when no restored fragment carries the
            // tag.
            mReadNewsFragment = ReadNewsFragment.newInstance(channelEntity);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_main_container, mReadNewsFragment,
                    ReadNewsFragment.class.getName()).commit();
        }
    }
}
