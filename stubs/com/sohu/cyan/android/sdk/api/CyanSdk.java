// Stand-in for the Changyan comment SDK's CyanSdk and the comment server behind it. A small local server instead:
// accounts, topics (by source id), comments, replies and ding/cai counts are kept in one JSON file in the app's files
// dir, so they outlive the process. Answers reach the listeners on the main thread. It has no sign-in screens, so
// register() keeps nothing of the Config.
package com.sohu.cyan.android.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class CyanSdk {
    public enum CommentActionType { DING, CAI }

    static final int ERR_TOPIC_NOT_EXIST = 10101;
    static final int ERR_NO_CONTENT = 10110;
    static final int ERR_NOT_LOGGED_IN = 10207;
    static final int ERR_NO_ACCOUNT_ID = 10208;
    static final int ERR_COMMENT_NOT_EXIST = 10301;
    static final int ERR_STORAGE = 10500;

    private static CyanSdk instance;

    private final Context app;
    private final File file;
    private final Handler main = new Handler(Looper.getMainLooper());
    private JSONObject data;

    private CyanSdk(Context app) {
        this.app = app;
        file = new File(app.getFilesDir(), "cyan_comments.json");
        data = load();
    }

    public static void register(Context context, String appId, String appKey, String redirectUrl, Config cfg)
            throws CyanException {
        // appId, appKey and redirectUrl are neither checked nor kept here, while the real SDK uses
        // them for its requests to the comment server.
        getInstance(context);
    }

    public static synchronized CyanSdk getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new CyanSdk(app);
        }
        return instance;
    }

    /** Cookies of a web sign-in at the comment service; the local service has none. */
    public static Set<String> getLoginCookie() {
        return Collections.emptySet();
    }

    public synchronized Object getAccessToken() {
        return data.optString("token", null);
    }

    public void setAccountInfo(AccountInfo info, final CallBack callBack) {
        CyanException error = null;
        synchronized (this) {
            if (TextUtils.isEmpty(info.isv_refer_id)) {
                error = new CyanException(ERR_NO_ACCOUNT_ID, "account id is empty");
            } else {
                try {
                    JSONObject users = section("users");
                    JSONObject user = users.optJSONObject(info.isv_refer_id);
                    if (user == null) {
                        user = new JSONObject().put("token", UUID.randomUUID().toString());
                        users.put(info.isv_refer_id, user);
                    }
                    user.put("nickname", info.nickname).put("img_url", info.img_url);
                    data.put("token", user.getString("token"));
                    save();
                } catch (CyanException e) {
                    error = e;
                } catch (JSONException e) {
                    error = new CyanException(ERR_STORAGE, e.getMessage());
                }
            }
        }
        final CyanException e = error;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    callBack.success();
                } else {
                    callBack.error(e);
                }
            }
        });
    }

    public synchronized void logOut() throws CyanException {
        data.remove("token");
        save();
    }

    public synchronized void loadTopic(String sourceId, String url, String title, String category, int a, int b,
            String order, String style, int c, int d, CyanRequestListener<TopicLoadResp> listener) {
        // Only sourceId and title are used here, and title only when the topic is first made; url,
        // category, order, style and the int arguments are ignored, where the real SDK sends them
        // with the topic request.
        try {
            JSONObject topics = section("topics");
            JSONObject topic = topics.optJSONObject(sourceId);
            if (topic == null) {
                topic = new JSONObject().put("topic_id", nextId()).put("title", title);
                topics.put(sourceId, topic);
                save();
            }
            TopicLoadResp resp = new TopicLoadResp();
            resp.topic_id = topic.getLong("topic_id");
            answer(listener, resp, null);
        } catch (CyanException e) {
            answer(listener, null, e);
        } catch (JSONException e) {
            answer(listener, null, new CyanException(ERR_STORAGE, e.getMessage()));
        }
    }

    public synchronized void getCommentCount(String sourceId, String url, long topicId,
            CyanRequestListener<TopicCountResp> listener) {
        if (topicId <= 0) {
            JSONObject topic = section("topics").optJSONObject(sourceId);
            topicId = topic == null ? -1 : topic.optLong("topic_id");
        }
        TopicCountResp resp = new TopicCountResp();
        JSONArray comments = comments();
        for (int k = 0; k < comments.length(); k++) {
            if (comments.optJSONObject(k).optLong("topic_id") == topicId) {
                resp.count++;
            }
        }
        answer(listener, resp, null);
    }

    public synchronized void submitComment(long topicId, String content, long replyId, String attachment, int from,
            int score, String meta, CyanRequestListener<SubmitResp> listener) throws CyanException {
        String user = currentUser();
        if (TextUtils.isEmpty(content) || content.trim().length() == 0) {
            throw new CyanException(ERR_NO_CONTENT, "comment has no content");
        }
        if (!topicExists(topicId)) {
            answer(listener, null, new CyanException(ERR_TOPIC_NOT_EXIST, "topic does not exist"));
            return;
        }
        // attachment, from, score and meta are neither stored nor used here, while the real SDK
        // sends them to the server with the comment.
        try {
            comments().put(new JSONObject().put("comment_id", nextId()).put("topic_id", topicId)
                    .put("reply_id", replyId).put("user", user).put("content", content)
                    .put("create_time", System.currentTimeMillis()).put("ding", 0).put("cai", 0));
            save();
            answer(listener, new SubmitResp(), null);
        } catch (JSONException e) {
            answer(listener, null, new CyanException(ERR_STORAGE, e.getMessage()));
        }
    }

    public synchronized void commentAction(long topicId, long commentId, CommentActionType type,
            CyanRequestListener<CommentActionResp> listener) {
        try {
            currentUser();
            JSONObject comment = null;
            JSONArray comments = comments();
            for (int k = 0; k < comments.length() && comment == null; k++) {
                JSONObject c = comments.getJSONObject(k);
                if (c.getLong("comment_id") == commentId && c.getLong("topic_id") == topicId) {
                    comment = c;
                }
            }
            if (comment == null) {
                throw new CyanException(ERR_COMMENT_NOT_EXIST, "comment does not exist");
            }
            String key = type == CommentActionType.DING ? "ding" : "cai";
            comment.put(key, comment.getInt(key) + 1);
            save();
            answer(listener, new CommentActionResp(), null);
        } catch (CyanException e) {
            answer(listener, null, e);
        } catch (JSONException e) {
            answer(listener, null, new CyanException(ERR_STORAGE, e.getMessage()));
        }
    }

    /** Page pageNo (from 0) of the signed-in user's comments, newest first. */
    public synchronized void getUserComments(int pageNo, int pageSize, CyanRequestListener<UserCommentResp> listener)
            throws CyanException {
        String user = currentUser();
        UserCommentResp resp = new UserCommentResp();
        JSONArray comments = comments();
        int skip = pageNo * pageSize;
        for (int k = comments.length() - 1; k >= 0 && resp.comments.size() < pageSize; k--) {
            JSONObject c = comments.optJSONObject(k);
            if (user.equals(c.optString("user")) && skip-- <= 0) {
                UserCommentResp.Comment comment = new UserCommentResp.Comment();
                comment.comment_id = c.optLong("comment_id");
                comment.topic_id = c.optLong("topic_id");
                comment.reply_id = c.optLong("reply_id");
                comment.content = c.optString("content");
                comment.create_time = c.optLong("create_time");
                comment.ding = c.optInt("ding");
                comment.cai = c.optInt("cai");
                resp.comments.add(comment);
            }
        }
        answer(listener, resp, null);
    }

    /** The account id behind the current token. */
    private String currentUser() throws CyanException {
        String token = data.optString("token", null);
        JSONObject users = section("users");
        JSONArray ids = users.names();
        for (int k = 0; token != null && ids != null && k < ids.length(); k++) {
            if (token.equals(users.optJSONObject(ids.optString(k)).optString("token"))) {
                return ids.optString(k);
            }
        }
        throw new CyanException(ERR_NOT_LOGGED_IN, "no access token");
    }

    private boolean topicExists(long topicId) {
        JSONObject topics = section("topics");
        JSONArray ids = topics.names();
        for (int k = 0; ids != null && k < ids.length(); k++) {
            if (topics.optJSONObject(ids.optString(k)).optLong("topic_id") == topicId) {
                return true;
            }
        }
        return false;
    }

    private <T> void answer(final CyanRequestListener<T> listener, final T resp, final CyanException e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    listener.onRequestSucceeded(resp);
                } else {
                    listener.onRequestFailed(e);
                }
            }
        });
    }

    private JSONObject section(String name) {
        JSONObject o = data.optJSONObject(name);
        if (o == null) {
            o = new JSONObject();
            try {
                data.put(name, o);
            } catch (JSONException ignored) {
            }
        }
        return o;
    }

    private JSONArray comments() {
        JSONArray a = data.optJSONArray("comments");
        if (a == null) {
            a = new JSONArray();
            try {
                data.put("comments", a);
            } catch (JSONException ignored) {
            }
        }
        return a;
    }

    private long nextId() throws JSONException {
        long id = data.optLong("seq") + 1;
        data.put("seq", id);
        return id;
    }

    private JSONObject load() {
        if (file.exists()) {
            try {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    private void save() throws CyanException {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), data.toString().getBytes("UTF-8"));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CyanException(ERR_STORAGE, e.getMessage());
        }
    }
}
