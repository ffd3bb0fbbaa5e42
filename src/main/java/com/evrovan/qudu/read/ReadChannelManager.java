/*
 * Holds the channel list in one shared instance, splits it into selected and unselected channels,
 * and caches article lists per string key. setAllChannels replaces the full list, runs
 * splitChannels to rebuild the selected and other lists from each channel's selected flag, and
 * snapshots the selected ones into orderedChannels. updateChannel patches the name and subId of a
 * matching channel, isChannelsChanged compares a server list's selected channels with the local
 * ones, and clearAll empties the lists and the article cache.
 */
package com.evrovan.qudu.read;

import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.taltevel.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadChannelManager {
    private List<ChannelEntity> allChannels = new ArrayList<>();

    private List<ChannelEntity> selectedChannels = new ArrayList<>();

    private List<ChannelEntity> otherChannels = new ArrayList<>();

    /**
     * Only ever set to true, by splitChannels, when an unselected channel has dotNotify equal to
     * 1.
     */
    private boolean hasDotNotifyChannel;

    /**
     * Article lists under caller-chosen keys; putItems replaces any earlier list for the key, and
     * getItems returns null for a key never put.
     */
    private final HashMap<String, List<BaseArticleEntity>> itemsByKey = new HashMap<>();

    private static ReadChannelManager instance;

    public static ReadChannelManager getInstance() {
        if (instance == null) {
            instance = new ReadChannelManager();
        }
        return instance;
    }

    /**
     * A copy of selectedChannels taken in setAllChannels, or whatever list setOrderedChannels last
     * stored; getOrderedChannels hands out this list itself, not a copy.
     */
    private ArrayList<ChannelEntity> orderedChannels = new ArrayList<>();

    public void setAllChannels(List<ChannelEntity> channels) {
        allChannels.clear();
        allChannels = channels;
        // splitChannels must run before the copy below so that orderedChannels reflects the new
        // list; when the new list is null or empty, splitChannels returns early and the copy
        // repeats the previous selected channels.
        splitChannels();
        // The new selected channels go to the server once, as the next feed request's hobby_list.
        orderedChannels = new ArrayList<>(selectedChannels);
    }

    /**
     * Matches by id and copies only subId and name, updating just the first match in each list.
     * Entries in selectedChannels are the same objects splitChannels took from allChannels, so
     * after a split the second loop reaches an object the first loop already updated.
     */
    public void updateChannel(ChannelEntity channel) {
        if (channel != null) {
            if ((selectedChannels != null) && (selectedChannels.size() > 0)) {
                for (ChannelEntity inChannel : selectedChannels) {
                    if (inChannel != null) {
                        if (channel.getId() == inChannel.getId()) {
                            inChannel.setSubId(channel.getSubId());
                            inChannel.setName(channel.getName());
                            break;
                        }
                    }
                }
            }

            if ((allChannels != null) && (allChannels.size() > 0)) {
                for (ChannelEntity inChannel : allChannels) {
                    if (inChannel != null) {
                        if (channel.getId() == inChannel.getId()) {
                            inChannel.setSubId(channel.getSubId());
                            inChannel.setName(channel.getName());
                            break;
                        }
                    }
                }
            }
        }
    }

    private void splitChannels() {
        // A null or empty list leaves selectedChannels and otherChannels as they were instead of
        // clearing them.
        if (allChannels == null || allChannels.size() == 0) {
            return;
        }
        if (selectedChannels == null) {
            selectedChannels = new ArrayList<>();
        } else {
            selectedChannels.clear();
        }

        if (otherChannels == null) {
            otherChannels = new ArrayList<>();
        } else {
            otherChannels.clear();
        }

        for (ChannelEntity channel : allChannels) {
            if (channel.isSelected()) {
                selectedChannels.add(channel);
            } else {
                otherChannels.add(channel);
                if (!hasDotNotifyChannel && channel.getDotNotify() == 1) {
                    hasDotNotifyChannel = true;
                }
            }

        }
    }

    /**
     * Returns true when the server's selected channels differ from the local ones in count or,
     * position by position, in isSameChannel, name, selected flag or dotNotify. Order counts:
     * local [A, B] against server-selected [B, A] is a change. An empty server list is never a
     * change, and a non-empty one against an empty local selection always is.
     */
    public boolean isChannelsChanged(ArrayList<ChannelEntity> newChannelFromServer) {
        if (CollectionUtils.isEmpty(newChannelFromServer)) {
            // 服务端也没变化
            return false;
        }

        if (CollectionUtils.isEmpty(selectedChannels)) {
            // 本地是空，服务端有，是变化了
            return true;
        }

        List<ChannelEntity> newSelectedChannel = new ArrayList<>();
        for (ChannelEntity channel : newChannelFromServer) {
            if (channel.isSelected()) {
                newSelectedChannel.add(channel);
            }
        }

        // 本地和服务端个数不同，变化了
        if (selectedChannels.size() != newSelectedChannel.size()) {
            return true;
        }

        // 个数相同，判断具体数据有无不同
        int count = selectedChannels.size();
        for (int i = 0; i < count; i++) {
            ChannelEntity channelExist = selectedChannels.get(i);
            ChannelEntity channelNew = newSelectedChannel.get(i);

            // The local channel's name must be non-null, since equals is called on it.
            if (!channelExist.isSameChannel(channelNew) || !channelExist.getName().equals(channelNew.getName())
                    || channelExist.isSelected() != channelNew.isSelected()
                    || channelExist.getDotNotify() != channelNew.getDotNotify()) {
                return true;
            }
        }

        return false;
    }

    public void putItems(String key, List<BaseArticleEntity> items) {
        itemsByKey.put(key, items);
    }

    public List<BaseArticleEntity> getItems(String key) {
        return itemsByKey.get(key);
    }

    public ArrayList<ChannelEntity> getOrderedChannels() {
        return orderedChannels;
    }

    public void setOrderedChannels(ArrayList<ChannelEntity> orderedChannels) {
        this.orderedChannels = orderedChannels;
    }

    /**
     * Leaves orderedChannels and hasDotNotifyChannel as they are.
     */
    public void clearAll() {
        allChannels.clear();
        selectedChannels.clear();
        otherChannels.clear();
        itemsByKey.clear();
    }
}
