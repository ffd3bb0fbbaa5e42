/*
 * Keeps a bounded, process-wide record of open ReadDetailActivity pages so that no more than ten
 * live ones stay open. push appends a weak reference unless that same instance is already held,
 * then trimOldest finishes the oldest live page once the live count goes past maxCount; remove
 * drops a page's entry. Entries are weak, so a collected activity leaves a cleared reference that
 * is purged only when remove scans the list or trimOldest skips past it.
 */
package com.evrovan.qudu.read;

import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class ReadActivityStack {
    /**
     * Limit on live references; the push that makes eleven live entries triggers finishing the
     * oldest one.
     */
    private final int maxCount = 10;

    private static ReadActivityStack instance = null;

    /**
     * Lazily creates the single instance on first call; every caller then shares the same list.
     */
    public static ReadActivityStack getInstance() {
        if (instance == null) {
            instance = new ReadActivityStack();
        }
        return instance;
    }

    /**
     * Oldest entries sit at the head and newest at the tail, since push appends with add and
     * trimOldest polls the first.
     */
    private final LinkedList<WeakReference<BaseActivity>> activities = new LinkedList<>();

    private ReadActivityStack() {

    }

    public void push(ReadDetailActivity activity) {
        if (activity != null && !containsActivity(activity)) {
            activities.add(new WeakReference<BaseActivity>(activity));
            trimOldest();
        }
    }

    public void remove(ReadDetailActivity activity) {
        if (activity != null) {
            Iterator<WeakReference<BaseActivity>> iter = activities.iterator();
            while (iter.hasNext()) {
                WeakReference<BaseActivity> item = iter.next();
                // Cleared references are pruned during the same pass, so each remove call also
                // tidies up collected pages.
                if (item.get() == null) {
                    iter.remove();
                } else if (item.get() != null && item.get() == activity) {
                    iter.remove();
                    Logger.info("remove ReadDetailActivity, " + item);
                }
            }
        }
    }

    // 超过上限时结束最早的仍存活的页面
    private void trimOldest() {
        if (countAlive() > maxCount) {
            WeakReference<BaseActivity> item;
            // Polls from the head, discarding cleared references, until the first live one, which
            // leaves the list here and is finished below. Example: list [cleared, A, B, ...] with
            // 11 live gives up the cleared entry and A, A is finished, and 10 live remain.
            while ((item = activities.pollFirst()) != null) {
                if (item.get() != null) {
                    break;
                }
            }
            if (item != null && item.get() != null) {
                item.get().finish();
                Logger.info("removefirst ReadDetailActivity, " + item);
            }
        }
    }

    private int countAlive() {
        int aliveCount = 0;
        for (WeakReference<BaseActivity> item : activities) {
            if (item.get() != null) {
                aliveCount++;
            }
        }
        return aliveCount;
    }

    private boolean containsActivity(BaseActivity activity) {
        boolean contains = false;
        for (WeakReference<BaseActivity> item : activities) {
            if (item.get() != null && item.get() == activity) {
                contains = true;
                break;
            }
        }
        return contains;
    }
}
