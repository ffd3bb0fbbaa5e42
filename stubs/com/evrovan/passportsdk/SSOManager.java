// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.SSOManager): one manager per client id; a
// successful single sign-on is told to the app through LoginNotifier.
package com.evrovan.passportsdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SSOManager {
    private static final Map<String, SSOManager> instances = new HashMap<String, SSOManager>();

    private final Context context;

    private SSOManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SSOManager getInstance(Context context, String clientId, String clientSecret) {
        SSOManager manager = instances.get(clientId);
        if (manager == null) {
            manager = new SSOManager(context);
            instances.put(clientId, manager);
        }
        return manager;
    }

    public void doListenerOnSucc(JSONObject result) {
        WeiXinLoginManager.LoginNotifier.getInstance(context).notifyLogin(result);
    }
}
