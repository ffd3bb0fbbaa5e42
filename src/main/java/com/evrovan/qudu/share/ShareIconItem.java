/*
 * Holds the type, title and icon of one share-grid cell as plain mutable fields with no checks,
 * and keeps null as given.
 */
package com.evrovan.qudu.share;

import android.graphics.drawable.Drawable;

/**
 * One icon of the share dialog's grid: a platform (its type is the platform name) or an extra
 * item such as copy link. getType() gives back the very String stored, because ShareDialog
 * compares it by reference.
 */
public class ShareIconItem {

    private String mType;
    private CharSequence mTitle;
    private Drawable mShareIcon;

    public String getType() {
        return mType;
    }

    /**
     * The String is stored without copying or interning, so ShareDialog's reference comparison
     * holds only for the same instance passed in here.
     */
    public void setType(String type) {
        mType = type;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public Drawable getShareIcon() {
        return mShareIcon;
    }

    public void setShareIcon(Drawable shareIcon) {
        mShareIcon = shareIcon;
    }
}
