/*
 * Holder that nests child holders inside a container view of its own layout. addChild registers a
 * child so it is bound with the parent, while addView only displays a view.
 */
package com.evrovan.qudu.base.adapter;

import android.content.Context;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public abstract class MultiItemViewHolder extends BaseViewHolder {

	private List<BaseViewHolder> children;
	
	private ViewGroup container;
	
	public MultiItemViewHolder(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
		children = new LinkedList<BaseViewHolder>();
		// getContainerId is called from this constructor, before any subclass constructor body
		// runs, so it must not depend on subclass fields.
		container = (ViewGroup) getConvertView().findViewById(getContainerId());
	}
	
	@IdRes
	public abstract int getContainerId();
	
	public abstract void bindChildren(int position);
	
	public void addChild(BaseViewHolder child) {
		children.add(child);
		container.addView(child.getConvertView());
	}
	
	public void clearChildren() {
		children.clear();
		container.removeAllViews();
	}
	
	public void addView(View v) {
		container.addView(v);
	}
	
	@Override
	public final void onBindViewHolder(int position) {
		bindChildren(position);
		for (int i = 0; i < children.size(); i++) {
			// Each child is bound with its index in the list, not with the parent's position.
			children.get(i).onBindViewHolder(i);
		}
	}

}
