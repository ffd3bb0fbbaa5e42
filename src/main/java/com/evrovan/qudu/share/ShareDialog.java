/*
 * Shows a grid of share targets for one shareable entity and runs whichever action the user taps.
 * onCreate builds the grid from each platform whose client reports valid, then adds the optional
 * share-skill and copy-link items; each cell handles its own touches and sends a completed tap
 * through handleOnClick to doCopyLink, doShareSkill or doShare. Instances come only from Builder,
 * whose options reach the private constructor, where the entity's converter is created once and
 * reused by every action. Copy and share check connectivity first and dismiss this dialog before
 * their slow work, so the shared loading dialog covers the wait instead.
 */
package com.evrovan.qudu.share;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.adapter.BaseViewHolder;
import com.evrovan.qudu.base.adapter.EasyListAdapter;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.share.converter.IShareEntityConverter;
import com.evrovan.qudu.share.core.Platform;
import com.evrovan.qudu.share.core.PlatformActionListener;
import com.evrovan.qudu.share.core.ShareSDK;
import com.evrovan.qudu.utils.ViewUtils;
import com.evrovan.widget.SGridView;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;
import com.taltevel.common.util.ViewCompatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享dialog
 */
public class ShareDialog<T extends IShareable> extends Dialog {

    /**
     * 复制链接
     */
    private static final String TYPE_COPYLINK = "copy_link";
    /**
     * 分享赚技巧
     */
    private static final String TYPE_SHARESKILL = "share_skill";

    /**
     * The entity being shared; it is passed back to the converter to get its URL, to ask whether
     * shortening is needed and to build per-platform parameters.
     */
    private T mEntity;

    /**
     * Obtained from the entity in the constructor; supplies the copy URL, the needTinyUrl decision
     * and the ShareParams for a platform name.
     */
    private IShareEntityConverter mConverter;
    /**
     * Host activity, used for strings, drawables, the clipboard, network checks and as the context
     * handed to the share controller.
     */
    BaseActivity mActivity;

    /**
     * Created on the thread that constructs the dialog and passed only to the loading dialog.
     */
    private Handler mHandler = new Handler();

    /** 是否显示复制链接 */
    private boolean mShowCopyLink;
    /** 点击复制链接前触发此方法 */
    private View.OnClickListener mOnBeforeShowCopyClickListener;
    /** 是否显示分享赚技巧 */
    private boolean mShowShareSkill;
    /** 点击分享赚技巧执行的方法 */
    private View.OnClickListener mOnShowShareSkillListener;
    /**
     * Attached to the chosen platform just before it shares; stays null when the builder never set
     * one.
     */
    private PlatformActionListener mListener;

    /**
     * One loading indicator shared by the copy-link shortening task and by
     * SharePlatformController, so either path shows the same dialog while it waits.
     */
    private LoadingDialog mDelayLoadingDialog;

    /**
     * Collects options before the dialog exists; the shareable must not be null, because the
     * constructor calls createShareParamConverter on it straight away.
     */
    public static class Builder<T extends IShareable> {
        private T mEntity;

        private BaseActivity mActivity;

        private boolean mShowCopyLink;
        private boolean mShowShareSkill;
        private View.OnClickListener mOnBeforeShowCopyClickListener;
        private View.OnClickListener mOnShowShareSkillClickListener;

        private PlatformActionListener mPlatformActionListener;

        public Builder(BaseActivity activity, T shareable) {
            mActivity = activity;
            mEntity = shareable;
        }

        /**
         * The listener runs before the network check in doCopyLink, so it fires even when the copy
         * is then refused for being offline.
         */
        public Builder setOnBeforeCopyLinkClickListener(boolean isShowCopy, View.OnClickListener listener) {
            mShowCopyLink = isShowCopy;
            mOnBeforeShowCopyClickListener = listener;
            return this;
        }

        /**
         * Calling this always turns the share-skill item on; there is no argument to turn it off.
         */
        public Builder setOnShowShareSkillClickListener(View.OnClickListener listener) {
            mShowShareSkill = true;
            mOnShowShareSkillClickListener = listener;
            return this;
        }

        public Builder setOnPlatformShareActionListener(PlatformActionListener listener) {
            mPlatformActionListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog from the builder's current values, so one builder can
         * produce several dialogs.
         */
        public ShareDialog<T> build() {
            return new ShareDialog<T>(mActivity, mEntity, mShowCopyLink, mOnBeforeShowCopyClickListener,
                    mShowShareSkill, mOnShowShareSkillClickListener, mPlatformActionListener);
        }
    }

