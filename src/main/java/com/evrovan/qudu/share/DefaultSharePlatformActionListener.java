/*
 * Default share callback that logs every outcome with the platform name and shows a success toast
 * only when sharing completes. Cancel, error and exception are only logged, so the user gets no
 * message for them, and onSelected does nothing.
 */
package com.evrovan.qudu.share;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.share.core.Platform;
import com.evrovan.qudu.share.core.PlatformActionListener;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.util.ToastUtil;

import java.util.HashMap;

public class DefaultSharePlatformActionListener implements PlatformActionListener {

  public DefaultSharePlatformActionListener() {
  }

  @Override
  public void onComplete(Platform platform, int action, HashMap<String, Object> resultMap) {
    String platformName = platform.getName();
    Logger.info("share to " + platformName + ", success");
    // The toast uses the application instance, so this listener keeps no reference to any screen.
    ToastUtil.show(QuduApplication.getInstance(), R.string.share_success);
  }

  @Override
  public void onCancel(Platform platform, int action) {
    String platformName = platform.getName();
    Logger.info("share to " + platformName + ", cancel");
  }

  @Override
  public void onError(Platform platform, int action, int errorCode, String errorMessage) {
    // Error details go only to the log; no toast is shown for failures.
    String platformName = platform.getName();
    Logger.info("share to " + platformName + ", error, code = " + errorCode + ", messageg = " + errorMessage);
  }

  @Override
  public void onException(Platform platform, int action, Throwable exception) {
    String platformName = platform.getName();
    Logger.info("share to " + platformName + ", ex, ex = " + exception);
  }

  @Override
  public void onSelected(Platform platform, int action) {

  }
}
