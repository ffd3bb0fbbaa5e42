/*
 * Base fragment that only attaches to a BaseActivity, tracks whether it is resumed, and records
 * its position in the fragment tree when starting an activity for a result. The path it stores in
 * the launch Intent is read back by BaseActivity.onActivityResult to deliver the result to this
 * fragment even when it is nested inside other fragments.
 */
package com.evrovan.qudu.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evrovan.qudu.base.EventTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 代码说明： Fragment有多个父亲的可能，可能直接为Fragment的子fragment，也可能为FragmentActivity的直接子fragment，因此要做特殊处理
 * startActivityForResult放在BaseActivity.
 *
 * @see BaseActivity#onActivityResult(int, int, Intent)
 */
public class BaseFragment extends Fragment {
    public static final String KEY_INDEX_ARRAY = "fragment_index_array";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof BaseActivity)) {
            // Failing at attach time is what lets isActivityFinishOrDestroy cast the host to
            // BaseActivity without a check.
            throw new IllegalArgumentException(this.getClass() + " must attach to the BaseActivity's child");
        }
    }

    public boolean isActivityFinishOrDestroy() {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity and is reported as finishing.
        return activity == null ? true : ((BaseActivity) activity).isFinishOrDestroy();
    }

    private boolean mIsAliveInFront;

    public boolean isAliveInFront() {
        return mIsAliveInFront;
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsAliveInFront = true;

        // isOpenWXHlineData returns false by default, so page timing for fragments stays off
        // unless a subclass opts in.
        if (isOpenWXHlineData()) {
            EventTracker.onPageStart(getClass().getName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsAliveInFront = false;
        if (isOpenWXHlineData()) {
            EventTracker.onPageEnd(getClass().getName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean isOpenWXHlineData() {
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() instanceof BaseActivity) {
            // The path is added before launching; the launched BaseActivity must return it in its
            // result data for routing to work.
            intent.putExtra(KEY_INDEX_ARRAY, getIndexArray());
            super.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    private int[] getIndexArray() {
        List<Integer> indexList = new ArrayList<>();
        Fragment fragment = this;
        // Walks up from this fragment, recording at each level its position in the parent's child
        // list; a parent that is not a BaseFragment aborts with an exception.
        Fragment parent = getParentFragment();
        while (parent != null) {
            if (parent instanceof BaseFragment) {
                indexList.add(parent.getChildFragmentManager().getFragments().indexOf(fragment));
                fragment = parent;
                parent = fragment.getParentFragment();
            } else {
                throw new IllegalStateException("BaseFragment的parent不是BaseFragment，不能使用startActivityForResult");
            }
        }
        int count = indexList.size();
        // Slot 0 holds the top fragment's position in the activity's manager and the collected
        // indexes fill slots 1..count in reverse, so the path reads from the outside in. Example:
        // activity [A,B], B's children [C,D], D's children [E]; from E the loop collects [0,1] and
        // the result is {1,1,0}.
        int[] indexArray = new int[count + 1];
        for (int i = 0; i < count; i++) {
            indexArray[i + 1] = indexList.get(count - i - 1);
        }
        indexArray[0] = getActivity().getSupportFragmentManager().getFragments().indexOf(fragment);
        return indexArray;
    }


}
