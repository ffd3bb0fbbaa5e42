/*
 * Holds one feed page: an article count, a mixed list of articles and the channel list.
 * TopicDataEntityParser turns each article_list element into the right subclass through
 * BaseArticleEntity.parseJson, and each channel_list element into a ChannelEntity. Only the
 * articles can be read and replaced from outside, and toJson always throws.
 */
package com.evrovan.qudu.read.model;

import com.evrovan.qudu.base.exception.ServiceException;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.json.JsonSerializable.JsonDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDataEntity implements JsonSerializable {
    public static final TopicDataEntityParser PARSER = new TopicDataEntityParser();

    private int articleCount;
    /**
     * Null when the response had no article_list; a present but empty list gives an empty
     * ArrayList.
     */
    private ArrayList<BaseArticleEntity> articles;
    private ArrayList<ChannelEntity> channels;

    public List<BaseArticleEntity> getArticles() {
        return articles;
    }

    public void setArticles(ArrayList<BaseArticleEntity> articles) {
        this.articles = articles;
    }

    @Override
    public JSONObject toJson() {
        throw new ServiceException();
    }

    @Override
    public String toString() {
        return "TopicDataEntity [articleCnt=" + articleCount
                + ", articleList=" + articles + ", channelList="
                + channels + "]";
    }

    public static class TopicDataEntityParser implements JsonDeserializer {
        @Override
        public Object fromJson(JSONObject object) {
            return parse(object);
        }

        public TopicDataEntity parse(JSONObject jObj) {
            TopicDataEntity entity = null;
            try {
                entity = new TopicDataEntity();
                // article_cnt is stored as sent and is not checked against the size of the parsed
                // list.
                entity.articleCount = jObj.optInt("article_cnt");
                JSONArray articleJArray = jObj.optJSONArray("article_list");
                if (articleJArray != null) {
                    ArrayList<BaseArticleEntity> articles = new ArrayList<>();
                    int len = articleJArray.length();
                    for (int i = 0; i < len; i++) {
                        // An element that is not an object reaches parseJson as null and throws
                        // there. The outer catch then returns the entity with articles and
                        // channels both unset.
                        JSONObject articleObj = articleJArray.optJSONObject(i);
                        // Items whose type has no parser, or that their parser rejects, come back
                        // null and are left out, so the list can be shorter than article_list.
                        BaseArticleEntity article = BaseArticleEntity.parseJson(articleObj);
                        if (article != null) {
                            articles.add(article);
                        }
                    }
                    entity.setArticles(articles);
                }

                // Unlike articles, channels ends up an empty list, not null, when channel_list is
                // absent.
                ArrayList<ChannelEntity> channelList = new ArrayList<>();
                JSONArray channelJArray = jObj.optJSONArray("channel_list");
                if (channelJArray != null) {
                    int len = channelJArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject channelObj = channelJArray.optJSONObject(i);
                        ChannelEntity channelEntity = ChannelEntity.PARSER.parse(channelObj);
                        channelList.add(channelEntity);
                    }
                }
                entity.channels = channelList;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return entity;
        }
    }

}
