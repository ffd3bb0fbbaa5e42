// Stand-in for the passport sign-in SDK's provider login manager (unnamed.ProviderLoginManager, which the
// Login*Listener classes call unqualified): a sign-in through a provider is told to the app through
// LoginNotifier, with the provider's name added as "provider".
package unnamed;

import android.content.Context;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.WeiXinLoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderLoginManager {
    private final Context context;

    private ProviderLoginManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ProviderLoginManager getInstance(Context context, String clientId, String clientSecret) {
        return new ProviderLoginManager(context);
    }

    public void onLoginSuccess(LoginManagerFactory.ProviderType provider, JSONObject result) {
        try {
            JSONObject json = new JSONObject(result.toString());
            json.put("provider", provider.name());
            WeiXinLoginManager.LoginNotifier.getInstance(context).notifyLogin(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
