/*
 * Checks the quick-share platform screen. With no stored platform, the default check mark shows. A
 * tap on a platform whose app is missing only shows a hint toast. Once the package is installed, a
 * tap stores the platform, moves the check mark, and the choice holds on a newly built screen.
 */
package com.evrovan.qudu.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.share.ShareTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareSetActivityTest {

    @Test
    public void onlyAValidPlatformIsChosenStoredAndShown() throws Exception {
        // Rebuilds the share registry so installed-package state left by earlier tests does not
        // decide which platforms count as valid.
        ShareTest.freshProcess();
        AppPrefs.getInstance().setShareSkillPlatform("");
        ShareSetActivity set = Robolectric.buildActivity(ShareSetActivity.class).setup().get();
        assertEquals(View.VISIBLE, set.findViewById(R.id.setting_share_checked_wechat_friends).getVisibility());

        set.findViewById(R.id.shareset_qq).performClick();
        assertEquals(set.getString(R.string.setting_share_check_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPrefs.getInstance().getShareSkillPlatform());

        ShareTest.installQQ();
        set.findViewById(R.id.shareset_qq).performClick();
        assertEquals("QQ", AppPrefs.getInstance().getShareSkillPlatform());
        assertEquals(View.VISIBLE, set.findViewById(R.id.setting_share_checked_qq).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.setting_share_checked_wechat_friends).getVisibility());

        // A new activity reads the stored platform back, so its check mark must already be on
        // "QQ".
        set = Robolectric.buildActivity(ShareSetActivity.class).setup().get();
        assertEquals(View.VISIBLE, set.findViewById(R.id.setting_share_checked_qq).getVisibility());
    }
}
