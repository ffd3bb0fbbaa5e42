/*
 * Pairs a collected article with the time it was collected, kept in entryId as a millisecond-count
 * string. Entries are built in three ways: of() stamps the current time, CollectDb.queryCollects
 * rebuilds them from stored rows, and FACTORY parses them from JSON objects. The getters forward
 * to the wrapped NewsEntity and fall back to empty, false or zero when it is null. getDisplayDate
 * turns entryId into the label shown beside each list row.
 */
package com.evrovan.qudu.collect;

import android.text.TextUtils;

import com.evrovan.qudu.base.exception.ServiceException;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.NewsTag;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.util.TimeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class CollectEntity implements JsonSerializable {
    private String entryId;// 存放收藏的时间
    private NewsEntity article;// 收藏的文章,需要用ref_article_id索引

    /**
     * Shared parser; fromJson and parseEntity both build entries from a JSON object.
     */
    public static final CollectEntityFactory FACTORY = new CollectEntityFactory();

    /**
     * Every call sets the article's news type to 1 before returning it.
     */
    public NewsEntity getArticle() {
        if (article != null)
            article.setNewsType(1);
        return article;
    }
    
    /**
     * This getter and the three below return "", "", false and 0 respectively when there is no
     * article.
     */
    public String getTitle() {
        return article != null ? article.getTitle() : "";
    }

    public String getLink() {
        return article != null ? article.getLink() : "";
    }
    
    public boolean hasVideo() {
        return article != null ?article.isVideo() : false;
    }
    
    /**
     * The list adapter uses this value as the row's view type.
     */
    public int getType() {
        return article != null ?  article.getType() : 0;
    }

	public String getEntryId() {
		return entryId;
	}

	public CollectEntity(String entryId, NewsEntity article)
	{
		this.entryId = entryId;
		this.article = article;
	}

    /**
     * The collect time is the current System.currentTimeMillis() written as a decimal string.
     */
    public static CollectEntity of(NewsEntity article) {
        return new CollectEntity("" + System.currentTimeMillis(), article);
    }

    @Override
    public JSONObject toJson() {
        throw new ServiceException();
    }

    /**
     * Writes the article's extra fields under the same keys parseEntity reads from
     * extend_json_data; the tag is added only when present. If a put throws, or there is no
     * article, the remaining fields are skipped and the partly filled object is still returned.
     */
    public JSONObject toExtendJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("read_num", article.getReadNum());
            jsonObject.put("show_read_num", article.getShowReadNum());
            jsonObject.put("pub_time", article.getPubTime());
            jsonObject.put("account_openid", article.getOpenId());
            jsonObject.put("stream_id", article.getStreamId());
            jsonObject.put("summary", article.getSummary());
            if (article.getTag() != null) {
            jsonObject.put("tag", article.getTag().toJson());}
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "CollectEntity [title=" + "]";
    }

    /**
     * An empty entryId gives ""; otherwise it is parsed as milliseconds, with a non-numeric value
     * falling back to 0, formatted by TimeUtils.formatTime and followed by the collected label.
     */
    public String getDisplayDate() {
        if (TextUtils.isEmpty(getEntryId())) {
            return "";
        } else {
            long collectTime = 0;
            try {
                collectTime = Long.valueOf(getEntryId());
            } catch (NumberFormatException e) {
            }
            String timeStr = TimeUtils.formatTime(collectTime);
            return timeStr + " 收藏";
        }
    }

    public static class CollectEntityFactory implements JsonDeserializer {

        @Override
        public Object fromJson(JSONObject json) {
            return parseEntity(json);
        }

        public CollectEntity parseEntity(JSONObject json) {
            String collectTime = "";
            NewsEntity newsEntity = null;
            try {
                Logger.log("data : " + json.toString());
				// Appending three zeros multiplies favor_time by 1000 to match the millisecond
				// entryId, e.g. "1500" becomes "1500000"; a missing field gives "000", which
				// getDisplayDate parses as 0.
				collectTime = json.optString("favor_time") + "000";
                String title = json.optString("title");
                String link = json.optString("link");
                ArrayList<String> imageList = NewsEntity.splitImages(json.optString("img_list"));
                int videoType = json.optInt("video_type");
                int type = json.optInt("type");
                String source = json.optString("pub_source");
                String channel = json.optString("channel");
                String openlink = json.optString("openlink");

                newsEntity = new NewsEntity();
                // News type 1 is the same value getArticle sets on every read.
                newsEntity.setNewsType(1);
                newsEntity.setTitle(title);
                newsEntity.setLink(link);
                newsEntity.setChannelName(channel);
                newsEntity.setImageList(imageList);
                newsEntity.setVideoType(videoType);
                newsEntity.setType(type);
                newsEntity.setSource(source);
				newsEntity.setOpenLink(openlink);

                // Read count, publish time, account, stream and summary are filled only when this
                // nested object is present.
                JSONObject extendJson = json.optJSONObject("extend_json_data");
                if (extendJson != null) {
                    int readNum = extendJson.optInt("read_num");
                    String showReadNum = extendJson.optString("show_read_num");
                    String pubTime = extendJson.optString("pub_time");
                    String openId = extendJson.optString("account_openid");
                    int streamId = extendJson.optInt("stream_id");
                    String summary = extendJson.optString("summary");
                    newsEntity.setReadNum(readNum);
                    newsEntity.setShowReadNum(showReadNum);
                    newsEntity.setPubTime(pubTime);
                    newsEntity.setOpenId(openId);
                    newsEntity.setStreamId(streamId);
                    newsEntity.setSummary(summary);
                    // The tag is read from the top-level object, not from extendJson, and only
                    // when extend_json_data exists.
                    if (json.has("tag"))
                        newsEntity.setTag(
                                NewsTag.PARSER.parse(json.optJSONObject("tag")));
                }
            }catch (Exception e) {
            }
            // Exceptions are swallowed, so the article may be partly filled or null, for instance
            // null with an empty collect time when json itself is null.
            return new CollectEntity(collectTime, newsEntity);
        }
    }
}
