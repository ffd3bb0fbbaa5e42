/*
 * Small label attached to a news item, with a text, a color string and an image, each defaulting
 * to "". NewsTagParser copies each key only when it is present, and toJson writes all three back.
 * Missing keys therefore survive a round trip as empty strings.
 */
package com.evrovan.qudu.read.model;

import android.text.TextUtils;

import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.json.JsonSerializable.JsonDeserializer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsTag implements JsonSerializable,Serializable{
    private String text = "";
    private String color = "";
    private String img = "";

    public static final NewsTagParser PARSER = new NewsTagParser();

    @Override
    public JSONObject toJson() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("text", text);
            jobj.put("color", color);
            jobj.put("img", img);
        } catch (JSONException e) {
        }
        return jobj;
    }

    public static boolean hasTag(NewsEntity newsEntity) {
        // newsEntity must not be null, and a tag whose text is empty counts as no tag.
        return newsEntity.getTag() != null && !TextUtils.isEmpty(newsEntity.getTag().getText());
    }

    public String getText() {
        return text;
    }

    public String getImg() {
        return img;
    }

    public String getColor() {
        return color;
    }

    public static class NewsTagParser implements JsonDeserializer{

        @Override
        public Object fromJson(JSONObject object) {
            return parse(object);
        }
        public NewsTag parse(JSONObject jobj) {
            NewsTag newsTag = new NewsTag();
            // A null object, which NewsEntityParser passes when tag is not an object, gives a tag
            // whose three fields are all empty.
            if(jobj != null){
                try {
                    if(jobj.has("text")){
                        newsTag.text = jobj.optString("text");
                    }
                    if (jobj.has("color")){
                        newsTag.color = jobj.optString("color");
                    }
                    if(jobj.has("img")){
                        newsTag.img = jobj.optString("img");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return newsTag;
        }
    }
}
