/*
 * Timer task that, when run, asks the input method service to show the soft keyboard for the given
 * EditText of a RegistActivity.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evrovan.passportsdk.activity.RegistActivity;

import java.util.TimerTask;

/**
 * 软键盘延迟显示定时任务
 */
public final class ShowSoftInputTask extends TimerTask {
    private RegistActivity activity;

    private EditText editText;

    /**
     * 软键盘延迟显示定时任务
     * 
     * @param registActivity
     *        RegistActivity
     * @param eText
     *        EditText
     */
    public ShowSoftInputTask(RegistActivity registActivity, EditText eText) {
        this.activity = registActivity;
        this.editText = eText;
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
}
