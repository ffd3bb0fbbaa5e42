package com.evrovan.qudu;

import com.evrovan.qudu.share.core.SinaWeiboHandlerActivity;

/**
 * The Weibo share screen that SinaWeiboPlatform starts; the Weibo client sends its response back
 * to it. All the work is in SinaWeiboHandlerActivity.
 */
public class SinaEntryActivity extends SinaWeiboHandlerActivity {
}
