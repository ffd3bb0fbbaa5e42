/*
 * Applies a text size level from 1 to 5 to a WebView. When SystemUtil reports text zoom support it
 * sets a percentage zoom; otherwise it falls back to the coarser WebSettings.TextSize values.
 * supportsTextZoom exposes the same check so callers can tell which path applies.
 */
package com.evrovan.qudu.setting;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.taltevel.common.util.SystemUtil;

/**
 * 文字大小等级。
 */
public class WebTextSizes {

  public static boolean supportsTextZoom() {
    return SystemUtil.isTextZoomSupported();
  }

  @SuppressLint("NewApi")
  public static void setTextSizeLevel(WebView webView, int level) {
    // The NewApi suppression covers setTextZoom, which is only reached after this runtime check.
    if (SystemUtil.isTextZoomSupported()) {
      // On this path each level adds ten percent: 1 gives 90, 2 gives 100 and 5 gives 130. A level
      // outside 1 to 5 leaves the settings unchanged on either path.
      switch (level) {
        case 1:
          webView.getSettings().setTextZoom(90);
          break;
        case 2:
          webView.getSettings().setTextZoom(100);
          break;
        case 3:
          webView.getSettings().setTextZoom(110);
          break;
        case 4:
          webView.getSettings().setTextZoom(120);
          break;
        case 5:
          webView.getSettings().setTextZoom(130);
          break;
      }
    } else {
      switch (level) {
        case 1:
          webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
          break;
        case 2:
          webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
          break;
        case 3:
          webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
          break;
        case 4:
          webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
          break;
        case 5:
          webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
          break;
      }
    }
  }
}
