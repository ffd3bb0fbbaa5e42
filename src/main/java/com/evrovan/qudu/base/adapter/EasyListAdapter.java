/*
 * Base adapter that keeps the data list and the context and leaves row creation to subclasses.
 * getView asks onCreateViewHolder for a holder only when no recycled view is passed in, stores the
 * holder in the view's tag, and then always calls onBindViewHolder with the position. Subclasses
 * pick view types through getItemViewType, so each recycled view comes back to a holder of the
 * type it was made for.
 */
package com.evrovan.qudu.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a List of T whose rows are BaseViewHolders: a row is created once by
 * onCreateViewHolder for its view type, kept in the row's tag and bound again on reuse.
 */
public abstract class EasyListAdapter<T> extends BaseAdapter {

	private Context mContext;

	/**
	 * May be null, which reads as an empty list.
	 */
	private List<T> mList;

	public EasyListAdapter(Context context) {
		this(context, null);
	}

	public EasyListAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
	}

	public Context getContext() {
		return mContext;
	}

	public List<T> getList() {
		return mList;
	}

	/**
	 * Stores the reference itself rather than a copy, then tells the list to refresh.
	 */
	public void setList(List<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		// Unlike getCount, this does not check for a null list, so call it only for positions
		// below getCount.
		return mList.get(position);
	}

	/**
	 * The row id is the position; callers use it as one.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseViewHolder holder;
		if (convertView == null) {
			holder = onCreateViewHolder(mContext, parent, getItemViewType(position));
			holder.getConvertView().setTag(holder);
		} else {
			// Every view this adapter returns passed through the branch above, so a recycled view
			// always carries the holder set when it was created.
			holder = (BaseViewHolder) convertView.getTag();
		}
		holder.onBindViewHolder(position);
		return holder.getConvertView();
	}

	protected abstract BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType);
}
