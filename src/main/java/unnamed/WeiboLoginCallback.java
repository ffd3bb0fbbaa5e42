/*
 * Wraps the caller's listener for a Weibo login through WeiboLoginManager. On success it logs a
 * report, notifies login observers, stores the sgid and the remaining user info in preferences,
 * and only then forwards the unchanged result. On failure it logs the code and message and
 * forwards them as they are.
 */
package unnamed;

import android.util.Log;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.WeiXinLoginManager;
import com.evrovan.passportsdk.WeiboLoginManager;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeiboLoginCallback：微博登录回调
 */
public final class WeiboLoginCallback implements IResponseUIListener {

    private WeiboLoginManager weiboLoginManager;

    private IResponseUIListener callback;

    public WeiboLoginCallback(WeiboLoginManager manager, IResponseUIListener uiListener) {
        weiboLoginManager = manager;
        callback = uiListener;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        Log.d("xiao1","onSuccess");
        try {
            // 上报
            LogManager.getInstance(WeiboLoginManager.getContext(weiboLoginManager)).addProduct(ILoginManager.TAG,
                    "login_weibo_pp_succ");
            
            // getString below throws when "sgid" is missing; the catch then skips the storing
            // steps and tells the wrapped listener of a format error instead.
            WeiXinLoginManager.LoginNotifier.getInstance(WeiboLoginManager.getContext(weiboLoginManager))
                    .notifyLogin(result);
            PreferenceUtil.setSgid(WeiboLoginManager.getContext(weiboLoginManager), result.getString("sgid"));
            // A copy is made so that removing keys does not change the result passed to the
            // wrapped listener; the stored user info is the result minus passport_id and sgid.
            JSONObject json=new JSONObject(result.toString());
            json.remove("passport_id");
            json.remove("sgid");
            String userinfo=json.toString();
            PreferenceUtil.setUserinfo(WeiboLoginManager.getContext(weiboLoginManager), userinfo);
            // This is reached only after both values are stored, so the wrapped listener sees
            // preferences already updated.
            callback.onSuccess(result);
        } catch (JSONException e) {
            e.printStackTrace();
            // Observers may already have been notified when this runs, because notification comes
            // before the sgid read.
            callback.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "");
        }
    }

    @Override
    public final void onFail(int errCode, String errMsg) {
        // 上报
        LogManager.getInstance(WeiboLoginManager.getContext(weiboLoginManager)).addProduct(ILoginManager.TAG,
                "login_weibo_pp_fail." + errCode + "." + errMsg);
        callback.onFail(errCode, errMsg);
    }

}
