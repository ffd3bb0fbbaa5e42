/*
 * Restarts an APK download from a notification tap, then closes straight away.
 */
package com.evrovan.qudu.update;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by tapping the download-failed notification (UpdateNotification). It restarts the APK
 * download of the version in the "key.version.bean" extra, with its progress notification, and
 * closes without showing anything.
 */
public class UpdateEmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, nothing is downloaded and the screen still closes.
        VersionBean versionBean = (VersionBean) getIntent().getSerializableExtra("key.version.bean");
        if (versionBean != null) {
            // The application context is used because this activity finishes at once.
            UpdateManager.downloadAndNotify(getApplicationContext(), versionBean);
        }
        finish();
    }
}
