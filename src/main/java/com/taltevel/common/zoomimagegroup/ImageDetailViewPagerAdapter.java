/*
 * Builds the gallery pager's pages from the Bundle list. Each image page gets a TouchImageView
 * pointed at its URL, is passed to the created-listener and then starts loading through
 * ImageLoader. setPrimaryItem tracks the TouchImageView being shown so that
 * ViewPagerEx2.getCurrentView can read it, and reports changes and finished loads through
 * OnImageStateListener.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltevel.common.R;
import com.taltevel.common.imagecache.ErrorType;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.LoadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * One zoomable page per image Bundle (URL under "preview_image"), then a "last photo" page.
 * Each image page shows a loading layout until the image arrives, or a retry layout on failure.
 */
public class ImageDetailViewPagerAdapter extends PagerAdapter {
    private static final String KEY_IMAGE_URL = "preview_image";

    private final LayoutInflater inflater;
    private List<Bundle> data = new ArrayList<Bundle>();
    private OnItemViewCreatedListener onItemViewCreatedListener;
    private OnImageStateListener onImageStateListener;
    /**
     * Holds the TouchImageView of the page last made primary; it stays null until the first
     * setPrimaryItem.
     */
    private TouchImageView currentView;

    public ImageDetailViewPagerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Bundle> data) {
        // The list is kept by reference, so later changes to it show only after another setData or
        // notifyDataSetChanged.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemViewCreatedListener(OnItemViewCreatedListener listener) {
        onItemViewCreatedListener = listener;
    }

    public void setOnImageStateListener(OnImageStateListener listener) {
        onImageStateListener = listener;
    }

    TouchImageView getCurrentView() {
        return currentView;
    }

    @Override
    public int getCount() {
        // Adds one page for the tips: three bundles give four pages, with positions 0 to 2 as
        // images and 3 as the tips; an empty list gives no pages at all rather than a lone tips
        // page.
        return data.isEmpty() ? 0 : data.size() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Any position past the last bundle is the tips page, which has no image and no loading.
        if (position >= data.size()) {
            View tips = inflater.inflate(R.layout.image_last_tips, container, false);
            container.addView(tips);
            return tips;
        }
        Bundle bundle = data.get(position);
        View page = inflater.inflate(R.layout.image_detail_view_item, container, false);
        TouchImageView imageView = (TouchImageView) page.findViewById(R.id.gallerySubImage);
        imageView.setImageSrcUrl(bundle.getString(KEY_IMAGE_URL));
        container.addView(page);
        // Called after the page is attached and its URL set but before loading starts, so the
        // listener can prepare the view before the first load.
        if (onItemViewCreatedListener != null) {
            onItemViewCreatedListener.onItemViewCreated(position, bundle, imageView);
        }
        load(page);
        return page;
    }

    private void load(final View page) {
        final TouchImageView imageView = (TouchImageView) page.findViewById(R.id.gallerySubImage);
        final View loading = page.findViewById(R.id.pb_loading_layout);
        final View retryLayout = page.findViewById(R.id.zoom_img_retry_layout);
        // Both layouts are reset first so that the retry button can call load again from the error
        // state.
        loading.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        ImageLoader.load(imageView.getImageSrcUrl()).into(imageView, new LoadCallback() {
            @Override
            public void onLoaded(String url, Drawable drawable) {
                loading.setVisibility(View.GONE);
                if (onImageStateListener != null) {
                    onImageStateListener.onImageLoaded(url);
                }
            }

            @Override
            public void onError(String url, ErrorType errorType) {
                loading.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        });
        // The listener is set anew on each load and reloads the same page, so a retry can be
        // repeated any number of times.
        page.findViewById(R.id.zoom_img_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(page);
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // If the tips layout has no gallerySubImage, this lookup gives null, so currentView
        // becomes null and the listener is told null.
        TouchImageView view = (TouchImageView) ((View) object).findViewById(R.id.gallerySubImage);
        // The pager calls this repeatedly for the same page, and this check reports only real
        // changes.
        if (view != currentView) {
            currentView = view;
            if (onImageStateListener != null) {
                onImageStateListener.onCurrentViewChanged(view);
            }
        }
    }

    public interface OnItemViewCreatedListener {
        void onItemViewCreated(int position, Bundle bundle, TouchImageView imageView);
    }

    public interface OnImageStateListener {
        void onImageLoaded(String currentImageUrl);

        void onCurrentViewChanged(TouchImageView currentImageView);
    }
}
