/*
 * Dialog that offers to install an update package that has already been downloaded. It shows the
 * version's name, update time and description, and it can be cancelled. The views are filled in
 * onCreate, so setVersionBean must be called before the dialog is first shown. The install button
 * dismisses the dialog and opens the system installer on the package file that
 * VersionBean.getApkFilePath points to, and close only dismisses.
 */
package com.evrovan.qudu.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.utils.CacheDirUtils;

import java.io.File;

public class InstallDialog extends Dialog {

    private Activity activity;
    private LinearLayout close;
    private TextView versionValue;
    private TextView updateTimeValue;
    private Button upgradeImstallButton;
    private TextView updatecontent;
    private VersionBean mNewVersionBean;

    public InstallDialog(Activity context) {
        super(context, R.style.dialog);
        this.activity = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, unlike the forced update dialog, so back or close simply leaves the update
        // for later.
        setCancelable(true);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog_install);
        initView();
    }

    public void setVersionBean(VersionBean versionBean) {
        this.mNewVersionBean = versionBean;
    }

    private void initView() {

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.install_newest_text);

        close = (LinearLayout) findViewById(R.id.close);

        versionValue = (TextView) findViewById(R.id.versionvalue);
        updateTimeValue = (TextView) findViewById(R.id.updatetimevalue);
        updatecontent = (TextView) findViewById(R.id.updatecontentvalue);

        // Without a bean the fields keep their layout defaults.
        if (mNewVersionBean != null) {
            versionValue.setText(mNewVersionBean.getVersionName());
            updateTimeValue.setText(mNewVersionBean.getUpdateTime());
            updatecontent.setText(separatePartStringShowColor(activity.getResources().getString(
                    R.string.update_content_label)
                    + mNewVersionBean.getVersionDesp().trim()));

        }

        upgradeImstallButton = (Button) findViewById(R.id.upgrade_install);
        upgradeImstallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissed before the installer opens, so the dialog is gone when the user
                // returns.
                dismiss();
                installApk(mNewVersionBean);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dismiss();
            }
        });
    }

    private void installApk(VersionBean versionBean) {
        String apkFilePath = versionBean.getApkFilePath();
        // Only starts the installer when the file is at the expected cache path; otherwise the
        // click does nothing.
        if (CacheDirUtils.isFileExists(apkFilePath)) {
            Uri uri = Uri.fromFile(new File(apkFilePath));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // ACTION_VIEW with the package-archive MIME type is how Android routes a package file
            // to its installer.
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            // FLAG_ACTIVITY_NEW_TASK opens the installer as its own task rather than stacking it
            // on this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Colours indices 0 to 4 of the combined label and description with text_b0b0b0, the same way
     * as the forced update dialog.
     */
    protected SpannableStringBuilder separatePartStringShowColor(String myString) {
        SpannableStringBuilder builder = new SpannableStringBuilder(myString);

        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(
                activity.getResources().getColor(R.color.text_b0b0b0));

        builder.setSpan(whiteSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

}
