/*
 * Debug settings screen that lets a tester pick backend server entries, toggle WebView and loading
 * flags, copy device and push identifiers, open an entered URL, copy the local database to the
 * cache directory and throw a test exception. initView binds every row and checkbox, shows the
 * current values from AppPrefs and registers this activity as the click listener of every row;
 * onClick then dispatches by view id to one handler per row. Settings are written to AppPrefs at
 * once, while the server choices take effect only after the process restarts, as the toasts tell
 * the user.
 */
package com.evrovan.qudu.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.WebActivity;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.push.PushController;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.widget.SCheckBox;
import com.evrovan.widget.SRelativeLayout;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ToastUtil;
import com.taltevel.common.util.UrlUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 测试相关的设置，统一在此设置。
 *
 */
public class DebugActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Starts the screen with a plain Intent and no extras.
     */
    public static void gotoActivity(Context ctx){
        ctx.startActivity(new Intent(ctx, DebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView looks views up by id, so it must run after setContentView has inflated the
        // layout.
        setContentView(R.layout.activity_debug);
        initView();
    }

    private TitleBar mTitleBar;
    private SRelativeLayout mRlServerWeixin;
    private SRelativeLayout mRlServerWap;
    private SRelativeLayout mRlToTestScheme;
    private SRelativeLayout mRlToTestJs;
    private SRelativeLayout mRlMid;
    private SRelativeLayout mRlPushClientId;
    private SRelativeLayout mRlOpenWeb;
    private SRelativeLayout mRlCopyDb;
    private SRelativeLayout mRlTriggerEx;

    private STextView mTvServerWeixin;
    private STextView mTvServerWap;
    private STextView mTvMid;
    private STextView mTvPushClientId;
    private SCheckBox mCbWebViewDebug;
    private SCheckBox mCbLoadProxyCache;
    private SCheckBox mCbLoadImgUseJsBase64;


    /**
     * Binds rows, labels and checkboxes, fills the labels from current preferences and wires
     * listeners; each checkbox gets its saved state before its listener is attached, so restoring
     * it does not write the preference back.
     */
    void initView() {
        mTitleBar = (TitleBar) findViewById(R.id.titlebar);
        new TitleBarHelper(this, mTitleBar).setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).setTitle("Debug");

        mRlServerWeixin = (SRelativeLayout) findViewById(R.id.rl_debug_server_weixin);
        mRlServerWap = (SRelativeLayout) findViewById(R.id.rl_debug_server_wap);
        mRlToTestScheme = (SRelativeLayout) findViewById(R.id.rl_debug_to_scheme_test);
        mRlToTestJs = (SRelativeLayout) findViewById(R.id.rl_debug_to_js_test);
        mRlMid = (SRelativeLayout) findViewById(R.id.rl_debug_mid);
        mRlPushClientId = (SRelativeLayout) findViewById(R.id.rl_debug_pushid);
        mRlOpenWeb = (SRelativeLayout) findViewById(R.id.rl_debug_open_web);
        mRlCopyDb = (SRelativeLayout) findViewById(R.id.rl_debug_copy_db);
        mRlTriggerEx = (SRelativeLayout) findViewById(R.id.rl_debug_trigger_ex);

        mTvServerWeixin = (STextView) findViewById(R.id.tv_debug_server_weixin);
        mTvServerWap = ((STextView) findViewById(R.id.tv_debug_server_wap));
        mTvMid = ((STextView) findViewById(R.id.tv_debug_mid));
        mTvPushClientId = ((STextView) findViewById(R.id.tv_debug_pushid));

        mCbWebViewDebug = (SCheckBox) findViewById(R.id.cb_debug_webview_debuggable);
        mCbLoadProxyCache = ((SCheckBox) findViewById(R.id.cb_debug_load_proxy_cache));
        mCbLoadImgUseJsBase64 = ((SCheckBox) findViewById(R.id.cb_debug_load_img_use_jsbase64));


        // All rows share this activity as listener and are told apart by id in onClick.
        mRlServerWeixin.setOnClickListener(this);
        mRlServerWap.setOnClickListener(this);
        mRlToTestScheme.setOnClickListener(this);
        mRlToTestJs.setOnClickListener(this);
        mRlMid.setOnClickListener(this);
        mRlPushClientId.setOnClickListener(this);
        mRlOpenWeb.setOnClickListener(this);
        mRlCopyDb.setOnClickListener(this);
        mRlTriggerEx.setOnClickListener(this);


        // The saved server preferences are indexes; UrlConfig maps them back to display names for
        // the two labels.
        mTvServerWeixin.setText("微信头条服务器:  " + UrlConfig.getOnlineName(AppPrefs.getInstance().getDebugServerWeixin()));
        mTvServerWap.setText("Wap、搜索服务器:  " + UrlConfig.getDevName(AppPrefs.getInstance().getDebugServerWap()));
        // Both identifiers are read once here; the click handlers read them again when copying, so
        // the clipboard gets the value current at click time.
        mTvMid.setText("mid : " + DeviceIdentity.getDeviceIdentifier() + " (点击复制)");
        mTvPushClientId.setText("Push ClientId = " + PushController.getPushServiceClientId(this) + " (点击复制)");


        mCbWebViewDebug.setChecked(AppPrefs.getInstance().isDebugWebviewDebuggable());
        mCbWebViewDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // setWebContentsDebuggingEnabled exists only from API 19 (KITKAT); on older
                // devices the preference is left unchanged and a toast is shown instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(isChecked);
                    AppPrefs.getInstance().setDebugWebviewDebuggable(isChecked);
                } else {
                    ToastUtil.showShort(DebugActivity.this, "必须4.4以上手机，使用chromium内核才支持");
                }

            }
        });

        // Unlike the WebView flag, this flag and the next are saved with no API-level check.
        mCbLoadProxyCache.setChecked(AppPrefs.getInstance().isDebugLoadProxyCache());
        mCbLoadProxyCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setDebugLoadProxyCache(isChecked);
            }
        });

        mCbLoadImgUseJsBase64.setChecked(AppPrefs.getInstance().isDebugLoadImgUseJsBase64());
        mCbLoadImgUseJsBase64.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setDebugLoadImgUseJsBase64(isChecked);
            }
        });

    }

    @Override
    public void onClick(View v) {

        // Ids without a case fall through and do nothing.
        switch (v.getId()) {
            case R.id.rl_debug_server_weixin:
                onServerWeixinClick();
                break;
            case R.id.rl_debug_server_wap:
                onServerWapClick();
                break;
            case R.id.rl_debug_to_scheme_test:
                onToSchemeTestClick();
                break;
            case R.id.rl_debug_to_js_test:
                onToJsTestClick();
                break;
            case R.id.rl_debug_mid:
                onMidClick();
                break;
            case R.id.rl_debug_pushid:
                onPushClientIdClick();
                break;
            case R.id.rl_debug_open_web:
                onOpenWebClick();
                break;
            case R.id.rl_debug_copy_db:
                onCopyDbClick();
                break;
            case R.id.rl_debug_trigger_ex:
                onTriggerExClick();
                break;
        }
    }


    /**
     * start to choice onServerWeixinClick
     */
    private void onServerWeixinClick() {


        // The list is copied to an array because AlertDialog.Builder.setItems takes one, and the
        // array is final so the click callback can read the chosen entry.
        List<String> onlineNames = UrlConfig.listOnlineNames();

        final String[] items = new String[onlineNames.size()];
        onlineNames.toArray(items);


        new AlertDialog.Builder(this)   //弹出的窗
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 响应选择操作
                        int index = UrlConfig.indexOfOnlineName(items[which]);

                        // Stores the index UrlConfig returns for the chosen name rather than the
                        // dialog position which.
                        AppPrefs.getInstance().setDebugServerWeixin(index);
                        mTvServerWeixin.setText("微信头条服务器:  " + items[which]);
                        // The label changes at once, but the toast notes that the new server
                        // applies only after a restart and must match the other server's online or
                        // test environment.
                        ToastUtil.showLong(getApplicationContext(), "已选微信择服务器：" + items[which] + " ，确保与wap服务器同时是正式服或测试服，并再次启动进程生效");

                    }
                }).show();//在按键响应事件中显示此对话框


    }

    /**
     * start to choice to onServerWapClick
     */
    private void onServerWapClick() {
        // Same flow as the previous dialog, over the second name list with its own index lookup
        // and preference.
        List<String> devNames = UrlConfig.listDevNames();

        final String[] items = new String[devNames.size()];
        devNames.toArray(items);


        new AlertDialog.Builder(this)   //弹出的窗
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 响应选择操作
                        int index = UrlConfig.indexOfDevName(items[which]);

                        // Stored as the index returned by indexOfDevName, which is the value
                        // initView passes to getDevName when the screen is built.
                        AppPrefs.getInstance().setDebugServerWap(index);
                        mTvServerWap.setText("Wap、搜索服务器:  " + items[which]);
                        ToastUtil.showLong(getApplicationContext(), "已选wap择服务器：" + items[which] + " ，确保与微信服务器同时是正式服或测试服，并再次启动进程生效");

                    }
                }).show();//在按键响应事件中显示此对话框

    }

    /**
     * 测试与外部交互的机制
     */
    private void onToSchemeTestClick() {

        // Uses the text-only android.text.ClipboardManager, which takes plain text through
        // setText.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies a fixed test page address for pasting outside the app; the toast below confirms
        // the copy.
        cmb.setText("http://203.0.113.120/wxhline/wxhline.htm");

        Toast.makeText(getApplicationContext(), "scheme链接已经复制到剪切板", Toast.LENGTH_LONG).show();

    }

    /**
     * 测试内部js回调jsinvoker的结果。
     */
    private void onToJsTestClick() {
        // Opens a fixed test page in WebActivity under a fixed title.
        WebActivity.gotoActivity(this, "测试JSInvoker", "http://203.0.113.120/wxhline/testAllJs.html");
    }


    /**
     * start to choice to onMidClick
     */
    private void onMidClick() {

        // Copies the same identifier the label shows.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(DeviceIdentity.getDeviceIdentifier());

        Toast.makeText(getApplicationContext(), "mid已经复制到剪切板", Toast.LENGTH_LONG).show();
    }


    /**
     * start to choice to onPushClientIdClick
     */
    private void onPushClientIdClick() {
        // Reads the client id again at click time instead of reusing the label text.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(PushController.getPushServiceClientId(this));

        Toast.makeText(getApplicationContext(), "Push ClientId已经复制到剪切板", Toast.LENGTH_LONG).show();
    }

    private void onOpenWebClick() {
        // The EditText is final so the positive button's callback can read what was typed when it
        // is pressed.
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("输入网址")
                .setView(input)
                .setPositiveButton("跳转", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String url = input.getEditableText().toString();
                        // Rejected input only shows a toast; the dialog still closes, since
                        // AlertDialog buttons dismiss it after their callback, and only accepted
                        // URLs open ReadCommonWebActivity.
                        if (!UrlUtils.isValidUrl(url)) {
                            ToastUtil.showShort(DebugActivity.this, "请输入有效的html地址");
                        } else {
                            ReadCommonWebActivity.gotoActivity(DebugActivity.this, url);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Only the file name of this path is used, in onCopyDbClick.
     */
    private static final String KEY_DB_FILENAME = "/data/data/com.evrovan.qudu/databases/qudu.db";
    private void onCopyDbClick() {
        // getDatabasePath resolves the name against this app's own database directory, so the
        // directory part of the constant has no effect on the source.
        File src = getDatabasePath(new File(KEY_DB_FILENAME).getName());
        // The cache dir path and the file name are joined with no separator, so getCacheDirPath
        // must return a path ending in one for the copy to land inside that directory.
        File copy = new File(CacheDirUtils.getCacheDirPath() + "qudu_copy.db");

        try {
            // Commons IO copies the file contents and creates missing parent directories of the
            // target.
            FileUtils.copyFile(src, copy);
        } catch (IOException e) {
            // On failure the error is shown and the method returns before the success toast.
            e.printStackTrace();
            ToastUtil.showShort(this, "copy db失败， " + e);
            return;
        }

        // The absolute path is shown so the copy can be found on the device.
        ToastUtil.showLong(this, "copy db成功， " + "保存在" + copy.getAbsolutePath());
    }

    /**
     * 触发一个测试异常
     */
    private void onTriggerExClick() {
        // Thrown straight out of onClick with nothing in this class catching it, so it reaches the
        // framework's uncaught exception handling.
        throw new NullPointerException("this is a test exception");
    }


}
