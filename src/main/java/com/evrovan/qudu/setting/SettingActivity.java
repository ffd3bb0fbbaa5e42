/*
 * Builds the settings screen and sends each row to its action: opening the font, share-gesture,
 * disclaimer and about screens, toggling push and Wi-Fi auto-upgrade, clearing the cache, checking
 * for updates and logging out. Slow work, such as measuring or deleting the cache directory, runs
 * on TaskRunner threads. That work reports back only through mHandler messages, so dialogs, toasts
 * and text change on the main thread. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy; it greys out the check-update row while a new version downloads.
 */
package com.evrovan.qudu.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.LoginStateFlag;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.CustomAlertDialog;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.offline.OfflineCache;
import com.evrovan.qudu.push.PushController;
import com.evrovan.qudu.read.CyanSdkHelper;
import com.evrovan.qudu.share.core.LoginManager;
import com.evrovan.qudu.share.core.WeiXinLoginManager;
import com.evrovan.qudu.share.core.WeixinUserInfoEntity;
import com.evrovan.qudu.update.UpdateManager;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.qudu.utils.ViewUtils;
import com.evrovan.widget.SCheckBox;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.SRelativeLayout;
import com.evrovan.widget.STextView;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.FileUtils;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

/**
 * 设置
 */
public class SettingActivity extends SwipeBackActivity implements View.OnClickListener {

	private STextView mCacheSizeText = null;
	private SImageView mHaveNewVersionFlagIcon = null;
	private SLinearLayout mExitAccountLl = null;
	/**
	 * Assigned in init; the exit-account row is shown only if this manager reports a logged-in
	 * user when the screen is created.
	 */
	LoginManager<WeixinUserInfoEntity> mLoginManager;

