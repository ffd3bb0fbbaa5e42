/*
 * Broadcast receiver that only logs the action of each intent it receives and ignores null
 * intents.
 */
package com.evrovan.qudu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrovan.qudu.utils.Logger;

public class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            Logger.log("PushMessageReceiver -> onReceive action : " + action);
        }
    }
}
