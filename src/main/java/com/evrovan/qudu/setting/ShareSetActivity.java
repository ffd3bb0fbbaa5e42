/*
 * Screen where the user picks which platform the app shares to by default, or chooses not to
 * share. init wires the title bar's back button and the six row click listeners, caches the six
 * check icons, then reads the stored platform name from AppPrefs and shows the matching icon.
 * onClick stores a platform only when ShareSDK reports that platform's client as valid; otherwise
 * it shows a hint toast and leaves both the stored value and the icons as they were. setChecked is
 * the only method that changes icon visibility.
 */
package com.evrovan.qudu.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.share.core.ShareSDK;
import com.evrovan.widget.SImageView;
import com.taltevel.common.util.ToastUtil;

public class ShareSetActivity extends SwipeBackActivity implements  View.OnClickListener {

  // 不分享 朋友圈 微信 qq
  private static final int CHECKED_NOTHING = 0 ;
  /**
   * These codes only tell setChecked which icon to show and are never stored; the persisted value
   * is the platform name string itself.
   */
  private static final int CHECKED_FRIENDS = 1 ;
  private static final int CHECKED_WECHAT = 2 ;
  private static final int CHECKED_QQ = 3 ;
  private static final int CHECKED_WEIBO = 4 ;
  private static final int CHECKED_QZONE = 5 ;

  /**
   * Stored in AppPrefs to record an explicit choice not to share, which init treats differently
   * from an empty value meaning no choice has been stored yet.
   */
  public static final String PLATFORM_NOTHING = "nothing" ;

  /**
   * One check icon per row; they stay null until init runs, so setChecked can only be called after
   * onCreate has set the content view.
   */
  private SImageView mCheckIvNothing = null;
  private SImageView mCheckIvFriends = null;
  private SImageView mCheckIvWechat = null;
  private SImageView mCheckIvQQ = null;
  private SImageView mCheckIvQzone = null;
  private SImageView mCheckIvWeibo = null;

  /**
   * A null context is ignored silently; no extras are needed because the screen reads all its
   * state from AppPrefs.
   */
  public static void gotoActivity(Context context) {
    if (context != null) {
      context.startActivity(new Intent(context, ShareSetActivity.class));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);// 作用：分享设置
    // The layout has to be set before init, because init looks up every row and icon by id.
    setContentView(R.layout.activity_shareset);
    init();
  }