    private ShareDialog(BaseActivity activity, T shareable, boolean copyLink,
                        View.OnClickListener onBeforeCopyLink, boolean showShareSkill, View.OnClickListener onShareSkillClickListener,
                        PlatformActionListener listener) {
        super(activity, R.style.dialog);
        mActivity = activity;

        mEntity = shareable;
        // A null shareable throws NullPointerException here, before any view exists.
        mConverter = shareable.createShareParamConverter();

        mShowCopyLink = copyLink;
        mShowShareSkill = showShareSkill;
        mOnShowShareSkillListener = onShareSkillClickListener;
        mOnBeforeShowCopyClickListener = onBeforeCopyLink;
        mListener = listener;

        mDelayLoadingDialog = new LoadingDialog(mActivity, mHandler);

        // A tap outside the dialog closes it without running any action.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        initView();
    }

    /**
     * Grid order follows list order: installed platforms in ShareSDK's sorted order first, then
     * share skill, then copy link last.
     */
    private void initView() {
        Platform[] platformArray = ShareSDK.getSortedPlatforms();
        List<ShareIconItem> itemList = new ArrayList<ShareIconItem>();

        // 先获取app安装的platform的icon
        for (Platform platform : platformArray) {
            // Platforms without a valid client are left out; the cast requires the attached object
            // to be a ShareIconItem, as ShareUtils.initShare sets it.
            if (platform.isClientValid()) {
                itemList.add((ShareIconItem)platform.getSettings().getAttachUIObject());
            }
        }

        // 再加上复制链接或者分享赚技巧
        if (mShowShareSkill) {
            ShareIconItem item = new ShareIconItem();
            // handleOnClick tells this item apart from platform items by this type; platform items
            // carry the platform name as their type instead.
            item.setType(TYPE_SHARESKILL);
            item.setTitle(mActivity.getString(R.string.share_tab_shareskill));
            item.setShareIcon(mActivity.getResources().getDrawable(R.drawable.read_sm_prompt_smjn01));
            itemList.add(item);
        }

        if (mShowCopyLink) {
            ShareIconItem item = new ShareIconItem();
            item.setType(TYPE_COPYLINK);
            item.setTitle(mActivity.getString(R.string.share_tab_copy));
            item.setShareIcon(mActivity.getResources().getDrawable(R.drawable.read_sm_prompt_fz01));
            itemList.add(item);
        }

        SGridView gridView = findViewById(R.id.gridview_share_dlg);
        gridView.setAdapter(new ShareGridAdapter(mActivity, itemList));

        // The cancel row only closes the dialog.
        findViewById(R.id.ll_share_dlg_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
    }

    /**
     * If offline, a toast is shown and the dialog stays open; otherwise it is dismissed and either
     * the plain URL or a shortened one is copied.
     */
    private void doCopyLink(View tvShareText) {
        if (mOnBeforeShowCopyClickListener != null) {
            mOnBeforeShowCopyClickListener.onClick(tvShareText);
        }

        if (!NetworkUtil2.isNetworkAvailable(mActivity)) {
            ToastUtil.show(mActivity, mActivity.getString(R.string.network_no_alert));
            return;
        }

        dismiss();

        // Shortening is a blocking HTTP call, so it runs in an AsyncTask with the loading dialog
        // shown from onPreExecute to onPostExecute.
        if (mConverter.needTinyUrl(mEntity)) {
            // 网络请求，生产短链接
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    mDelayLoadingDialog.showLoading();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    String url = mConverter.getUrl(mEntity);
                    String tinyUrl = TinyUrlApi.getTinyUrl(mActivity, url);
                    // getTinyUrl gives an empty string when offline or on error, so the long URL
                    // is copied then, and the success toast still appears.
                    if (!TextUtils.isEmpty(tinyUrl)) {
                        url = tinyUrl;
                    }
                    return url;
                }

                @Override
                protected void onPostExecute(String url) {
                    mDelayLoadingDialog.dismissLoading();
                    // onPostExecute runs on the main thread, where the clipboard and the toast are
                    // used.
                    copyLink(url);
                    ToastUtil.show(mActivity, R.string.copy_to_clipboard_succeed);
                }
            }.execute();
        } else {
            // Without shortening, the copy and toast happen at once on the tapping thread.
            copyLink(mConverter.getUrl(mEntity));
            ToastUtil.show(mActivity, R.string.copy_to_clipboard_succeed);
        }
    }

