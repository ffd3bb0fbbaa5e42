/*
 * Shows a titleless dialog shell on an activity. showDialog creates a new Dialog on each call and
 * loads a shared base layout. It inflates the subclass layout from layoutResId into the
 * dialog_content frame and calls onDialogCreated so the subclass can wire its views, then shows
 * the dialog at full display width. Subclasses set tag and layoutResId in their constructors and
 * find views through findDialogView, which only works once showDialog has built the dialog.
 */
package com.evrovan.qudu.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evrovan.qudu.R;

public class BaseUpdateDialog {

    protected Dialog dialog;
    protected String tag;
    protected Activity activity;
    protected Context context;

    private final int stateIdle = 0;
    private final int stateDownloading = 1;
    private final int stateInstalled = 2;

    /**
     * Subclasses set this to their content layout. The default -1 fails the greater-than-zero
     * check in showDialog, so only the base layout appears.
     */
    protected int layoutResId = -1;

    public BaseUpdateDialog(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    public void showDialog() {
        // A finishing activity cannot host a new window, so nothing is built and dialog keeps
        // whatever it held before.
        if (activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.update_dialog_base);

        FrameLayout dialogContent = (FrameLayout) findDialogView(R.id.dialog_content);
        if (layoutResId > 0) {
            LayoutInflater.from(context).inflate(layoutResId, dialogContent, true);
        }

        // Runs after both layouts are in place and before show, so the subclass can look up and
        // fill views before anything is visible.
        onDialogCreated();

        dialog.show();

        // The width is set after show and stretches the window to the full width of the activity's
        // display.
        Display d = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = d.getWidth();
        dialog.getWindow().setAttributes(
                lp);
    }

    protected void onDialogCreated() {
    }

    public View findDialogView(int id) {
        // Returns null until showDialog has created the dialog, so subclasses must not call this
        // from their constructors.
        if (dialog != null) {
            return dialog.findViewById(id);
        }
        return null;
    }
}
