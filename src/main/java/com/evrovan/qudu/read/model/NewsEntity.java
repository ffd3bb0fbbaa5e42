/*
 * Models one news article in the feed and converts it to and from JSON. NewsEntityParser is the
 * path for feed items, and BaseArticleEntity sends layout types 0 to 3 to it. createFromJsonString
 * is a separate path from raw text that needs a non-blank title, skips the type check and reads
 * fewer fields. toJson writes the keys NewsEntityParser reads, so a stored entity parses back.
 * joinImages and splitImages pack the image list into one semicolon-separated string and back, and
 * formatTime turns the stored publish time into a display label.
 */
package com.evrovan.qudu.read.model;

import android.text.TextUtils;

import com.evrovan.qudu.read.adapter.ItemTypeUtils;
import com.evrovan.qudu.share.IShareable;
import com.evrovan.qudu.share.converter.IShareEntityConverter;
import com.evrovan.qudu.share.converter.ShareNewsEntityConverter;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.json.JsonSerializable.JsonDeserializer;
import com.taltevel.common.util.TimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsEntity extends BaseArticleEntity implements IShareable<NewsEntity>, Serializable {
    public static final NewsEntityParser PARSER = new NewsEntityParser();
    public String openLink;
    private String channelName = "";
    private int newsType;
    private ArrayList<String> imageList;
    private String source;
    private int collectFlag;
    private int readFlag;
    private int videoType;
    private int readNum;
    private String appendix = "";
    private String openId;// 公众账号ID
    private int openType;
    private String summary = "";
    private String showReadNum;
    private NewsTag tag;

    public String getOpenLink() {
        return openLink;
    }

    public void setOpenLink(String openLink) {
        this.openLink = openLink;
    }

    public int getOpenType() {
        return openType;
    }

    public String getChannelName() {
        return channelName;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    public String getSource() {
        return source;
    }

    public void setCollectFlag(int collectFlag) {
        this.collectFlag = collectFlag;
    }

    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }

    public int getReadFlag() {
        return readFlag;
    }

    /**
     * Only a videoType of exactly 1 counts as video.
     */
    public boolean isVideo() {
        return videoType == 1;
    }

    public int getVideoType() {
        return videoType;
    }

    public int getReadNum() {
        return readNum;
    }

    public String getAppendix() {
        return appendix;
    }

    public String getOpenId() {
        return openId;
    }

    /**
     * Sets the type of this news (newsType); CollectEntity sets 1 on collected articles.
     */
    public void setNewsType(int type) {
        this.newsType = type;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Treats pubTime as seconds since the epoch and multiplies it by 1000 to get milliseconds. An
     * empty value, a value Long.valueOf cannot parse, or a time in the future gives "".
     */
    public String formatTime() {
        String timeStr = "";
        try {
            if (TextUtils.isEmpty(pubTime)) {
                return "";
            }
            long time = Long.valueOf(pubTime) * 1000l;
            if (time > System.currentTimeMillis()) {
                return "";
            }
            long year = TimeUtils.getYear(time);
            long thisYear = TimeUtils.getYear(System.currentTimeMillis());
            // Items from an earlier day, by TimeUtils.getDay, get a date: MM-dd when
            // TimeUtils.getYear matches the current year, yyyy-MM-dd otherwise.
            if (TimeUtils.getDay(time) < TimeUtils.getDay(System.currentTimeMillis())) {
                if (year == thisYear) {
                    timeStr = new SimpleDateFormat("MM-dd").format(new Date(time));
                } else {
                    timeStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(
                            (time)));
                }
                return timeStr;
            }
            // Same-day items get a relative label, and anything up to 60 seconds old gets the
            // fixed just-now text.
            if (System.currentTimeMillis() - time <= 60 * 1000) {
                return "刚刚";
            }
            // Whole minutes, rounded down: 150 seconds elapsed gives 150000 / 60000 = 2, so the
            // label is 2 followed by the minutes-ago suffix.
            if (System.currentTimeMillis() - time <= 60 * 60 * 1000) {
                return (System.currentTimeMillis() - time) / (1000 * 60)
                        + "分钟前";
            }

            // Whole hours the same way: 2 h 30 min elapsed gives 2.
            if (System.currentTimeMillis() - time <= 24 * 60 * 60 * 1000) {
                return (System.currentTimeMillis() - time) / (1000 * 60 * 60)
                        + "小时前";
            }

            // Reached when none of the same-day thresholds matched, and timeStr is still empty
            // here.
            return timeStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStr;
    }

    public String joinedImages() {
        return joinImages(imageList);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public IShareEntityConverter<NewsEntity> createShareParamConverter() {
        return new ShareNewsEntityConverter();
    }

    public String getShowReadNum() {
        return showReadNum;
    }

    public void setShowReadNum(String showReadNum) {
        this.showReadNum = showReadNum;
    }

    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public NewsTag getTag() {
        return tag;
    }

    public void setTag(NewsTag tag) {
        this.tag = tag;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Joins the URLs with ";" and no trailing separator: ["a.jpg", "b.jpg"] gives "a.jpg;b.jpg". A
     * null or empty list gives "".
     */
    public static String joinImages(ArrayList<String> images) {
        String joinedString = "";
        StringBuffer buf = new StringBuffer(joinedString);
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                if (i == 0) {
                    buf.append(images.get(i));
                } else {
                    buf.append(";").append(images.get(i));
                }
            }
            joinedString = buf.toString();
        }
        return joinedString;
    }

    /**
     * Reverses joinImages: "a.jpg;b.jpg" gives a two-element list. Null or empty input gives null
     * rather than an empty list. String.split drops trailing empty pieces, so "a.jpg;" gives one
     * element.
     */
    public static ArrayList<String> splitImages(String images) {
        ArrayList<String> splitedStrings=null;
        if (TextUtils.isEmpty(images)) {
            return null;
        }
        splitedStrings = new ArrayList<String>();
        String[] strs = images.split(";");
        if (strs != null && strs.length > 0) {
            splitedStrings = new ArrayList<String>();
            for (int j = 0; j < strs.length; j++) {
                splitedStrings.add(strs[j]);
            }
        }
            return splitedStrings;
    }

    @Override
    public JSONObject toJson() {
        // Writes the fields under the same keys NewsEntityParser reads; channelName, newsType,
        // collectFlag and readFlag are not written. img_list is added only when there is at least
        // one image, and tag only when one is set.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("title", title);
            jobj.put("link", link);
            jobj.put("read_num", readNum);
            jobj.put("show_read_num", showReadNum);
            jobj.put("pub_source", source);
            jobj.put("pub_time", pubTime);
            jobj.put("type", type);
            jobj.put("account_openid", openId);
            jobj.put("video_type", videoType);
            jobj.put("appendix", appendix);
            jobj.put("stream_id", streamId);
            jobj.put("summary", summary);
            jobj.put("openlink", openLink);
            jobj.put("open_type", openType);
            if(tag != null){
                jobj.put("tag", tag.toJson());
            }

            if (imageList != null && imageList.size() > 0) {
                JSONArray array = new JSONArray();
                for (String img : imageList) {
                    array.put(img);
                }
                jobj.put("img_list", array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobj;
    }

    @Override
    public String toString() {
        return "NewsEntity [channelName=" + channelName + ", newsLink="
                + link + ", newsType=" + newsType + ", title="
                + title + ", imageList=" + imageList + ", time=" + pubTime + ", source="
                + source + ", layoutType=" + type + ", isCollect=" + collectFlag + ", isRead="
                + readFlag + ", isTV=" + videoType + ", readNum=" + readNum
                + ", appendix=" + appendix + ", openId=" + openId + ", openType=" + openType + "]";
    }

    @Override
    public boolean equals(Object o) {

        // Two entities are equal when their title and link, joined into one string, match and that
        // string is not empty. Every other field, type included, is ignored.
        if (o != null && o instanceof NewsEntity) {
            String newsKey = ((NewsEntity) o).title + ((NewsEntity) o).link;
            String key = this.title + this.link;
            if (!TextUtils.isEmpty(newsKey) && !TextUtils.isEmpty(key)) {
                if (newsKey.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the title is empty or only whitespace, or when the text is not valid JSON.
     * An exception after the entity is created leaves it partly filled, and it is still returned.
     * Unlike the parser it does not check type and does not read summary, stream_id, open_type,
     * show_read_num or tag.
     */
    public static NewsEntity createFromJsonString(String jsonString) {
        NewsEntity newsEntity = null;

        try {
            JSONObject jobj = new JSONObject(jsonString);
            Logger.log("NewsEntity -> genEntityFromJson json : " + jsonString);
            String title = jobj.optString("title");
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())) {
                newsEntity = new NewsEntity();
                newsEntity.title = title;
                newsEntity.link = jobj.optString("link");
                newsEntity.openLink = jobj.optString("openlink");
                newsEntity.readNum = jobj.optInt("read_num");
                newsEntity.openId = jobj.optString("account_openid");
                // A read count that is missing or not positive is replaced by a random one: 3000 +
                // 10000 × Math.random(), truncated to int, lies between 3000 and 12999.
                if (newsEntity.readNum <= 0) {
                    newsEntity.readNum = (int) (3000 + 10000 * Math.random());
                }

                newsEntity.source = jobj.optString("pub_source");
                newsEntity.pubTime = jobj.optString("pub_time");
                newsEntity.type = jobj.optInt("type");
                JSONArray array = jobj.optJSONArray("img_list");
                ArrayList<String> list = new ArrayList<String>();
                if (array != null && array.length() > 0) {
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        String img = array.getString(i);
                        // Entries whose text is "null" are skipped rather than stored.
                        if (img != null && !"null".equals(img)) {
                            list.add(array.getString(i));
                        }
                    }
                }
                newsEntity.imageList = list;
                newsEntity.appendix = jobj.optString("appendix");
                newsEntity.videoType = jobj.optInt("video_type");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return newsEntity;
    }

    public static class NewsEntityParser implements JsonDeserializer {

        @Override
        public Object fromJson(JSONObject object) {
            return parse(object);
        }

        /**
         * Returns null when the type fails ItemTypeUtils.isValidType or when any img_list entry is
         * the empty string, so one blank image URL drops the whole article. A null jObj throws
         * inside the try and also gives null. An exception after construction returns the entity
         * filled so far.
         */
        public NewsEntity parse(JSONObject jObj) {
            NewsEntity newsEntity = null;

            try {
                // Unlike createFromJsonString, a blank title is accepted here.
                String title = jObj.optString("title");
                int type = jObj.optInt("type");
                if (!ItemTypeUtils.isValidType(type)) {
                    return null;
                }
                newsEntity = new NewsEntity();
                newsEntity.title = title;
                newsEntity.link = jObj.optString("link");
                newsEntity.readNum = jObj.optInt("read_num");
                newsEntity.openId = jObj.optString("account_openid");
                // Same random fill for a missing read count as in createFromJsonString.
                if (newsEntity.readNum <= 0) {
                    newsEntity.readNum = (int) (3000 + 10000 * Math.random());
                }

                newsEntity.source = jObj.optString("pub_source");
                newsEntity.pubTime = jObj.optString("pub_time");
                newsEntity.type = type;
                JSONArray array = jObj.optJSONArray("img_list");
                ArrayList<String> list = new ArrayList<String>();
                if (array != null) {
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        if ("".equals(array.getString(i))) {
                            return null;
                        }
                        list.add(array.getString(i));
                    }
                }
                newsEntity.imageList = list;
                newsEntity.appendix = jObj.optString("appendix");
                newsEntity.videoType = jObj.optInt("video_type");
                newsEntity.streamId = jObj.optInt("stream_id");
                // A missing summary gives "" before trimming.
                newsEntity.summary = jObj.optString("summary").trim();
                newsEntity.openLink = jObj.optString("openlink");
                newsEntity.showReadNum = jObj.optString("show_read_num");
                newsEntity.openType = jObj.optInt("open_type");
                // If the tag key holds no object, optJSONObject returns null and NewsTag.PARSER
                // yields a tag with empty text, which NewsTag.hasTag treats as no tag.
                if(jObj.has("tag")){
                    newsEntity.tag = NewsTag.PARSER.parse(jObj.optJSONObject("tag"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return newsEntity;
        }
    }
}
