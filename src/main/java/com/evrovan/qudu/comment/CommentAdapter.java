/*
 * Binds a list of the user's comments to rows of item_comment_list, reusing rows through a
 * ViewHolder kept in each row's tag. The list passed in is held by reference, not copied, so
 * changes the caller makes show once the list view is told of them.
 */
package com.evrovan.qudu.comment;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;

import java.util.ArrayList;

/**
 * The rows of CommentListActivity: each item is one of the user's comments
 * (UserCommentResp.Comment), shown with its text, its time and its praise count.
 */
public class CommentAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Every element must be a UserCommentResp.Comment; getItemId and getView cast each one and
	 * would throw on anything else.
	 */
	private ArrayList<Object> mItems;

	public CommentAdapter(Context ctx, ArrayList<Object> items) {
		mContext = ctx;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the comment's own id, not its position.
		return ((UserCommentResp.Comment) mItems.get(position)).comment_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when none is offered for reuse; a reused row already carries its
		// holder in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment_list, parent, false);
			holder = new ViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.tv_comment_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_comment_time);
			holder.ding = (TextView) convertView.findViewById(R.id.tv_comment_ding);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserCommentResp.Comment comment = (UserCommentResp.Comment) mItems.get(position);
		holder.content.setText(comment.content);
		// The time is shown to the minute, on a 24-hour clock.
		holder.time.setText(DateFormat.format("yyyy-MM-dd HH:mm", comment.create_time));
		// The praise count is filled into the comment_list_ding format string.
		holder.ding.setText(mContext.getString(R.string.comment_list_ding, comment.ding));
		return convertView;
	}

	private static class ViewHolder {
		TextView content;
		TextView time;
		TextView ding;
	}
}
