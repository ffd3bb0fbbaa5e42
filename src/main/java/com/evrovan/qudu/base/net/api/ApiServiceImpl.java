/*
 * Implements each API operation by posting a named endpoint through ApiRequest.getInstance(). An
 * anonymous ParamsBuilder fills the request JSON, and each call names the parser for the reply.
 * Most user-action reports go through reportAction and differ only in their action code, while
 * reportCollectAction and reportItemClick build their own useract bodies.
 */
package com.evrovan.qudu.base.net.api;

import android.content.Context;

import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.base.net.Singleton;
import com.evrovan.qudu.collect.CollectEntity;
import com.evrovan.qudu.config.AppConfig;
import com.evrovan.qudu.read.ReadChannelManager;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.ChannelListEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.TopicDataEntity;
import com.evrovan.qudu.read.model.Vote;
import com.evrovan.qudu.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API接口的具体实现。
 */
class ApiServiceImpl implements ApiService {

	@Override
	public void getChannels(Context context, final boolean needCatList, Callback<ChannelListEntity> callback) {
		ApiRequest.getInstance().post(context, callback, "channel", new ApiRequest.ParamsBuilder() {
			@Override
			public void fillParams(JSONObject params) throws JSONException {
				params.put("needcatlist", needCatList);
			}
		}, ChannelListEntity.PARSER);
	}

	@Override
	public void getFavorites(Context context, Callback<List<CollectEntity>> callback) {
		// postList is used with a list callback: CollectEntity.FACTORY is passed for the elements,
		// and favor_list is passed along with it.
		ApiRequest.getInstance().postList(context, callback, "usercenter", new ApiRequest.ParamsBuilder() {
			@Override
			public void fillParams(JSONObject params) throws JSONException {
				addAction(params, 1);
			}
		}, CollectEntity.FACTORY, "favor_list");
	}

	@Override
	public void setCatListEnabled(Context context, boolean enabled) {
		// Forwards the flag to ApiRequest's setCacheEnabled and makes no post call of its own.
		ApiRequest.getInstance().setCacheEnabled(context, enabled);
	}

	private void reportAction(Context context, final int actionType, final NewsEntity news, final ReadEntrance entrance,
			Callback<Void> callback) {
		// -1 marks the absence of a duration, so the four-argument reports leave the duration
		// field out.
		reportAction(context, actionType, news, entrance, -1, callback);
	}

	private void reportAction(Context context, final int actionType, final NewsEntity news,
			final ReadEntrance entrance, final long duration, Callback<Void> callback) {
		// The parser is null because a Callback<Void> expects no result value.
		ApiRequest.getInstance().post(context, callback, "useract", new ApiRequest.ParamsBuilder() {
			@Override
			public void fillParams(JSONObject params) throws JSONException {
				// Fields are read from news and entrance, so both must be non-null when the
				// builder runs.
				addAction(params, actionType);
				params.put("appendix", news.getAppendix());
				params.put("target_link", news.getLink());
				params.put("target_title", news.getTitle());
				params.put("source", entrance.getValue());
				// Only reportDuration passes a real duration. A value of 1500 is sent as duration
				// 1500, while -1 leaves the key out, so a genuine -1 cannot be sent.
				if (duration != -1) {
					params.put("duration", duration);
				}
			}
		}, null);
	}

	@Override
	public void reportRead(Context context, final NewsEntity news, final ReadEntrance entrance, Callback<Void> callback) {
		// The report methods below differ only in their action code: read 7, dismiss 4, click 5,
		// duration 8, cancel collect 6, share 2.
		reportAction(context, 7, news, entrance, callback);
	}

	@Override
	public void reportDismiss(Context context, final NewsEntity news, final ReadEntrance entrance,
			Callback<Void> callback) {
		reportAction(context, 4, news, entrance, callback);
	}

	@Override
	public void reportClick(Context context, final NewsEntity news, final ReadEntrance entrance, Callback<Void> callback) {
		reportAction(context, 5, news, entrance, callback);
	}

	@Override
	public void reportDuration(Context context, final NewsEntity news, final ReadEntrance entrance,
 long duration, Callback<Void> callback) {
		reportAction(context, 8, news, entrance, duration, callback);
	}

	@Override
	public void cancelCollect(Context context, final NewsEntity news, final ReadEntrance entrance, Callback<Void> callback) {
		reportAction(context, 6, news, entrance, callback);
	}

	@Override
	public void recordShare(Context context, final NewsEntity news, final ReadEntrance entrance, Callback<Void> callback) {
		reportAction(context, 2, news, entrance, callback);
	}

