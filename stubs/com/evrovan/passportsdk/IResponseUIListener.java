// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.IResponseUIListener): the answer to one passport request.
package com.evrovan.passportsdk;

import org.json.JSONObject;

public interface IResponseUIListener {
    void onSuccess(JSONObject result);

    void onFail(int errCode, String errMsg);
}
