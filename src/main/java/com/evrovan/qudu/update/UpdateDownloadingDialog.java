/*
 * Non-cancelable dialog that downloads the new package as soon as it is shown and shows the
 * progress as a whole percentage. show widens the window and calls downloadNewAPK, so
 * setNewVersionBean must be called before show. UpdateManager reports back through a
 * DownloadCallback. Progress updates the text, a failure turns the text into a tap-to-retry
 * control, and success dismisses the dialog, exits the app and starts the installer. Back needs
 * two presses within three seconds and then exits the app.
 */
package com.evrovan.qudu.update;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.utils.InstallUtils;
import com.evrovan.qudu.utils.Logger;

public class UpdateDownloadingDialog extends Dialog {

    private TextView txtProgress;
    private Activity mActivity;
    private VersionBean mVersionBean;

    /**
     * Set by a first back press and cleared by a timer thread 3000 ms later; a second press while
     * it is set exits the app.
     */
    private boolean backexist = false;

    public UpdateDownloadingDialog(Activity activity) {
        super(activity, R.style.dialog);
        this.mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog_downloading);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
    }

    /**
     * process is a fraction from 0 to 1 and is truncated, e.g. 0.456 becomes 45 and is shown as
     * "45%". The download calls it from its own thread, so the text is set on the UI thread.
     */
    public void setProgress(double process) {
        final int progress = (int) (process * 100);
        Logger.debug("UpdateDownloadingDialog -> setProgress pregress : " + progress);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtProgress.setText(progress + "%");
            }
        });
    }

    public VersionBean getNewVersionBean() {
        return mVersionBean;
    }

    public void setNewVersionBean(VersionBean mNewVersionBean) {
        this.mVersionBean = mNewVersionBean;
    }

    public void downloadNewAPK() {
        // Clears UpdateManager's background flag before starting, which marks this as a foreground
        // download driven by this dialog.
        UpdateManager.isBackgroundDownloading = false;
        // With no bean nothing is started, and the dialog stays up showing its initial text.
        if (mVersionBean != null) {
            UpdateManager.startDownload(mActivity, mVersionBean, new UpdateManager.DownloadCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(final String filePath) {
                    // The dialog is dismissed and the app is exited before the installer is
                    // launched with the downloaded file path.
                    dismissMyDialog();
                    QuduApplication.getInstance().exitApp();
                    InstallUtils.installApk(mActivity, filePath);
                }

                @Override
                public void onFailure() {
                    // The download runs on its own thread: offer the retry on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtProgress.setText(R.string.download_failed);
                            txtProgress.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener is removed before retrying, so further taps
                                    // during the new attempt do not start extra downloads.
                                    txtProgress.setOnClickListener(null);
                                    downloadNewAPK();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onProgress(int downloadedBytes, int totalBytes) {
                    // Converts bytes to a fraction; for example 512000 of 2048000 bytes gives
                    // 0.25, which setProgress shows as "25%".
                    setProgress(downloadedBytes * 1.0 / totalBytes);
                }
            });
        }
    }

    /**
     * Showing is what starts the download: the window is first stretched to the display width and
     * then downloadNewAPK runs.
     */
    public void show() {
        super.show();
        Display d = mActivity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = d.getWidth();
        getWindow().setAttributes(lp);
        downloadNewAPK();
    }

    private void dismissMyDialog() {
        dismiss();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same two-press exit as the forced update dialog. Returning true for every key keeps back
        // from doing anything else while the download runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backexist) {
                backexist = true;
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.activity_entry_exit_toast), Toast.LENGTH_SHORT)
                        .show();
                (new Thread(new Runnable() {
                    public void run() {
                        Thread.currentThread();
                        try {
                            Thread.sleep(3000);
                            backexist = false;
                        } catch (InterruptedException e) {
                        }
                    }
                })).start();
            } else {
                QuduApplication.getInstance().exitApp();
            }
        }
        return true;
    }
}
