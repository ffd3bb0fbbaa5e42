/*
 * Adds an error overlay to CustomWebView. showErrorPage inserts a caller-supplied view as a child.
 * New loads and reloads remove it after one second, while history moves remove it at once. A
 * main-thread Handler holds the pending delayed hide, and a listener is told when the overlay
 * appears and disappears. While the overlay is shown, move events are not dispatched.
 */
package com.evrovan.qudu.base.widget.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrovan.qudu.utils.Logger;
import com.evrovan.qudu.utils.ViewUtils;

public class ErrorPageWebView extends CustomWebView {
  private static final int HIDDEN_ERROR_DELAY = 1000;
  private boolean mShowError = false;
  private View mErrorPage;
  /**
   * Bound to the main looper, so the delayed hide runs on the UI thread whichever thread scheduled
   * it.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  public interface ErrorPageStateListener {
    void onErrorPageShown();
    void onErrorPageHidden();
  };

  private ErrorPageStateListener mListener;

  public ErrorPageWebView(Context context) {
    super(context);
  }

  public ErrorPageWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ErrorPageWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setErrorPageStateListener(ErrorPageStateListener listener) {
    mListener = listener;
  }

  public void initErrorPage(View view) {
    mErrorPage = view;
  }

  public boolean isShowErrorPage() {
    return mShowError;
  }

  public void showErrorPage() {
    // A delayed hide from a load that has now failed too is dropped, so the page stays up.
    mHandler.removeCallbacks(hiddenErrorPageRunnable);
    // Needs initErrorPage first; a second call while the page is shown does nothing.
    if (mErrorPage != null && !mShowError) {
      mShowError = true;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      ViewUtils.removeFromParent(mErrorPage);
      // Inserted at index 0 with MATCH_PARENT, then moved to the end of the child order so that it
      // draws above the other children.
      this.addView(mErrorPage, 0, params);
      mErrorPage.bringToFront();
      if (mListener != null) {
        mListener.onErrorPageShown();
      }
    }
  }

  public void hideErrorPageIfNeeded(int delay) {
    Logger.log("hideErrorPageIfNeeded");
    if (mErrorPage != null && mShowError) {
      // Zero hides synchronously; any other delay replaces the pending hide, so repeated loads
      // keep pushing it back.
      if (delay == 0) {
        hiddenErrorPageRunnable.run();
      } else {
        mHandler.removeCallbacks(hiddenErrorPageRunnable);
        mHandler.postDelayed(hiddenErrorPageRunnable, delay);
      }
    }
  }

  /**
   * Does no state check of its own; hideErrorPageIfNeeded guards it.
   */
  private Runnable hiddenErrorPageRunnable = new Runnable() {
    public void run() {
      Logger.log("hiddenErrorPageRunnable");
      mShowError = false;
      ErrorPageWebView.this.removeView(mErrorPage);
      if (mListener != null) {
        mListener.onErrorPageHidden();
      }
    }
  };

  @Override
  public void loadUrl(String url) {
    // Also runs from CustomWebView's constructor, before this class's fields are set; mErrorPage
    // is still null then, so hideErrorPageIfNeeded returns before touching mHandler. The
    // setflashfocus call from resume leaves the error page up.
    if(!TextUtils.isEmpty(url) && url.equals("javascript:setflashfocus()")){

    }else{
      hideErrorPageIfNeeded(HIDDEN_ERROR_DELAY);
    }
    super.loadUrl(url);
  }

  @Override
  public void reload() {
    hideErrorPageIfNeeded(HIDDEN_ERROR_DELAY);
    super.reload();
  }

  @Override
  public void goBack() {
    hideErrorPageIfNeeded(0);
    super.goBack();
  }

  @Override
  public void goForward() {
    hideErrorPageIfNeeded(0);
    super.goForward();
  }

  @Override
  public void goBackOrForward(int steps) {
    hideErrorPageIfNeeded(0);
    super.goBackOrForward(steps);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // 显示错误页时不分发滑动事件
    if (mShowError) {
      // Down and up events still pass, so taps are still delivered; only ACTION_MOVE is refused.
      switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
          return false;
      }
    }
    return super.dispatchTouchEvent(event);
  }
}
