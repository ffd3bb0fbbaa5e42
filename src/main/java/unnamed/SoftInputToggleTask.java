package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

/**
 * 软键盘延迟显示定时任务
 */
final class SoftInputToggleTask extends TimerTask {

    private FindPasswordWebViewClient webViewClient;

    SoftInputToggleTask(FindPasswordWebViewClient findPasswordWebViewClient) {
        this.webViewClient = findPasswordWebViewClient;
    }

    /**
     * Runs on the main thread, 500 ms after a page finishes. toggleSoftInput flips the
     * current state, so a keyboard that is already shown gets hidden.
     */
    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) webViewClient.activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

}
