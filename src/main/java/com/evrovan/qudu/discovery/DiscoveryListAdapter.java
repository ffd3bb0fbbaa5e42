/*
 * Binds a list of channel entities to rows that each show an icon image and a name. Each row is
 * inflated once and then reused, with a ViewHolder stored as its tag so getView only rebinds data.
 * The constructor keeps the caller's list reference, so the owner changes that list and then calls
 * notifyDataSetChanged.
 */
package com.evrovan.qudu.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.taltevel.common.imagecache.RecyclingImageView;

import java.util.List;

public class DiscoveryListAdapter extends BaseAdapter {
    private Context mContext;
    private List<ChannelEntity> mList;

    public DiscoveryListAdapter(Context context, List<ChannelEntity> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return (mList == null ? 0 : mList.size());
    }

    @Override
    public Object getItem(int pos) {
        // A null list or an out-of-range position gives null instead of throwing.
        return ((mList != null) && (pos >= 0) && (pos < mList.size())) ? mList
                .get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup group) {
        View view = null;
        ViewHolder holder = null;

        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_discovery_item, null);
            holder = new ViewHolder((RecyclingImageView) view.findViewById(R.id.iv_image),
                    (TextView) view.findViewById(R.id.tv_title));
            view.setTag(holder);
        } else {
            view = convertView;
            // A reused row already carries the holder set when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }

        ChannelEntity channel = mList.get(pos);
        // A null entry leaves the reused row showing whatever it displayed before.
        if (channel != null) {
            holder.setImageUrl(channel.getIcon());
            holder.setTitle(channel.getName());
        }

        return view;
    }

    private class ViewHolder {
        private RecyclingImageView imageView;
        private TextView titleView;

        private ViewHolder(RecyclingImageView imageView, TextView titleView) {
            this.imageView = imageView;
            this.titleView = titleView;
        }

        public void setImageUrl(String url) {
            imageView.loadImage(R.drawable.moren_ic, url);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }
}