  private void init() {
    // title bar
    new TitleBarHelper(this, (TitleBar) findViewById(R.id.titlebar)).setBackClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        exit();
      }
    }).setTitle(getString(R.string.setting_gesture_share));
    // 不分享、朋友圈、微信、QQ、QQ空间、新浪微博
    findViewById(R.id.shareset_nothing).setOnClickListener(this);
    findViewById(R.id.shareset_wechat_friends).setOnClickListener(this);
    findViewById(R.id.shareset_wechat).setOnClickListener(this);
    findViewById(R.id.shareset_qq).setOnClickListener(this);
    findViewById(R.id.shareset_qzone).setOnClickListener(this);
    findViewById(R.id.shareset_weibo).setOnClickListener(this);

    // 选中后显示的图标
    mCheckIvNothing = (SImageView) findViewById(R.id.setting_share_checked_nothing);
    mCheckIvFriends = (SImageView) findViewById(R.id.setting_share_checked_wechat_friends);
    mCheckIvWechat = (SImageView) findViewById(R.id.setting_share_checked_wechat);
    mCheckIvQQ = (SImageView) findViewById(R.id.setting_share_checked_qq);
    mCheckIvQzone = (SImageView) findViewById(R.id.setting_share_checked_qzone);;
    mCheckIvWeibo = (SImageView) findViewById(R.id.setting_share_checked_weibo);
    // 设置选中状态
    String name = AppPrefs.getInstance().getShareSkillPlatform();
    if (TextUtils.isEmpty(name)) {
      // 默认启动 朋友圈
      if(ShareSDK.getPlatform("微信").isClientValid()) {
        setChecked(CHECKED_FRIENDS);
      } else {
        setChecked(CHECKED_NOTHING);
      }
    } else {
      // The stored name must equal one of these strings exactly; a name that matches none leaves
      // every icon at its layout visibility.
      if(name.equals(PLATFORM_NOTHING)) {
        setChecked(CHECKED_NOTHING);
      } else if(name.equals("朋友圈")) {
        setChecked(CHECKED_FRIENDS);
      } else if(name.equals("微信")) {
        setChecked(CHECKED_WECHAT);
      } else if(name.equals("QQ")) {
        setChecked(CHECKED_QQ);
      } else if(name.equals("QQ空间")) {
        setChecked(CHECKED_QZONE);
      } else if(name.equals("新浪微博")) {
        setChecked(CHECKED_WEIBO);
      }
    }

  }

  /**
   * The title bar's back button routes through here, so extra work on leaving the screen belongs
   * in this method.
   */
  private void exit() {
    finish();
  }

  @Override
  public void onClick(View v) {
    // Each platform row follows the same rule: save and check only if the client is valid. For
    // example, tapping the QQ row when its client is not valid shows the hint and keeps the
    // previously checked icon visible.
    switch (v.getId()) {
      case R.id.shareset_nothing: {
        // Not sharing needs no client check, so this row always updates both the stored value and
        // the icon.
        AppPrefs.getInstance().setShareSkillPlatform(PLATFORM_NOTHING);
        setChecked(CHECKED_NOTHING);
        break;
      }
      case R.id.shareset_wechat_friends: {
        // The same string goes to ShareSDK and into AppPrefs, so the stored value is exactly what
        // init later compares against.
        if(ShareSDK.getPlatform("朋友圈").isClientValid()) {
          AppPrefs.getInstance().setShareSkillPlatform("朋友圈");
          setChecked(CHECKED_FRIENDS);
        } else {
          ToastUtil.showHint(this, R.string.setting_share_check_hint);
        }
        break;
      }
      case R.id.shareset_wechat: {
        if(ShareSDK.getPlatform("微信").isClientValid()) {
          AppPrefs.getInstance().setShareSkillPlatform("微信");
          setChecked(CHECKED_WECHAT);
        } else {
          ToastUtil.showHint(this, R.string.setting_share_check_hint);
        }
        break;
      }
      case R.id.shareset_qq: {
        if(ShareSDK.getPlatform("QQ").isClientValid()) {
          AppPrefs.getInstance().setShareSkillPlatform("QQ");
          setChecked(CHECKED_QQ);
        } else {
          ToastUtil.showHint(this, R.string.setting_share_check_hint);
        }
        break;
      }
      case R.id.shareset_qzone: {
        if(ShareSDK.getPlatform("QQ空间").isClientValid()) {
          AppPrefs.getInstance().setShareSkillPlatform("QQ空间");
          setChecked(CHECKED_QZONE);
        } else {
          ToastUtil.showHint(this, R.string.setting_share_check_hint);
        }
        break;
      }
      case R.id.shareset_weibo: {
        if(ShareSDK.getPlatform("新浪微博").isClientValid()) {
          AppPrefs.getInstance().setShareSkillPlatform("新浪微博");
          setChecked(CHECKED_WEIBO);
        } else {
          ToastUtil.showHint(this, R.string.setting_share_check_hint);
        }
        break;
      }
    }
  }

  /**
   * Makes the icon for the given code VISIBLE and the other five GONE, so at most one row looks
   * selected; a code outside the six constants changes nothing.
   */
  private void setChecked(int checked) {

    switch (checked) {
      case CHECKED_NOTHING:
        mCheckIvNothing.setVisibility(View.VISIBLE);
        mCheckIvFriends.setVisibility(View.GONE);
        mCheckIvWechat.setVisibility(View.GONE);
        mCheckIvQQ.setVisibility(View.GONE);
        mCheckIvQzone.setVisibility(View.GONE);
        mCheckIvWeibo.setVisibility(View.GONE);
        break;
      case CHECKED_FRIENDS:
        mCheckIvNothing.setVisibility(View.GONE);
        mCheckIvFriends.setVisibility(View.VISIBLE);
        mCheckIvWechat.setVisibility(View.GONE);
        mCheckIvQQ.setVisibility(View.GONE);
        mCheckIvQzone.setVisibility(View.GONE);
        mCheckIvWeibo.setVisibility(View.GONE);
        break;
      case CHECKED_WECHAT:
        mCheckIvNothing.setVisibility(View.GONE);
        mCheckIvFriends.setVisibility(View.GONE);
        mCheckIvWechat.setVisibility(View.VISIBLE);
        mCheckIvQQ.setVisibility(View.GONE);
        mCheckIvQzone.setVisibility(View.GONE);
        mCheckIvWeibo.setVisibility(View.GONE);
        break;
      case CHECKED_QQ:
        mCheckIvNothing.setVisibility(View.GONE);
        mCheckIvFriends.setVisibility(View.GONE);
        mCheckIvWechat.setVisibility(View.GONE);
        mCheckIvQQ.setVisibility(View.VISIBLE);
        mCheckIvQzone.setVisibility(View.GONE);
        mCheckIvWeibo.setVisibility(View.GONE);
        break;
      case CHECKED_WEIBO:
        mCheckIvNothing.setVisibility(View.GONE);
        mCheckIvFriends.setVisibility(View.GONE);
        mCheckIvWechat.setVisibility(View.GONE);
        mCheckIvQQ.setVisibility(View.GONE);
        mCheckIvQzone.setVisibility(View.GONE);
        mCheckIvWeibo.setVisibility(View.VISIBLE);
        break;
      case CHECKED_QZONE:
        mCheckIvNothing.setVisibility(View.GONE);
        mCheckIvFriends.setVisibility(View.GONE);
        mCheckIvWechat.setVisibility(View.GONE);
        mCheckIvQQ.setVisibility(View.GONE);
        mCheckIvQzone.setVisibility(View.VISIBLE);
        mCheckIvWeibo.setVisibility(View.GONE);
        break;
    }

  }

}
