/*
 * Holds the openid, nickname and avatar URL parsed from a WeChat userinfo JSON reply; JSONCREATOR
 * is the only way to fill it.
 */
package com.evrovan.qudu.share.core;

import com.taltevel.common.json.JsonSerializable.JsonDeserializer;

import org.json.JSONObject;

/**
 * 微信用户信息（userinfo 接口返回的 openid、昵称、头像）。
 */
public class WeixinUserInfoEntity {

    /**
     * The fields are set only here and there are no setters, so an instance built with new has all
     * three fields null.
     */
    public static final JsonDeserializer<WeixinUserInfoEntity> JSONCREATOR = new JsonDeserializer<WeixinUserInfoEntity>() {
        @Override
        public WeixinUserInfoEntity fromJson(JSONObject json) {
            WeixinUserInfoEntity entity = new WeixinUserInfoEntity();
            // optString gives "" for a missing key, so fields filled here are never null.
            entity.openid = json.optString("openid");
            entity.nickname = json.optString("nickname");
            entity.headimgurl = json.optString("headimgurl");
            return entity;
        }
    };

    private String openid;
    private String nickname;
    private String headimgurl;

    public String getOpenid() { return openid; }

    public String getNickname() { return nickname; }

    public String getHeadimgurl() { return headimgurl; }
}
