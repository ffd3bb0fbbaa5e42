/*
 * Base Activity that ties its subclasses into app-wide lifecycle bookkeeping and routes activity
 * results back to nested fragments. onCreate registers the instance with QuduApplication and reads
 * two launch extras: the back-to target used by finish, and the fragment index path set by
 * BaseFragment.startActivityForResult. Start, stop, resume and pause forward to StatReporter and
 * EventTracker and keep a foreground flag. onDestroy notifies OnDestroyListeners, unregisters the
 * activity, marks it destroyed and cancels its API requests and update downloads. onActivityResult
 * uses an index path returned in the result Intent to walk the fragment tree and reach the
 * fragment that asked.
 */
package com.evrovan.qudu.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.StatReporter;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.update.UpdateManager;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.util.ActivityHelper;
import com.taltevel.common.util.ArrayUtils;
import com.taltevel.common.util.CollectionUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 管理Activity生命周期
 */
public abstract class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Set at the end of onDestroy and never reset; isDestroyed2 and isFinishOrDestroy read it.
     */
    private boolean mIsDestroyed = false;


    /**
     * True between onResume and onPause; it is updated before the super calls, so code run inside
     * those framework callbacks already sees the new value.
     */
    private boolean mIsActiveInFront = false;


    protected int backToActivity = 0; //finish时回到哪里，0 默认不处理，1：回到首页
    /**
     * Fragment index path this activity was launched with, or null when the launching Intent
     * carried none; saveFragmentIndexToIntent copies it into a result Intent so the caller can
     * route the result.
     */
    private int[] mIndexArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuduApplication.getInstance().addActivity(this);
        if (getIntent() != null) {
            // Only value 1 has an effect in finish; 0, the default when the extra is absent, and
            // any other value leave finish unchanged.
            backToActivity = getIntent().getIntExtra(
                    "back_to_activity_type", 0);
            mIndexArray = getIntent().getIntArrayExtra(BaseFragment.KEY_INDEX_ARRAY);
        }
    }

    @Override
    protected void onStart() {

        StatReporter.onActivityStart();

        super.onStart();
    }

    @Override
    protected void onResume() {

        mIsActiveInFront = true;

        super.onResume();

        StatReporter.onActivityResume(QuduApplication.getInstance(), "-80", "-80");

        // isOpenQuduData returns true here, so page timing runs unless a subclass overrides it;
        // onPause applies the same check so start and end stay paired.
        if (isOpenQuduData()) {
            EventTracker.onPageStart(getClass().getName());
        }

        EventTracker.onResume(this);
    }



    @Override
    protected void onPause() {


        mIsActiveInFront = false;

        super.onPause();
        if (isOpenQuduData()) {
            EventTracker.onPageEnd(getClass().getName());
        }
        EventTracker.onPause(this);
    }

    @Override
    protected void onStop() {
        StatReporter.onActivityStop(getApplicationContext());
        super.onStop();
    }

    /**
     * Created on the first addOnDestroyListener call, so it stays null for activities that never
     * register a listener.
     */
    private List<OnDestroyListener> mOnDestroyListeners;// lazy 延迟加载

    @Override
    protected void onDestroy() {

        // Listeners run before super.onDestroy, while the activity is still registered and not yet
        // flagged as destroyed.
        if (CollectionUtils.isNotEmpty(mOnDestroyListeners)) {
            for (OnDestroyListener onDestroyListener : mOnDestroyListeners) {
                onDestroyListener.onDestroy2();
            }
        }
        super.onDestroy();
        QuduApplication.getInstance().removeActivity(this);
        mIsDestroyed = true;

        // Asks the shared API service to cancel work tied to this activity once it is being
        // destroyed.
        ApiFactory.getService().cancel(this, false);


        // Cleared after notification so this instance no longer holds the listeners.
        if (null != mOnDestroyListeners) {
            mOnDestroyListeners.clear();
        }

        UpdateManager.cancelDownload(this, true);
    }


    /**
     * it has been destroyed, onDestroy() is called
     */
    public boolean isDestroyed2() {
        return mIsDestroyed;
    }

    /**
     * finishing or destroyed, maybe not call yet but ready to be
     */
    public boolean isFinishOrDestroy() {
        return isFinishing() || mIsDestroyed;
    }


    public boolean isActiveInFront() {

        return mIsActiveInFront;
    }

    public void exitApp() {
        QuduApplication.getInstance().exitApp();
    }

    @Override
    public void finish() {
        // Starts MainActivity before super.finish() runs; any non-zero value other than 1 is
        // ignored.
        if (backToActivity != 0) {
            if (backToActivity == 1) {
                MainActivity.gotoActivity(BaseActivity.this);
            }
        }
        ActivityHelper.onFinish(this);
        super.finish();
        // The exit transition is requested after super.finish(), the point at which an activity's
        // pending transition override applies.
        playfinishAnim();
    }

    protected void playfinishAnim() {

        TransitionUtils.overrideSlideOut(this);
    }


    /**
     * Baseactivity 是否计算页面的停留时长 和 页面流量和活动事件
     */
    public boolean isOpenQuduData() {

        return true;
    }


    /**
     * @see #getIntent()
     */
    protected void saveFragmentIndexToIntent(Intent data) {
        //获得跳转的activity 堆栈地址存储
        if (null != mIndexArray) {
            // Call on the result Intent before setResult in the launched activity; without it the
            // caller's onActivityResult finds no path and falls back to the default dispatch.
            data.putExtra(BaseFragment.KEY_INDEX_ARRAY, mIndexArray);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int[] indexArray = null;
        if(data != null){
            indexArray = data.getIntArrayExtra(BaseFragment.KEY_INDEX_ARRAY);
        }

        // Both conditions must hold: the request code carries the fragment bits set by the support
        // library, and the result Intent carries a non-empty index path; otherwise the default
        // FragmentActivity dispatch handles it.
        if (isFragmentOnResult(requestCode) && !ArrayUtils.isEmpty(indexArray)) {
            Fragment child = getFragment(getSupportFragmentManager(), indexArray[0]);
            if (child == null) {
                Logger.d(TAG, "Activity result no fragment exists for index: 0x" + Integer.toHexString(requestCode));
            } else {
                Fragment ret = child;
                if (indexArray.length == 1) {
                    // Masking with 0xffff strips the upper 16 bits the support library adds for
                    // fragment requests, giving back the code the fragment passed.
                    ret.onActivityResult(requestCode & 0x0000ffff, resultCode, data);
                } else {
                    boolean find = true;
                    int count = indexArray.length;
                    // Each later entry indexes into the child fragment manager of the fragment
                    // found so far; e.g. path {1,1,0} picks the activity's fragment 1, its child
                    // 1, then that child's child 0. A missing level stops the walk and the result
                    // is dropped with a log line.
                    for (int i = 1; i < count; i++) {
                        ret = getFragment(ret.getChildFragmentManager(), indexArray[i]);
                        if (ret == null) {
                            find = false;
                            break;
                        }
                    }
                    if (!find) {
                        Logger.d(TAG, "Cannot find Fragment");
                    } else {
                        ret.onActivityResult(requestCode & 0x0000ffff, resultCode, data);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Fragment getFragment(FragmentManager fragmentManager, int index) {
        // A null fragment list counts as empty, and out-of-range or negative indexes, such as -1
        // from a failed indexOf, yield null.
        int count = fragmentManager.getFragments() == null ? 0 : fragmentManager.getFragments().size();
        return (index >= 0 && index < count) ? fragmentManager.getFragments().get(index) : null;
    }

    private boolean isFragmentOnResult(int requestCode) {
        // Non-zero upper 16 bits mark a request started from a fragment through the support
        // FragmentActivity; plain activity requests stay below 0x10000.
        return (requestCode >> 16) != 0;
    }

    public interface OnDestroyListener {
        void onDestroy2();
    }

    public void addOnDestroyListener(OnDestroyListener onDestroyListener) {
        if (mOnDestroyListeners == null) {
            mOnDestroyListeners = new LinkedList<>();
        }
        // Duplicates are not filtered, so a listener added twice runs twice in onDestroy.
        mOnDestroyListeners.add(onDestroyListener);
    }
}
