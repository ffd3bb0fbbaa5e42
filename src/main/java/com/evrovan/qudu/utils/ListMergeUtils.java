/*
 * Merges feed pages into the shown list without duplicates. Votes are keyed by vote id and
 * everything else by link. The class also maps a news item to the payload its open type expects
 * and builds the thin dividers placed between rows.
 */
package com.evrovan.qudu.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.Vote;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the feed list: merging pages, and what a tapped item opens.
 */
public class ListMergeUtils {

    /**
     * ARGB value: the leading FF is full opacity, followed by a light grey.
     */
    private static final int DIVIDER_COLOR = 0xFFE5E5E5;

    /**
     * Adds the incoming items that the target doesn't hold yet (same link, or same vote id for votes), in
     * their order, at the end when appendAtEnd is set, else at the head. Returns whether the target changed.
     */
    public static boolean merge(List<BaseArticleEntity> target, List<? extends BaseArticleEntity> incoming,
            boolean appendAtEnd) {
        // A null target, a null incoming list or an empty incoming list changes nothing and
        // returns false.
        if (target == null || incoming == null || incoming.isEmpty()) {
            return false;
        }
        // The set starts with the keys already in target. Adding incoming keys to the same set
        // also drops repeats inside incoming, keeping the first.
        Set<String> keys = new HashSet<String>();
        for (BaseArticleEntity item : target) {
            keys.add(keyOf(item));
        }
        List<BaseArticleEntity> added = new ArrayList<BaseArticleEntity>();
        for (BaseArticleEntity item : incoming) {
            // Example: target [A, B] and incoming [B, C, C, D] with appendAtEnd false give [C, D,
            // A, B].
            if (item != null && keys.add(keyOf(item))) {
                added.add(item);
            }
        }
        if (added.isEmpty()) {
            return false;
        }
        if (appendAtEnd) {
            target.addAll(added);
        } else {
            // Inserting at index 0 keeps the incoming order at the head of the list.
            target.addAll(0, added);
        }
        return true;
    }

    private static String keyOf(BaseArticleEntity item) {
        // The prefixes stop a vote id and a link with equal text from colliding. Every item with a
        // null link gets "link:null", so all such items count as one.
        if (item instanceof Vote) {
            return "vote:" + ((Vote) item).getVoteId();
        }
        return "link:" + item.getLink();
    }

    public static List<BaseArticleEntity> copyList(List<BaseArticleEntity> items) {
        // This is a shallow copy: the list is new but the items are shared.
        return new ArrayList<BaseArticleEntity>(items);
    }

    public static boolean isValidNews(NewsEntity entity) {
        return entity != null && !TextUtils.isEmpty(entity.getLink());
    }

    /**
     * The payload the scheme of entity.getOpenType() parses: the article JSON for the detail page (1), the
     * image list for the picture preview (6), else the openlink (a URL, or a channel id).
     */
    public static String buildPayload(NewsEntity entity) {
        switch (entity.getOpenType()) {
            case 1:
                return entity.toJson().toString();
            case 6:
                try {
                    JSONArray images = new JSONArray();
                    if (entity.getImageList() != null) {
                        for (String image : entity.getImageList()) {
                            images.put(image);
                        }
                    }
                    // index 0 opens the preview at the first image; a null image list gives an
                    // empty array.
                    return new JSONObject().put("array", images).put("index", 0).toString();
                } catch (JSONException e) {
                    return "";
                }
            default:
                return entity.getOpenLink();
        }
    }

    /**
     * A one-pixel horizontal line, already carrying LinearLayout.LayoutParams.
     */
    public static View createDividerView(Context context) {
        View line = new View(context);
        line.setBackgroundColor(DIVIDER_COLOR);
        // The height is one raw pixel rather than dp, so the line stays one pixel thick on every
        // density; the width fills the parent.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return line;
    }
}
