/*
 * Wraps one inflated item layout and binds data into it by view id: the constructor inflates the
 * layout, get finds each child view once and caches it by id, and every setter fetches its view
 * through get before changing it. Subclasses fill the views in onBindViewHolder, which receives
 * the item position.
 */
package com.evrovan.qudu.base.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrovan.qudu.base.widget.MutilLineTextView;
import com.evrovan.widget.STextView;

public abstract class BaseViewHolder {
	
	private Context mContext;
	/**
	 * 每个viewholder的缓存view的view
	 */
	private SparseArray<View> mViewHolder;

	private View mConvertView;

	public Context getContext() {
		return mContext;
	}

	public Resources getResources() {
		return mContext.getResources();
	}

	public View getConvertView() {
		return mConvertView;
	}

	public BaseViewHolder(Context context, ViewGroup parent, int layoutId) {
		mContext = context;
		// attachToRoot is false, so the parent supplies layout parameters but the caller still has
		// to add the view to a parent.
		mConvertView = LayoutInflater.from(mContext).inflate(layoutId, parent,
				false);
		mViewHolder = new SparseArray<View>();
	}

	/**
	 * 
	 * @param viewId
	 *            每一个itemview里要findViewById
	 * @return 二次缓存
	 */
	@SuppressWarnings("unchecked")
	public <E extends View> E get(int viewId) {
		// On a miss the view is found under the root and stored. When findViewById yields null,
		// that null is stored, so SparseArray.get misses again and the search repeats on every
		// call.
		View view = mViewHolder.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViewHolder.put(viewId, view);
		}
		// Unchecked cast: E comes from the caller's target type. Assigning a view of another
		// class, such as a non-STextView id passed to setText, fails with ClassCastException.
		return (E) view;
	}

	public void setTag(int viewId, Object obj) {
		View view = get(viewId);
		if (view != null) {
			view.setTag(obj);
		}
	}

	public void setText(int viewId, CharSequence text) {
		STextView view = get(viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	public void setTextColor(int viewId, int color) {
		STextView view = get(viewId);
		if (view != null) {
			view.setTextColor(color);
		}
	}
	
	public void setMultiLineText(int viewId, String text) {
		MutilLineTextView view = get(viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	public void setMultiLineTextColor(int viewId, int color) {
		MutilLineTextView view = get(viewId);
		if (view != null) {
			view.setTextColor(color);
		}
	}	

	public void setBackgroundResource(int viewId, int drawableId) {
		View view = get(viewId);
		view.setBackgroundResource(drawableId);
	}

	public void setImageDrawable(int viewId, Drawable drawable) {
		ImageView view = get(viewId);
		if (view != null) {
			view.setImageDrawable(drawable);
		}
	}

	public void setImageResource(int viewId, int resId) {
		ImageView view = get(viewId);
		if (view != null) {
			view.setImageResource(resId);
		}
	}

	public void setOnClickListener(int viewId, View.OnClickListener listener) {
		View view = get(viewId);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	public void setOnClickListener(View.OnClickListener listener) {
		// Targets the root item view itself rather than a child found by id.
		mConvertView.setOnClickListener(listener);
	}

	public void setVisibility(int viewId, int visibility) {
		View view = get(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public abstract void onBindViewHolder(int position);
}
