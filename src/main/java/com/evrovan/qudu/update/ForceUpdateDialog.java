/*
 * Update dialog that cannot be dismissed. It shows the new version's details and offers a single
 * upgrade action, while back and close lead to exiting the app. The views are filled in onCreate,
 * so setVersionBean must be called before the dialog is first shown. The upgrade button checks for
 * a network and then delegates to the listener set with setUpdateImmediatelyListener. A first back
 * press arms a three-second window, and a second press inside that window exits the app through
 * QuduApplication.
 */
package com.evrovan.qudu.update;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.QuduApplication;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

public class ForceUpdateDialog extends Dialog {

    /**
     * True between a first back press and the end of its three-second window; read by onKeyDown
     * and cleared by the timer thread.
     */
    private boolean backexist = false;
    private Activity activity;
    private LinearLayout close;
    private TextView versionValue;
    private TextView updateTimeValue;
    private Button upgradeImmediatelyButton;
    private TextView updatecontent;
    private VersionBean mNewVersionBean;
    private ForceUpdateDialog.UpdateImmediatelyListener updateImmediatelyListener;

    public ForceUpdateDialog(Activity context) {
        super(context, R.style.dialog);
        this.activity = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so neither back nor a touch outside dismisses it; onKeyDown handles back
        // instead.
        setCancelable(false);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog_force);
        initView();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // First press: show the exit hint and start a thread that clears the flag after 3000
            // ms. A second press before then exits.
            if(!backexist) {
                backexist = true;
                Toast.makeText(activity, activity.getString(R.string.activity_entry_exit_toast),Toast.LENGTH_SHORT).show();
                (new Thread(new Runnable() {
                    public void run() {
                        Thread.currentThread();

                        try {
                            Thread.sleep(3000L);
                            backexist = false;
                        } catch (InterruptedException e) {
                        }

                    }
                })).start();
            } else {
                exitApp();
            }
        }

        // Returning true for every key consumes the event, so the default Dialog key handling
        // never runs.
        return true;
    }

    private void exitApp() {
        QuduApplication.getInstance().exitApp();
    }

    public void dismissMyDialog() {
        dismiss();
    }

    public void setVersionBean(VersionBean versionBean) {
        this.mNewVersionBean = versionBean;
    }

    private void initView() {

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.about_upgrade_text);

        // Close exits the whole app rather than dismissing, so the old version cannot be used past
        // this dialog.
        close = (LinearLayout) findViewById(R.id.close);

        versionValue = (TextView) findViewById(R.id.versionvalue);
        updateTimeValue = (TextView) findViewById(R.id.updatetimevalue);
        updatecontent = (TextView) findViewById(R.id.updatecontentvalue);
        if(mNewVersionBean != null) {
            versionValue.setText(mNewVersionBean.getVersionName());
            updateTimeValue.setText(mNewVersionBean.getUpdateTime());
            // The label string and the trimmed description are joined so that the colour span can
            // mark the start of the label.
            updatecontent.setText(separatePartStringShowColor(activity.getResources().getString(R.string.update_content_label) + mNewVersionBean.getVersionDesp().trim()));

        }

        upgradeImmediatelyButton = (Button) findViewById(R.id.upgrade_immediately);
        upgradeImmediatelyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a network only a toast is shown and the listener is not called.
                if (!NetworkUtil2.isNetworkAvailable(activity)) {
                    ToastUtil.showToast(activity, R.string.no_network_alert);
                } else {
                    updateImmediatelyListener.onUpdateClick(v);
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitApp();
            }
        });
    }

    /**
     * Colours the first five characters (indices 0 to 4) with text_b0b0b0 and leaves the rest in
     * the default text colour. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of that
     * range uncoloured.
     */
    protected SpannableStringBuilder separatePartStringShowColor(String myString) {
        SpannableStringBuilder builder = new SpannableStringBuilder(myString);

        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(
                activity.getResources().getColor(R.color.text_b0b0b0));

        builder.setSpan(whiteSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public void setUpdateImmediatelyListener(ForceUpdateDialog.UpdateImmediatelyListener listener) {
        this.updateImmediatelyListener = listener;
    }

    /**
     * Implemented by the caller to start the download when the upgrade button is pressed with a
     * network available.
     */
    public interface UpdateImmediatelyListener {
        void onUpdateClick(View v);
    }
}
