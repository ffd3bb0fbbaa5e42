package com.evrovan.qudu.base.net.api;

import android.content.Context;

import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.collect.CollectEntity;
import com.evrovan.qudu.config.AppConfig;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.ChannelListEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.TopicDataEntity;
import com.evrovan.qudu.read.model.Vote;

import java.util.List;

/**
 * API接口的定义。
 */
public interface ApiService {
	/**
	 * 获取频道列表。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param callback
	 *            请求的回调。
	 */
	public void getChannels(Context context, boolean needCatList, Callback<ChannelListEntity> callback);

	/**
	 * 获取收藏列表。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param callback
	 *            请求的回调。
	 */
	public void getFavorites(Context context, Callback<List<CollectEntity>> callback);

	/**
	 * 设置类别列表开关。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param enabled
	 *            开关状态。
	 */
	public void setCatListEnabled(Context context, boolean enabled);

	/**
	 * 上报忽略文章事件。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param news
	 *            对应的文章。
	 * @param entrance
	 *            入口。
	 * @param callback
	 *            请求的回调。
	 */
	public void reportDismiss(Context context, NewsEntity news, ReadEntrance entrance, Callback<Void> callback);

	/**
	 * 上报点击文章打开事件。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param news
	 *            对应的文章。
	 * @param entrance
	 *            入口。
	 * @param callback
	 *            请求的回调。
	 */
	public void reportClick(Context context, NewsEntity news, ReadEntrance entrance, Callback<Void> callback);

	/**
	 * 上报阅读事件。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param news
	 *            对应的文章。
	 * @param entrance
	 *            入口。
	 * @param callback
	 *            请求的回调。
	 */
	public void reportRead(Context context, NewsEntity news, ReadEntrance entrance, Callback<Void> callback);

	/**
	 * 上报停留事件。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param news
	 *            对应的文章。
	 * @param entrance
	 *            入口。
	 * @param duration
	 *            停留时长。
	 * @param callback
	 *            请求的回调。
	 */
	public void reportDuration(Context context, NewsEntity news, ReadEntrance entrance, long duration, Callback<Void> callback);

	/**
	 * 上报收藏/取消动作。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param item
	 *            对应的收藏项。
	 * @param entrance
	 *            入口。
	 * @param callback
	 *            请求的回调。
	 */
	public void reportCollectAction(Context context, CollectEntity item, ReadEntrance entrance, Callback<Void> callback);

	/**
	 * 加载文章数据。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param action
	 *            动作。
	 * @param timestamp
	 *            时间戳。
	 * @param channel
	 *            频道。
	 * @param needCatList
	 *            类别列表状态。
	 * @param startStreamId
	 *            起始ID。
	 * @param endStreamId
	 *            截至ID。
	 * @param callback
	 *            请求的回调。
	 */
	public void loadTopicData(Context context, int action, String timestamp, ChannelEntity channel, boolean needCatList,
			int startStreamId, int endStreamId, Callback<TopicDataEntity> callback);

	/**
	 * 获取配置信息。
	 * 
	 * @param action
	 *            动作。
	 * @param callback
	 *            请求的回调。
	 */
	public void getConfig(int action, Callback<AppConfig> callback);

	/**
	 * 上传数据。
	 * 
	 * @param context
	 *            Android上下文信息。
	 * @param data
	 *            数据。
	 */
	public void uploadData(Context context, String data);
	
	/**
	 * Takes no callback: the outcome is only logged. position must be a valid index into
	 * vote.getOptions().
	 */
	public void reportItemClick(Vote vote, int position);

	public void cancelCollect(Context context, NewsEntity news, ReadEntrance entrance, Callback<Void> callback);

	public void recordShare(Context context, NewsEntity news, ReadEntrance entrance, Callback<Void> callback);

	public void cancel(Context context, boolean mayInterruptIfRunning);
}
