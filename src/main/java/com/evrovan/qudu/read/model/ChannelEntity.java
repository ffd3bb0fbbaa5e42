/*
 * Holds one channel entry, identified by the pair of id and subId, with its name, icon, selection
 * and edit flags, a type string and a dot-notify value. ChannelEntityParser builds instances from
 * server JSON and toJsonObject writes a reduced form back. getKey and isSameChannel both identify
 * a channel by the id and subId pair. The id alone picks the kind of channel: 1 is the primary
 * one, 3 the special one, and 2 with a positive subId a sub-channel.
 */
package com.evrovan.qudu.read.model;

import com.evrovan.qudu.base.exception.ServiceException;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.json.JsonSerializable.JsonDeserializer;

import java.io.Serializable;

import org.json.JSONObject;

public class ChannelEntity implements JsonSerializable, Serializable {
    public static final ChannelEntityParser PARSER = new ChannelEntityParser();

    private int id = -1;
    private int subId = -1;
    private String icon;
    private String name;
    private boolean selected;
    private boolean editable;
    private String type;
    private boolean marked;
    private boolean flagged = false;

    private int extraId = -1;
    private int dotNotify = -1;

    public ChannelEntity(int id, int subId) {
        this.id = id;
        this.subId = subId;
    }

    public ChannelEntity(int id, int subId, String name, int selected, int editable, String type, int dotNotify) {
        this.id = id;
        this.subId = subId;
        this.name = name;
        // Flags arrive as ints and only 1 means true, so 0, 2 or -1 all give false.
        this.selected = selected == 1;
        this.editable = editable == 1;
        this.type = type;
        this.dotNotify = dotNotify;
    }

    public ChannelEntity(int id, int subId, String icon, String name, boolean selected, boolean editable, String type, int dotNotify) {
        this.id = id;
        this.subId = subId;
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.editable = editable;
        this.type = type;
        this.dotNotify = dotNotify;
    }

    public String getKey() {
        // Example: id 2 and subId 5 give "2_5", and the default channel gives "1_-1".
        return id + "_" + subId;
    }

    /**
     * Only id, icon, name and subid are written; the flags, type and dotNotify are left out. Any
     * exception yields null instead of a partial object.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("icon", icon);
            jsonObject.put("name", name);
            jsonObject.put("subid", subId);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;

    }

    public static ChannelEntity createDefault() {
        return new ChannelEntity(1, -1);
    }

    public boolean isPrimary() {
        return id == 1;
    }

    public boolean isSpecial() {
        return id == 3;
    }

    public boolean isSubChannel() {
        // A sub-channel needs id 2 and a subId above zero, so createDefault's subId of -1 and the
        // parser's 0 for a missing subid both fail the test.
        return id == 2 && subId > 0;
    }

    public boolean isSameChannel(ChannelEntity entity) {
        if (entity == null) {
            return false;
        }

        // Compares only id and subId, the same pair getKey joins; name, icon and flags are
        // ignored.
        return entity.getId() == getId() && entity.getSubId() == getSubId();

    }

    @Override
    public JSONObject toJson() {
        // Full JSON output is not supported here and always throws ServiceException; toJsonObject
        // gives the reduced form instead.
        throw new ServiceException();
    }

    @Override
    public String toString() {
        return "ChannelEntity [id=" + id + ",subid=" + subId + ",name=" + name + ", selected=" + selected + ", editable=" + editable + ", type=" + type + ", dotnotify=" + dotNotify + "]";
    }

    public int getId() {
        return id;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getType() {
        return type;
    }

    public void setMarked(boolean mark) {
        marked = mark;
    }


    public int getDotNotify() {
        return dotNotify;
    }

    public void setDotNotify(int dotNotify) {
        this.dotNotify = dotNotify;
    }


    public static class ChannelEntityParser implements JsonDeserializer {

        @Override
        public Object fromJson(JSONObject object) {
            return parse(object);
        }

        public ChannelEntity parse(JSONObject jsonObj) {
            // optInt and optString return 0 and "" for absent keys, so a missing id or subid
            // becomes 0, not -1.
            int id = jsonObj.optInt("id");
            int subId = jsonObj.optInt("subid");
            String icon = jsonObj.optString("icon");
            String name = jsonObj.optString("name");
            boolean isSelected = jsonObj.optInt("selected") == 1;
            boolean isEditable = jsonObj.optInt("editable") == 1;
            String type = jsonObj.optString("type");
            int dotNotify = jsonObj.optInt("dotnotify");
            return new ChannelEntity(id, subId, icon, name, isSelected, isEditable, type, dotNotify);
        }
    }

}
