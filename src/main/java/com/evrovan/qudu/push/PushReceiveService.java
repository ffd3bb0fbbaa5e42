/*
 * Started service that the push library drives with intents whose action selects the handling. A
 * bind intent stores the client id, and a click passes the payload to PushController.doAction. A
 * received message is first reported back to PushManager and then passed to handlePayloadMsg. Any
 * other action is re-broadcast inside this app's package with the known extras copied over.
 * START_STICKY lets the system restart the service after it is killed; that restart can deliver a
 * null intent, which is skipped.
 */
package com.evrovan.qudu.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrovan.qudu.utils.Logger;
import com.evrovan.udp.push.PushManager;

public class PushReceiveService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action.equals("com.evrovan.pushservice.action.bind.RECEIVE")) {
                final String clientId = intent.getStringExtra("clientid");

                Logger.log("PushReceiveService -> onReceive clientId : " + clientId);

                PushController.savePushServiceClientId(this, clientId);
            } else if (action.equals("com.evrovan.pushservice.action.message.CLICK")) {
                final String title = intent.getStringExtra("title");
                final String text = intent.getStringExtra("text");
                final String payload = intent.getStringExtra("payload");

                Logger.log("PushReceiveService -> onReceive title : " + title);
                Logger.log("PushReceiveService -> onReceive text : " + text);
                Logger.log("PushReceiveService -> onReceive payload : " + payload);

                PushController.doAction(this, payload);
            } else if (action.equals("com.evrovan.pushservice.action.message.RECEIVE")) {
                final String appId = intent.getStringExtra("app_id");
                final String msgId = intent.getStringExtra("message_id");
                final String payload = intent.getStringExtra("payload");

                Logger.log("PushReceiveService -> onReceive appId : " + appId);
                Logger.log("PushReceiveService -> onReceive msgId : " + msgId);
                Logger.log("PushReceiveService -> onReceive payload : " + payload);

                // Receipt is reported to the push library before the payload is dispatched, using
                // the app and message ids from the intent.
                PushManager.reportMessageReceived(this, appId, msgId);

                PushController.handlePayloadMsg(this, payload);
            } else {
                Intent bIntent = buildForwardIntent(intent);
                // setPackage limits delivery of the forwarded broadcast to receivers in this app.
                bIntent.setPackage(getPackageName());
                bIntent.putExtra("type", action);
                sendBroadcast(bIntent);
            }
        }
        return START_STICKY;
    }

    /**
     * Copies each known push extra under the same key onto a new intent with a fixed action;
     * extras absent from the source are copied as null.
     */
    private Intent buildForwardIntent(Intent intent){
        Intent bizIntent = new Intent("com.evrovan.test.action.message.RECEIVE");
        bizIntent.putExtra("type", intent.getAction());
        bizIntent.putExtra("clientid", intent.getStringExtra("clientid"));
        bizIntent.putExtra("msg", intent.getStringExtra("msg"));
        bizIntent.putExtra("title", intent.getStringExtra("title"));
        bizIntent.putExtra("text", intent.getStringExtra("text"));
        bizIntent.putExtra("payload", intent.getStringExtra("payload"));
        bizIntent.putExtra("url", intent.getStringExtra("url"));
        bizIntent.putExtra("app_id", intent.getStringExtra("app_id"));
        bizIntent.putExtra("message_id", intent.getStringExtra("message_id"));
        return bizIntent;
    }
}
