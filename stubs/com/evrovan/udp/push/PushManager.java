// Stand-in for the push SDK (com.evrovan.udp.push.PushManager). There is no push server here:
// channel, tags, the enabled flags, activation and reported messages are kept in the app's
// preferences ("udp_push"), addTag is answered at once through its callback, and deliverMessage
// hands a message to the app as the SDK would, through service intents to the app's package:
// com.evrovan.pushservice.action.bind.RECEIVE (clientid) on activation,
// ...action.message.RECEIVE (app_id, message_id, payload) and, when notifications are enabled, a
// notification whose tap sends ...action.message.CLICK (title, text, payload).
package com.evrovan.udp.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evrovan.udp.httprequest.callback.HttpRequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    public static final String ACTION_BIND = "com.evrovan.pushservice.action.bind.RECEIVE";
    public static final String ACTION_MESSAGE = "com.evrovan.pushservice.action.message.RECEIVE";
    public static final String ACTION_CLICK = "com.evrovan.pushservice.action.message.CLICK";

    private static Context appContext;

    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("udp_push", Context.MODE_PRIVATE);
    }

    public static void setChannel(Context context, String channel) {
        prefs(context).edit().putString("channel", channel).apply();
    }

    /**
     * Marks the app active and hands it its client id (made once, then kept).
     */
    public static void activate(Context context) {
        SharedPreferences prefs = prefs(context);
        String clientId = prefs.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit().putBoolean("active", true).putString("clientid", clientId).apply();
        Intent intent = serviceIntent(context, ACTION_BIND);
        intent.putExtra("clientid", clientId);
        context.startService(intent);
    }

    public static void deactivate(Context context) {
        prefs(context).edit().putBoolean("active", false).apply();
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("push_enabled", enabled).apply();
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("notification_enabled", enabled).apply();
    }

    /**
     * Adds the tags (replace = drop the old ones first) for the device set up by setChannel or
     * activate, and answers 200 with the stored channel and tags as JSON. Before any of those calls
     * there is no device to tag: the answer is 400.
     */
    public static void addTag(String[] tags, boolean replace, HttpRequestCallback callback) {
        if (appContext == null) {
            callback.onResponse(400, "{\"error\":\"not initialized\"}");
            return;
        }
        SharedPreferences prefs = prefs(appContext);
        Set<String> all = new LinkedHashSet<String>();
        if (!replace) {
            all.addAll(prefs.getStringSet("tags", new LinkedHashSet<String>()));
        }
        all.addAll(Arrays.asList(tags));
        prefs.edit().putStringSet("tags", all).apply();
        String response;
        try {
            JSONObject json = new JSONObject();
            json.put("channel", prefs.getString("channel", ""));
            json.put("tags", new JSONArray(all));
            response = json.toString();
        } catch (Exception e) {
            response = "{}";
        }
        callback.onResponse(200, response);
    }

    public static void reportMessageReceived(Context context, String appId, String messageId) {
        SharedPreferences prefs = prefs(context);
        Set<String> reported = new LinkedHashSet<String>(prefs.getStringSet("reported", new LinkedHashSet<String>()));
        reported.add(appId + ":" + messageId);
        prefs.edit().putStringSet("reported", reported).apply();
    }

    /**
     * A message arriving from the push server. Nothing is delivered while the app is inactive or
     * push is disabled; the notification is shown only while notifications are enabled.
     */
    public static void deliverMessage(Context context, String messageId, String title, String text, String payload) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("active", false) || !prefs.getBoolean("push_enabled", true)) {
            return;
        }
        Intent message = serviceIntent(context, ACTION_MESSAGE);
        message.putExtra("app_id", context.getPackageName());
        message.putExtra("message_id", messageId);
        message.putExtra("payload", payload);
        context.startService(message);

        if (prefs.getBoolean("notification_enabled", true)) {
            Intent click = serviceIntent(context, ACTION_CLICK);
            click.putExtra("title", title);
            click.putExtra("text", text);
            click.putExtra("payload", payload);
            PendingIntent pending = PendingIntent.getService(context, messageId.hashCode(), click,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify("udp_push", messageId.hashCode(), notification);
        }
    }

    private static Intent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
