/*
 * Passes a successful config answer to AdManager and logs a failure. A null answer or a failure
 * leaves the current config in place, so the stored one stays in use.
 */
package com.evrovan.qudu.config;

import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.utils.Logger;

/**
 * Receives the answer of the app config request and hands it to AdManager, which keeps it.
 */
public class BaseConfigHandler extends Callback<AppConfig> {

    @Override
    public void onSuccess(AppConfig data) {
        if (data != null) {
            AdManager.getInstance().setConfig(data);
        }
    }

    @Override
    public void onFailure(FailedInfo failedInfo) {
        Logger.debug("BaseConfigHandler -> config request failed : " + failedInfo);
    }
}
