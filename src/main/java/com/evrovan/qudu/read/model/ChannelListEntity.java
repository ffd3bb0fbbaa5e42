/*
 * Holds the parsed channel-list response: the channels, the current channel, a showHobby flag, a
 * dot version string and a selected flag. ChannelListEntityParser logs the raw JSON and turns each
 * channel_list element into a ChannelEntity through ChannelEntity.PARSER. It then builds the
 * instance once through the constructor, after which every field is final. Only the list has a
 * getter, and toJson always throws.
 */
package com.evrovan.qudu.read.model;

import android.text.TextUtils;

import com.evrovan.qudu.base.exception.ServiceException;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.json.JsonSerializable.JsonDeserializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListEntity implements JsonSerializable {
    public static final ChannelListEntityParser PARSER = new ChannelListEntityParser();
    private final boolean showHobby;
    private final ArrayList<ChannelEntity> list;
    private final ChannelEntity currentChannel;
    private final String dotVer;
    private final boolean selected;

    public ArrayList<ChannelEntity> getList() {
        return list;
    }

    public ChannelListEntity(boolean showHobby, ArrayList<ChannelEntity> list, ChannelEntity currentChannel, String dotVer, int selected) {
        this.showHobby = showHobby;
        this.list = list;
        this.currentChannel = currentChannel;
        this.dotVer = dotVer;
        // The int from JSON becomes true only when it equals 1.
        this.selected = selected == 1;
    }

    @Override
    public JSONObject toJson() {
        throw new ServiceException();
    }

    @Override
    public String toString() {
        return "ChannelListEntity [showHobby=" + showHobby + ", list="
                + list + "]";
    }

    public static class ChannelListEntityParser implements JsonDeserializer {

        @Override
        public Object fromJson(JSONObject object) {
            return parse(object);
        }

        public ChannelListEntity parse(JSONObject jObj) {
            Logger.log("ChannelList Json : " + jObj.toString());
            // optBoolean gives false when showhobby is absent.
            boolean showHobby = jObj.optBoolean("showhobby");
            ArrayList<ChannelEntity> list = new ArrayList<>();

            // A missing channel_list leaves the list empty rather than null.
            JSONArray channelJArray = jObj.optJSONArray("channel_list");
            if (channelJArray != null) {
                int len = channelJArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject channelObj = channelJArray.optJSONObject(i);
                    ChannelEntity channelEntity = ChannelEntity.PARSER.parse(channelObj);
                    list.add(channelEntity);
                }
            }
            ChannelEntity currentChannel = null;
            // The current channel is read as text and parsed again. An empty value or malformed
            // text leaves currentChannel null, and the parse error is only printed.
            String currentChannelStr = jObj.optString("channel");
            if (!TextUtils.isEmpty(currentChannelStr)) {
                try {
                    JSONObject channelObj = new JSONObject(currentChannelStr);
                    currentChannel = ChannelEntity.PARSER.parse(channelObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String dotVer = jObj.optString("dot_ver");
            // A missing selected key reads as 0, which the constructor turns into false.
            int selected = jObj.optInt("selected");
            return new ChannelListEntity(showHobby, list, currentChannel, dotVer, selected);
        }
    }
}
