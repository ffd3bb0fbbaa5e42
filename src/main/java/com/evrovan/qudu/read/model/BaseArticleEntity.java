/*
 * Base for feed items: it holds the title, link, publish time, layout type and stream id that the
 * article subclasses share. parseJson reads the item's "type" field and hands the whole object to
 * the parser for that type, so one JSON array of mixed items becomes NewsEntity,
 * SubjectArticleEntity or Vote instances. parseString does the same starting from raw text. The
 * parsers shown in NewsEntity and SubjectArticleEntity write these package-private fields
 * directly.
 */
package com.evrovan.qudu.read.model;

import android.text.TextUtils;

import com.evrovan.qudu.read.adapter.ItemTypeUtils;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.json.JsonSerializable.JsonDeserializer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseArticleEntity implements JsonSerializable, Serializable {
    String title;
    String link;
    String pubTime;
    int type;
    int streamId;

    /**
     * Null and empty both come back as "", so callers can show the value without a null check.
     */
    public String getPubTime() {
        return TextUtils.isEmpty(pubTime) ? "" : pubTime;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setPubTime(String pubTime) {
        this.pubTime = pubTime;
    }

    public static BaseArticleEntity parseJson(JSONObject jsonObject) {
        // A missing "type" reads as 0 through optInt. A null jsonObject throws here, because
        // nothing in this method catches it.
        JsonDeserializer parser = parserForType(jsonObject.optInt("type"));
        BaseArticleEntity result = null;
        if (parser != null) {
            result = (BaseArticleEntity) parser.fromJson(jsonObject);
        }
        return result;
    }

    public static BaseArticleEntity parseString(String jsonStr) {
        BaseArticleEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            entity = parseJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    // Picks the parser by the article's layout type; unknown types yield null.
    private static JsonDeserializer<? extends BaseArticleEntity> parserForType(int type) {
        JsonDeserializer parser = null;
        if (ItemTypeUtils.isValidType(type)) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                    parser = NewsEntity.PARSER;
                    break;
                case 4:
                    parser = SubjectArticleEntity.PARSER;
                    break;
                case 5:
                    parser = Vote.PARSER;
                    break;
                default:
                    break;
            }
        }
        return parser;
    }
}
