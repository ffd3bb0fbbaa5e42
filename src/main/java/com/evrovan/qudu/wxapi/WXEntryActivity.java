package com.evrovan.qudu.wxapi;

import com.evrovan.qudu.share.core.WeixinHandlerActivity;

/**
 * The WeChat client hands its share and login responses to <package>.wxapi.WXEntryActivity.
 * All the work is in WeixinHandlerActivity.
 */
public class WXEntryActivity extends WeixinHandlerActivity {
}