	public static void gotoActivity(Context context) {
		if (context != null) {
			context.startActivity(new Intent(context, SettingActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		init();
		registerDownloadVersionStatusReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Logged on every resume, so coming back from a sub-screen counts as another page view.
		EventTracker.onEvent("setting_pageview");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterDownloadVersionStatusReceiver();
	}

	/**
	 * Listens for the four download-status actions. mDownloadVersionStatusReceiver matches the
	 * same strings, so an action added here also needs a branch there.
	 */
	private void registerDownloadVersionStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evrovan.qudu.action.DOWNLOAD_VERSION_START");
		filter.addAction("com.evrovan.qudu.action.DOWNLOAD_VERSION_SUCCESS");
		filter.addAction("com.evrovan.qudu.action.DOWNLOAD_VERSION_PROGRESS");
		filter.addAction("com.evrovan.qudu.action.DOWNLOAD_VERSION_FAILURE");
		registerReceiver(mDownloadVersionStatusReceiver, filter);
	}

	private void unRegisterDownloadVersionStatusReceiver() {
		if (mDownloadVersionStatusReceiver != null) {
			unregisterReceiver(mDownloadVersionStatusReceiver);
		}
	}

	private void init() {
		new TitleBarHelper(this, (TitleBar) findViewById(R.id.titlebar)).setBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		}).setTitle(getString(R.string.setting));

		findViewById(R.id.setting_gesture_quick_share).setOnClickListener(this);

		View changeFontSizeTxt = findViewById(R.id.setting_change_font_size);
		changeFontSizeTxt.setOnClickListener(this);
		
		// Without text-zoom support, the font-size row and its top divider are removed. The bottom
		// divider becomes INVISIBLE instead, so it still keeps its space in the layout.
		if(!WebTextSizes.supportsTextZoom()){
			changeFontSizeTxt.setVisibility(View.GONE);
			findViewById(R.id.divider_setting_change_font_size_top).setVisibility(View.GONE);
			findViewById(R.id.divider_setting_change_font_size_bottom).setVisibility(View.INVISIBLE);
		}
		
		findViewById(R.id.setting_clear_cache).setOnClickListener(this);
		mCacheSizeText = (STextView) findViewById(R.id.setting_cache_size);
		// Starts the size calculation in the background; the label is filled in later by
		// MSG_ID_SHOW_CACHE_SIZE.
		initCacheSizeText();

		mCheckUpdateRl = (SRelativeLayout) findViewById(R.id.setting_check_upadte);
		mCheckUpdateText = (STextView)findViewById(R.id.setting_check_upadte_title);
		mCheckUpdateRl.setOnClickListener(this);
		ViewUtils.setupView(mCheckUpdateRl, this);

		findViewById(R.id.setting_disclaimer).setOnClickListener(this);
		findViewById(R.id.setting_about).setOnClickListener(this);

		final SCheckBox pushCheckBox = (SCheckBox) findViewById(R.id.setting_auto_notify_cb);
		pushCheckBox.setChecked(AppPrefs.getInstance().isAllowPushMsg());
		// Turning push on takes effect at once. Turning it off only asks for confirmation, and the
		// dialog decides whether the service is closed or the box is checked again.
		pushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EventTracker.onEvent("setting_push_state");
				if (isChecked) {
					PushController.openPushService(getApplicationContext());
				} else {
					showClosePushAlert(pushCheckBox);
				}
			}
		});

		SCheckBox autoUpgradeCb = (SCheckBox) findViewById(R.id.setting_auto_upgrade_cp);
		// The checkbox state is written directly as the Wi-Fi auto-upgrade preference, both on
		// display and on change.
		autoUpgradeCb.setChecked(AppPrefs.getInstance().isAllowWifiAutoUpgrade());
		autoUpgradeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					AppPrefs.getInstance().setAllowWifiAutoUpgrade(true);
				} else {
					AppPrefs.getInstance().setAllowWifiAutoUpgrade(false);
				}
			}
		});

		mHaveNewVersionFlagIcon = (SImageView) findViewById(R.id.setting_has_new_version);
		// A quiet check on every creation that only changes the new-version badge. The badge is
		// VISIBLE for resultUpdate and INVISIBLE for any other result, so the row's layout never
		// shifts.
		UpdateManager.checkUpdate(this, new UpdateManager.CheckCallback() {

			@Override
			public void onResult(int result) {
				if (result == UpdateManager.UpdateResult.resultUpdate) {
					mHaveNewVersionFlagIcon.setVisibility(View.VISIBLE);
				} else {
					mHaveNewVersionFlagIcon.setVisibility(View.INVISIBLE);
				}
			}
		});

		mLoginManager = WeiXinLoginManager.getInstance();
		mExitAccountLl = (SLinearLayout) findViewById(R.id.setting_exit_account_ll);
		// Evaluated once here; after a logout, exitAccount hides the row itself.
		mExitAccountLl.setVisibility(mLoginManager.isLogin() ? View.VISIBLE : View.GONE);
		findViewById(R.id.setting_exit_account).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showExitAccountDialog();
			}
		});
	}

	/**
	 * Cancelling checks the box again and reopens the push service, so the checkbox and the
	 * service agree after the user backs out.
	 */
	private void showClosePushAlert(final SCheckBox checkBox) {
		CustomAlertDialog.showDialog(this, R.string.setting_close_push_hint, new CustomAlertDialog.DialogCallback() {

			@Override
			public void onConfirm() {
				PushController.closePushService(getApplicationContext());
			}

			@Override
			public void onCancel() {
				checkBox.setChecked(true);
				PushController.openPushService(getApplicationContext());
			}
		});
	}

	private void showExitAccountDialog() {
		try {
			final CustomAlertDialog dialog = new CustomAlertDialog(this);
			dialog.setMessage(R.string.setting_exit_account_hint);
			dialog.setBtnResId(R.string.exit, R.string.cancel);
			// Not cancelable, so the dialog closes only through its buttons; only the confirm
			// button leads to exitAccount.
			dialog.setCancelable(false);
			dialog.setTitleBarVisible(false);
			dialog.setCallback(new CustomAlertDialog.DialogCallback() {

				@Override
				public void onConfirm() {
					exitAccount();
				}
			});
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Logs out of both mLoginManager and the CyanSdkHelper session, hides the exit row and calls
	 * LoginStateFlag.setChanged(true) to record that the login state changed.
	 */
	private void exitAccount() {
		mLoginManager.logout();
		new CyanSdkHelper(this).logOut();
		mExitAccountLl.setVisibility(View.GONE);
		LoginStateFlag.setChanged(true);
	}

	private void exit() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Each tap is first reported to EventTracker under its own event name and then dispatched;
		// ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.setting_gesture_quick_share:
			EventTracker.onEvent("setting_sharegesture_click");
			gestureQuickShare();
			break;
		case R.id.setting_change_font_size:
			EventTracker.onEvent("setting_textsize_click");
			changeFontSize();
			break;
		case R.id.setting_clear_cache:
			EventTracker.onEvent("setting_cache_click");
			showClearCacheAlert();
			break;
		case R.id.setting_check_upadte:
			EventTracker.onEvent("setting_check_update");
			checkUpdate();
			break;
		case R.id.setting_disclaimer:
			EventTracker.onEvent("setting_relief_click");
			disclaimer();
			break;
		case R.id.setting_about:
			EventTracker.onEvent("setting_about_click");
			about();
			break;
		default:
			break;
		}
	}

	private void gestureQuickShare() {
		ShareSetActivity.gotoActivity(this);
	}

	private void changeFontSize() {
		FontSizeSetActivity.gotoActivity(this);
	}

	private void showClearCacheAlert() {
		CustomAlertDialog.showDialog(this, R.string.setting_clear_all_cache_hint, new CustomAlertDialog.DialogCallback() {

			@Override
			public void onConfirm() {
				clearCache();
			}
		});
	}

	/**
	 * Runs on a TaskRunner thread because measuring the cache directory reads the disk. The text
	 * goes to mHandler instead of being set here, because views may only be touched on the main
	 * thread. On failure the trace is printed and the label keeps its layout text.
	 */
	private void initCacheSizeText() {
		TaskRunner.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String cacheSize = FileUtils.getFileSizeText(CacheDirUtils.getCacheDir());
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_ID_SHOW_CACHE_SIZE;
					msg.obj = cacheSize;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
				}
			}
		});
	}

	/**
	 * Shows the loading dialog through the handler, then deletes the cache directory and the
	 * offline cache in the background. The hide and success messages are sent only after both
	 * steps finish, and they are handled in that order because they go to the same handler.
	 */
	private void clearCache() {
		mHandler.sendEmptyMessage(MSG_ID_SHOW_CLEAR_CACHE_DIALOG);
		TaskRunner.execute(new Runnable() {

			@Override
			public void run() {
				try {
					FileUtils.deleteFiles(CacheDirUtils.getCacheDir());
					OfflineCache.clearAll();
					mHandler.sendEmptyMessage(MSG_ID_HIDE_CLEAR_CACHE_DIALOG);
					mHandler.sendEmptyMessage(MSG_ID_SHOW_CLEAR_CACHE_SUCCEED);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
				}
			}
		});
	}

	private void checkUpdate() {
		// With no network, no check is attempted and only a toast is shown.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil.show(SettingActivity.this, R.string.no_network_alert);
		} else {
			mHandler.sendEmptyMessage(MSG_ID_SHOW_CHECK_UPDATE_LOADING_DIALOG);
			UpdateManager.checkUpdateForActivity(SettingActivity.this, new UpdateManager.CheckCallback() {

				@Override
				public void onResult(int result) {
					// The loading dialog is hidden for every result. resultLatest adds a no-update
					// toast, resultFailed adds a failure toast, and any other result does nothing
					// more here.
					mHandler.sendEmptyMessage(MSG_ID_HIDE_CHECK_UPDATE_LOADING_DIALOG);
					if (result == UpdateManager.UpdateResult.resultLatest) {
						mHandler.sendEmptyMessage(MSG_ID_SHOW_NO_UPDATE);
					}else if(result == UpdateManager.UpdateResult.resultFailed){
						ToastUtil.show(SettingActivity.this, R.string.network_refresh_fail);
					}
				}
			});
		}
	}
	
	private SRelativeLayout mCheckUpdateRl;
	private STextView mCheckUpdateText;
	/**
	 * Message ids for mHandler; each must stay distinct because handleMessage dispatches on
	 * msg.what alone.
	 */
	private static final int MSG_ID_SHOW_CHECK_UPDATE_LOADING_DIALOG = 1;
	private static final int MSG_ID_HIDE_CHECK_UPDATE_LOADING_DIALOG = 2;
	private static final int MSG_ID_SHOW_NO_UPDATE = 3;
	/**
	 * Both loading dialogs are created the first time they are shown and then reused, so repeated
	 * checks or clears each share one dialog.
	 */
	private LoadingDialog mCheckUpdateLoadingDialog = null;
	private LoadingDialog mClearCacheDialog = null;
	private static final int MSG_ID_SHOW_CLEAR_CACHE_DIALOG = 4;
	private static final int MSG_ID_HIDE_CLEAR_CACHE_DIALOG = 5;
	private static final int MSG_ID_SHOW_CLEAR_CACHE_SUCCEED = 6;
	private static final int MSG_ID_SHOW_CACHE_SIZE = 7;
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there;
	 * background work reaches the UI only through it. Every case is wrapped, so an Exception is
	 * printed and an Error is dropped instead of crashing the screen.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_ID_SHOW_CHECK_UPDATE_LOADING_DIALOG:
					if (mCheckUpdateLoadingDialog == null) {
						mCheckUpdateLoadingDialog = new LoadingDialog(SettingActivity.this, mHandler, getString(R.string.setting_check_updateing));
					}
					mCheckUpdateLoadingDialog.showLoading();
					break;
					
				case MSG_ID_HIDE_CHECK_UPDATE_LOADING_DIALOG:
					if (mCheckUpdateLoadingDialog != null) {
						mCheckUpdateLoadingDialog.dismissLoading();
					}
					break;
				case MSG_ID_SHOW_NO_UPDATE:
					ToastUtil.show(SettingActivity.this, R.string.setting_already_new_version);
					break;
				case MSG_ID_SHOW_CLEAR_CACHE_DIALOG:
					if (mClearCacheDialog == null) {
						mClearCacheDialog = new LoadingDialog(SettingActivity.this, mHandler, getString(R.string.setting_clear_caching));
					}
					mClearCacheDialog.showLoading();
					break;
				case MSG_ID_HIDE_CLEAR_CACHE_DIALOG:
					// Skipped when isFinishOrDestroy() is true, so a clear that ends after the
					// screen has closed does not touch its dialog.
					if (!isFinishOrDestroy() && mClearCacheDialog != null) {
						mClearCacheDialog.dismissLoading();
					}
					break;
				case MSG_ID_SHOW_CLEAR_CACHE_SUCCEED:
					ToastUtil.show(SettingActivity.this, R.string.setting_clear_all_cache_success);
					// Set straight to 0 KB instead of measuring the emptied directory again.
					mCacheSizeText.setText("0 KB");
					break;
				case MSG_ID_SHOW_CACHE_SIZE:
					Object obj = msg.obj;
					// A null size leaves the label unchanged.
					if (obj != null) {
						mCacheSizeText.setText(String.valueOf(obj));
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
			}
		}
	};
	
	/**
	 * Disables the check-update row and greys its text during a download. finishDownload restores
	 * both, so the two methods must stay symmetric.
	 */
	private void downloading(){
		mCheckUpdateRl.setClickable(false);
		mCheckUpdateText.setText(R.string.setting_check_new_version_downloading);
		mCheckUpdateText.setTextColor(getResources().getColor(R.color.text_ababab));
	}
	
	private void finishDownload(){
		mCheckUpdateRl.setClickable(true);
		mCheckUpdateText.setText(R.string.setting_check_new_version);
		mCheckUpdateText.setTextColor(getResources().getColor(R.color.text_383838));
	}
	
	private BroadcastReceiver mDownloadVersionStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//开始下载或下载中
			if(action.equals("com.evrovan.qudu.action.DOWNLOAD_VERSION_START") || action.equals("com.evrovan.qudu.action.DOWNLOAD_VERSION_PROGRESS")){
				downloading();
			}else if(action.equals("com.evrovan.qudu.action.DOWNLOAD_VERSION_SUCCESS") || action.equals("com.evrovan.qudu.action.DOWNLOAD_VERSION_FAILURE")){
				finishDownload();
			}
		}
	};

	private void disclaimer() {
		// Opens the bundled disclaimer page in WebActivity under the disclaimer title.
		WebActivity.gotoActivity(this, getString(R.string.setting_disclaimer), "file:///android_asset/setting/disclaimer.html");
	}

	private void about() {
		AboutActivity.gotoActivity(this);
	}
	
}
