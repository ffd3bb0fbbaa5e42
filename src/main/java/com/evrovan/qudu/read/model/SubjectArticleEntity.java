/*
 * Models a topic item in the feed, the layout type 4 that BaseArticleEntity dispatches here; it
 * carries its own header and a nested list of news articles. SubjectArticleParser fills the shared
 * base fields first. From the "subjects" object it then builds a SubjectInfo with the more-text
 * label and open target, reads the subject tag, and parses each entry of the article list with
 * NewsEntity.PARSER. toJson writes the same nesting back, with the SubjectInfo fields, the
 * articles and the tag under "subjects".
 */
package com.evrovan.qudu.read.model;

import android.text.TextUtils;

import com.evrovan.qudu.read.adapter.ItemTypeUtils;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.json.JsonSerializable.JsonDeserializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专题类型
 */
public class SubjectArticleEntity extends BaseArticleEntity implements JsonSerializable, Serializable {
    public static final SubjectArticleParser PARSER = new SubjectArticleParser();
    /**
     * Holds only entries that NewsEntity.PARSER accepted, so it can hold fewer items than the JSON
     * list. If every entry is rejected, the list is empty rather than null.
     */
    private List<NewsEntity> articles;
    private SubjectInfo subjectInfo;
    private String extraText = "";
    private String appendix = "";
    private String subjectTag = "";

    public List<NewsEntity> getArticles() {
        return articles;
    }

    public SubjectInfo getSubjectInfo() {
        return subjectInfo;
    }

    public String getSubjectTag() {
        return subjectTag;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject jsonObj = new JSONObject();
        try {
            // pub_time is read by parse but not written back here.
            jsonObj.put("link", link);
            jsonObj.put("title", title);
            jsonObj.put("type", type);
            jsonObj.put("stream_id", streamId);
            jsonObj.put("appendix", appendix);

            JSONObject sub = new JSONObject();
            // When parse found no subjects object, subjectInfo is null and this line throws. The
            // catch below then returns the object with only link, title, type, stream_id and
            // appendix.
            sub.put("more_text", subjectInfo.getMoreText());
            sub.put("open_type", subjectInfo.getOpenType());
            sub.put("openlink", subjectInfo.getOpenLink());

            JSONArray array = new JSONArray();
            // articles is null when the parsed list was missing or empty.
            if (articles != null) {
                for (NewsEntity entity : articles) {
                    array.put(entity.toJson());
                }
            }
            sub.put("subject_article_list", array);
            sub.put("subject_tag", subjectTag);
            jsonObj.put("subjects", sub);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    public static class SubjectArticleParser implements JsonDeserializer {

        @Override
        public Object fromJson(JSONObject object) {
            return parse(object);
        }

        public SubjectArticleEntity parse(JSONObject jObj) {
            SubjectArticleEntity subjectArticle = null;

            try {
                String title = jObj.optString("title");
                // A title that is empty or only whitespace rejects the item before anything else
                // is read, and so does a type that ItemTypeUtils does not accept.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim())) {
                    return null;
                }
                int type = jObj.optInt("type");
                if (!ItemTypeUtils.isValidType(type)) {
                    return null;
                }

                subjectArticle = new SubjectArticleEntity();
                subjectArticle.title = title;
                subjectArticle.type = type;
                subjectArticle.link = jObj.optString("link");
                subjectArticle.appendix = jObj.optString("appendix");
                subjectArticle.streamId = jObj.optInt("stream_id");
                subjectArticle.pubTime = jObj.optString("pub_time");

                JSONObject subObj = jObj.optJSONObject("subjects");
                // Without a subjects object, subjectInfo and articles stay null and subjectTag
                // keeps its default "".
                if (subObj != null) {
                    SubjectInfo info = new SubjectInfo();
                    info.setMoreText(subObj.optString("more_text"));
                    info.setOpenType(subObj.optInt("open_type"));
                    info.setOpenLink(subObj.optString("openlink"));
                    subjectArticle.subjectInfo = info;
                    subjectArticle.subjectTag = subObj.optString("subject_tag");

                    JSONArray subArrays = subObj.optJSONArray("subject_article_list");
                    if (subArrays != null && subArrays.length() > 0) {
                        subjectArticle.articles = new ArrayList<>();
                        for (int j = 0; j < subArrays.length(); j++) {
                            JSONObject arrObj = subArrays.optJSONObject(j);
                            // optJSONObject gives null for an element that is not an object.
                            // NewsEntity.PARSER then returns null and the element is dropped, as
                            // are articles with an invalid type or an empty image URL.
                            NewsEntity articleEntity = NewsEntity.PARSER.parse(arrObj);
                            if (articleEntity != null) {
                                subjectArticle.articles.add(articleEntity);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // An exception after construction returns the entity with the fields set so far.
                e.printStackTrace();
            }
            return subjectArticle;
        }
    }

}