    /**
     * Uses the android.text clipboard API; exceptions are printed and Errors ignored, so a failed
     * copy never propagates, and the caller still shows its success toast.
     */
    private void copyLink(String url) {
        try {
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(url);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
        }
    }

    /**
     * Runs the caller's listener and then dismisses; unlike copy and share there is no network
     * check.
     */
    private void doShareSkill(View tvShareText) {
        if (mOnShowShareSkillListener != null) {
            mOnShowShareSkillListener.onClick(tvShareText);
        }
        dismiss();
    }

    /**
     * Offline leaves the dialog open with a toast; otherwise the entity is converted for this
     * platform's name and SharePlatformController takes over loading, shortening and sharing.
     */
    private void doShare(Platform platform) {
        if (!NetworkUtil2.isNetworkAvailable(mActivity)) {
            ToastUtil.show(mActivity, mActivity.getString(R.string.network_no_alert));
            return;
        }
        dismiss();
        SharePlatformController.share(mActivity, mDelayLoadingDialog, platform,
                mConverter.convert(platform.getName(), mEntity), mListener);
    }

    /**
     * 分享平台栏
     */
    class ShareGridAdapter extends EasyListAdapter<ShareIconItem> {
        public ShareGridAdapter(Context ctx, List<ShareIconItem> itemList) {
            super(ctx, itemList);
        }

        private void handleOnClick(View v, ShareIconItem item) {
            // ViewUtils.isFastClick gates repeated taps; a tap it rejects shows a toast and runs
            // nothing.
            if (!ViewUtils.isFastClick()) {
                if (item.getType() == TYPE_COPYLINK) {
                    doCopyLink(v);
                } else if (item.getType() == TYPE_SHARESKILL) {
                    doShareSkill(v);
                } else {
                    // Any type other than the two constants is looked up as a platform name in
                    // ShareSDK.
                    doShare(ShareSDK.getPlatform(item.getType()));
                }
            } else {
                ToastUtil.show(mActivity, R.string.click_too_frequently);
            }
        }

        @Override
        protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
            return new BaseViewHolder(context, parent, R.layout.adapter_share_icon) {
                // Icon alpha on the 0–255 scale while pressed: 77 / 255 ≈ 0.30, while the title
                // dims only to 0.7.
                private static final int ALPHA_CLICK = 77;

                @Override
                public void onBindViewHolder(int position) {
                    final ShareIconItem item = getItem(position);
                    final SImageView iv = get(R.id.iv_share_item_icon);
                    final STextView tv = get(R.id.tv_share_item_title);
                    tv.setText(item.getTitle());
                    iv.setImageDrawable(item.getShareIcon());
                    // A touch listener stands in for a click listener so the cell can dim while
                    // pressed; it returns true for every event, so this cell receives the whole
                    // gesture.
                    getConvertView().setOnTouchListener(new View.OnTouchListener() {
                        void alphaState() {
                            ViewCompatUtils.setViewAlpha(iv, ALPHA_CLICK);
                            com.nineoldandroids.view.ViewHelper.setAlpha(tv, 0.7f);
                        }

                        void normalState() {
                            ViewCompatUtils.setViewAlpha(iv, 255);
                            com.nineoldandroids.view.ViewHelper.setAlpha(tv, 1f);
                        }

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    alphaState();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    normalState();
                                    // A finger lifted outside the view bounds ends the press
                                    // without an action.
                                    if (event.getX() >= 0 && event.getX() < v.getWidth()
                                            && event.getY() >= 0 && event.getY() < v.getHeight()) {
                                        // The title view, not the touched cell, is the view handed
                                        // on to the caller's click listeners.
                                        handleOnClick(tv, item);
                                    }
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    normalState();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // Dragging out of the cell restores the normal look and
                                    // dragging back dims it again, so the feedback follows the
                                    // finger.
                                    if (event.getX() <= 0 || event.getX() >= v.getWidth()
                                            || event.getY() <= 0 || event.getY() >= v.getHeight()) {
                                        normalState();
                                    } else {
                                        alphaState();
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                }
            };
        }
    }
}
