/*
 * Lets gallery code fetch the image view or bitmap being shown, through the view that
 * ImageDetailViewPagerAdapter marked as current in setPrimaryItem.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.taltevel.common.imagecache.CompatDrawable;

/**
 * Pager of the picture gallery. Pages after lastIndex (the tips page) have no image.
 */
public class ViewPagerEx2 extends ViewPager {
    /**
     * With this default, no page counts as the tips page until setLastIndex is called.
     */
    private int lastIndex = Integer.MAX_VALUE;

    public ViewPagerEx2(Context context) {
        super(context);
    }

    public ViewPagerEx2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    /**
     * The TouchImageView of the shown page, or null on the tips page.
     */
    public View getCurrentView() {
        PagerAdapter adapter = getAdapter();
        // Any other adapter type also gives null, since only ImageDetailViewPagerAdapter tracks
        // the current view.
        if (getCurrentItem() > lastIndex || !(adapter instanceof ImageDetailViewPagerAdapter)) {
            return null;
        }
        return ((ImageDetailViewPagerAdapter) adapter).getCurrentView();
    }

    public Bitmap getCurrentBitmap() {
        View view = getCurrentView();
        // The instanceof check also rejects a null view, so the tips page and other adapters give
        // null.
        return view instanceof TouchImageView ? CompatDrawable.getBitmap(((TouchImageView) view).getDrawable()) : null;
    }
}
