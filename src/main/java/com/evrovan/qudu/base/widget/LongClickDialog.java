/*
 * Builds its rows once, in the constructor. Each LongClickItem becomes a TextView from
 * item_long_click, added to the container in list order. A row's click handler calls whatever
 * listener is set at tap time, passing the item's id and the item. The dialog does not dismiss
 * itself on a tap.
 */
package com.evrovan.qudu.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evrovan.qudu.R;

import java.util.ArrayList;

/**
 * The menu a long press opens: one row per LongClickItem. A tap reports the item's id and the
 * item itself to the listener.
 */
public class LongClickDialog extends Dialog {

	public interface LongClickListener {
		void onLongClickItem(int id, Object data);
	}

	private LongClickListener mListener;

	public LongClickDialog(Context context, ArrayList<LongClickItem> items) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_long_click);
		setCanceledOnTouchOutside(true);
		ViewGroup container = (ViewGroup) findViewById(R.id.ll_long_click_items);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The items list is read only here, so later changes to it do not alter the rows.
		for (final LongClickItem item : items) {
			// Inflated with the container as parent but not attached, so the row gets layout
			// params that suit the container before addView adds it.
			TextView row = (TextView) inflater.inflate(R.layout.item_long_click, container, false);
			row.setText(item.getText());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onLongClickItem(item.getId(), item);
					}
				}
			});
			container.addView(row);
		}
	}

	public void setLongClickItemListener(LongClickListener listener) {
		mListener = listener;
	}
}