	@Override
	public void cancel(Context context, boolean mayInterruptIfRunning) {
		// Cancels, through the shared HttpRequestClient, the requests tied to this context.
		Singleton.getInstance().cancelRequests(context, mayInterruptIfRunning);
	}

	@Override
	public void reportCollectAction(Context context, final CollectEntity entity, final ReadEntrance entrance,
			Callback<Void> callback) {
		ApiRequest.getInstance().post(context, callback, "useract", new ApiRequest.ParamsBuilder() {

			@Override
			public void fillParams(JSONObject params) throws JSONException {
				addAction(params, 3);
				// Every field is read from entity.getArticle(), which must be non-null. Action
				// code 3 and the extra article details set this body apart from reportAction.
				params.put("appendix", entity.getArticle().getAppendix());
				params.put("target_link", entity.getArticle().getLink());
				params.put("target_title", entity.getArticle().getTitle());
				params.put("source", entrance.getValue());
				params.put("pub_source", entity.getArticle().getSource());
				params.put("openlink", entity.getArticle().getOpenLink());
				params.put("img_list", entity.getArticle().joinedImages());
				params.put("channel", entity.getArticle().getChannelName());
				params.put("type", entity.getArticle().getType());
				params.put("video_type", entity.getArticle().getVideoType());
				params.put("extend_json_data", entity.toExtendJson());
			}
		}, null);
	}

	@Override
	public void loadTopicData(Context context, final int type, final String startTime, final ChannelEntity channel,
			final boolean needCatList, final int startStreamId, final int endStreamId, Callback<TopicDataEntity> callback) {
		ApiRequest.getInstance().post(context, callback, "data", new ApiRequest.ParamsBuilder() {
			@Override
			public void fillParams(JSONObject params) throws JSONException {
				addAction(params, type);
				// Only action type 2 carries start_time and start_stream_id, while every type
				// sends end_stream_id.
				if (type == 2) {
					params.put("start_time", startTime);
					params.put("start_stream_id", startStreamId);
				}
				params.put("end_stream_id", endStreamId);
				ArrayList<ChannelEntity> orderedChannels = ReadChannelManager.getInstance().getOrderedChannels();
				if (orderedChannels != null && !orderedChannels.isEmpty()) {
					JSONArray array = new JSONArray();
					for (ChannelEntity c : orderedChannels) {
						array.put(c.getName());
					}
					params.put("hobby_list", array);
					// The ordered channel list is sent once. After it goes into hobby_list it is
					// cleared, so later loads omit hobby_list until it is set again. A null or
					// empty list also leaves the key out.
					ReadChannelManager.getInstance().setOrderedChannels(null);
				}
				// channel must be non-null, since it is serialized with toJsonObject.
				params.put("channel", channel.toJsonObject());
				// 加载列表开关
				params.put("needcatlist", needCatList);
			}
		}, TopicDataEntity.PARSER);
	}

	@Override
	public void getConfig(final int action, Callback<AppConfig> callback) {
		// This post overload takes no Context, and action goes in directly as the action field
		// rather than through addAction.
		ApiRequest.getInstance().post(callback, "config", new ApiRequest.ParamsBuilder() {
			@Override
			void fillParams(JSONObject params) throws JSONException {
				params.put("action", action);
			}
		}, AppConfig.PARSER);
	}

	@Override
	public void uploadData(Context context, final String data) {
		// The outcome is only logged through an inline callback, because uploadData returns
		// nothing to its caller.
		ApiRequest.getInstance().post(new Callback<Void>() {

			@Override
			public void onSuccess(Void data) {
				Logger.debug("success.");
			}

			@Override
			public void onFailure(FailedInfo failedInfo) {
				Logger.debug("failure.");
			}
		}, "upload", new ApiRequest.ParamsBuilder() {
			@Override
			void fillParams(JSONObject params) throws JSONException {
				params.put("data_type", 1);
				params.put("data", data);
			}
		}, null);
	}

	@Override
	public void reportItemClick(final Vote vote, final int position) {
		ApiRequest.getInstance().post(new Callback<Void>() {

			@Override
			public void onSuccess(Void t) {
				Logger.debug("success.t = " + t);
			}

			@Override
			public void onFailure(FailedInfo failedInfo) {
				Logger.debug("failure. = " + failedInfo);
			}
		}, "useract", new ApiRequest.ParamsBuilder() {
			@Override
			void fillParams(JSONObject params) throws JSONException {
				// Action code 9 marks a vote option click.
				addAction(params, 9);
				// position indexes vote.getOptions(), and the option id is turned into text by
				// string concatenation.
				params.put("target_link", vote.getOptions().get(position).getId() + "");
				params.put("target_title", vote.getOptions().get(position).getText());
				params.put("appendix", vote.getAppendix());
			}
		}, null);
	}
}
