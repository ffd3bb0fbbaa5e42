/*
 * Optional update prompt built on BaseUpdateDialog: shows the new version's name, update time and
 * description, and offers close, cancel and update actions. setVersionBean must be called before
 * showDialog, because onDialogCreated reads the bean once while the views are filled in. Cancel
 * increments a stored cancel count, stores the cancel date in AppPrefs and logs an event. Update
 * checks for a network first, then dismisses the dialog and hands the bean to
 * UpdateManager.downloadAndNotify.
 */
package com.evrovan.qudu.update;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.EventTracker;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

import java.util.Calendar;

public class ContentUpdateDialog extends BaseUpdateDialog {

    private TextView versionValue;
    private TextView updateTimeValue;
    private TextView updateContentValue;
    private VersionBean versionBean;

    public ContentUpdateDialog(Activity activity) {
        super(activity);
        tag = "_update";
        // The base class inflates this into its dialog_content frame, and the views looked up in
        // onDialogCreated come from it.
        layoutResId = R.layout.update_dialog_content;
    }

    /**
     * Only read inside onDialogCreated, so setting it after showDialog does not change the text
     * already displayed.
     */
    public void setVersionBean(VersionBean versionBean) {
        this.versionBean = versionBean;
    }

    @Override
    protected void onDialogCreated() {
        super.onDialogCreated();
        TextView title = (TextView) findDialogView(R.id.title);
        title.setText(R.string.about_upgrade_text);

        versionValue = (TextView) findDialogView(R.id.versionvalue);
        updateTimeValue = (TextView) findDialogView(R.id.updatetimevalue);
        updateContentValue = (TextView) findDialogView(R.id.updatecontentvalue);

        // With no bean the value fields keep their layout defaults, and a later update click only
        // dismisses the dialog.
        if (versionBean != null) {
            versionValue.setText(versionBean.getVersionName());
            updateTimeValue.setText(versionBean.getUpdateTime());
            updateContentValue.setText(versionBean.getVersionDesp().trim());
        }

        // Close only dismisses: unlike the cancel button it records no cancel count or cancel
        // date.
        LinearLayout close = (LinearLayout) findDialogView(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button cancel = (Button) findDialogView(R.id.upexit);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read-then-write increment of the stored count; for example a stored 2 becomes 3.
                int cancelTimes = AppPrefs.getInstance().getVersionUpdateCancelTimes();
                AppPrefs.getInstance().setVersionUpdateCancelTimes(cancelTimes + 1);

                // set last cancel time
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from zero, so one is added: March is stored as 3, giving a
                // value such as year,3,day with comma separators.
                String dateStr = calendar.get(Calendar.YEAR) + "," + (calendar.get(Calendar.MONTH) + 1) + "," + calendar.get(Calendar.DATE);
                AppPrefs.getInstance().setVersionUpdateLastCancelTime(dateStr);
                EventTracker.onEvent("update_after");
                dialog.dismiss();
            }
        });
        Button update = (Button) findDialogView(R.id.updownload);
        update.setText(context.getResources().getString(R.string.update));
        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventTracker.onEvent("update_click");
                // Without a network the dialog stays open and only a toast is shown, so the user
                // can try again.
                if (!NetworkUtil2.isNetworkAvailable(context)) {
                    ToastUtil.showToast(context, R.string.no_network_alert);
                } else {
                    dialog.dismiss();
                    downloadUpdate();
                }
            }
        });
    }

    /**
     * Does nothing when no bean was set, because UpdateManager needs the bean to know what to
     * fetch.
     */
    private void downloadUpdate() {
        if (versionBean != null) {
            UpdateManager.downloadAndNotify(context, versionBean);
        }
    }
}
