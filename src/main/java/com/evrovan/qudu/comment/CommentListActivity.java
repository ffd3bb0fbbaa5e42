/*
 * Shows the user's comments as a paged list fetched through CommentManager. A pull-down reloads
 * from page 0, and reaching the last item appends the next page. loadData is the single request
 * path: refreshData and loadMoreData first set the page index and a pulling flag, and both
 * callbacks clear the flags and end the refresh indicator. The flags stop a pull or next-page load
 * from starting while another such load is pending. A page-0 response replaces the list contents,
 * and any later page is appended to the list the adapter was built with.
 */
package com.evrovan.qudu.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshBase;
import com.evrovan.qudu.base.widget.ptr.PullToRefreshListView;
import com.evrovan.qudu.read.CommentManager;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SListView;
import com.evrovan.widget.STextView;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;
import com.taltevel.common.util.ToastUtil;

import java.util.ArrayList;

public class CommentListActivity extends SwipeBackActivity {
	
	private TitleBar<SImageButton, STextView,  SImageButton> mTitleBar;
	private PullToRefreshListView mRefreshView;
	private SListView mDataListView;
	
	private CommentManager mCyController = null;
	private CommentAdapter mCommentAdapter;
	/**
	 * Passed to the adapter in init and changed only in place by the success callback, followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Object> mCommentList = new ArrayList<Object>();
	/**
	 * Page requested by loadData. It starts at 0, a pull-down resets it to 0, and reaching the
	 * last item adds one, which a failed load takes back.
	 */
	private int mPageIndex;
	/**
	 * Each flag is set just before its request and cleared in both callbacks, so at most one pull
	 * or next-page load runs at a time.
	 */
	private boolean mIsPullingDown = false;
	private boolean mIsPullingUp = false;
	
	/**
	 * Sent with mPageIndex to loadUserComments as the number of comments per page.
	 */
	public static final int PAGE_SIZE = 15;
	public static final String INTENT_KEY_PAGE_SIZE = "page_size";
	public static final String INTENT_KEY_PAGE_NO = "page_no";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		init();
		
		// The first load runs with mPageIndex 0 and neither flag set, so its response clears the
		// list before filling it.
		loadData();
	}

	public static void gotoActivity(Context ctx) {
		if (ctx != null) {
			Intent intent = new Intent(ctx, CommentListActivity.class);
			ctx.startActivity(intent);
		}
	}

	private void init() {
		mTitleBar = (TitleBar<SImageButton, STextView, SImageButton>) findViewById(R.id.titlebar);
		TitleBarHelper helper = new TitleBarHelper(this, mTitleBar);

		helper.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}).setTitle(getResources().getString(R.string.my_comments));
		
		// init list
		mRefreshView = (PullToRefreshListView) findViewById(R.id.comments_list_listview);
		mDataListView = mRefreshView.getRefreshableView();
		
		mRefreshView.onRefreshComplete();
		mCommentAdapter = new CommentAdapter(this, mCommentList);
		mDataListView.setAdapter(mCommentAdapter);
		
		mRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<SListView> refreshView) {
				// A pull that arrives while a load is pending only closes its own refresh
				// indicator and sends no request.
				if (mIsPullingDown || mIsPullingUp) {
					mRefreshView.onRefreshComplete();
					return;
				}
				refreshData();
			}
		});
		
		mRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page only when no load is flagged.
				if (!mIsPullingUp && !mIsPullingDown) {
					loadMoreData();
				}
			}
		});
		
		mCyController = new CommentManager(this);
	}
	
	private void refreshData() {
		mPageIndex = 0;
		mIsPullingDown = true;
		loadData();
	}
	
	private void loadMoreData() {
		// Example: with pages 0 and 1 shown, the index is 1 and becomes 2 before the request.
		mPageIndex++;
		mIsPullingUp = true;
		loadData();
	}
	
	private void loadData() {
		mCyController.loadUserComments(mPageIndex, PAGE_SIZE, new CyanRequestListener() {

			@Override
			public void onRequestSucceeded(Object result) {
				handleUserComments((UserCommentResp)result);
			}

			@Override
			public void onRequestFailed(CyanException exception) {
				// A failed next page is asked for again on the next reach of the end.
				if (mIsPullingUp) {
					mPageIndex--;
				}
				mIsPullingDown = mIsPullingUp = false;
				mRefreshView.onRefreshComplete();
				ToastUtil.showTextRes(CommentListActivity.this, R.string.network_refresh_fail);
			}

			public void handleUserComments(UserCommentResp resp) {
				// Example: after a pull-down the index is 0, so up to 15 fresh comments replace
				// the old ones; a response for page 2 is appended instead.
				if (mPageIndex == 0) {
					mCommentList.clear();
				}
				mCommentList.addAll(resp.comments);
				mCommentAdapter.notifyDataSetChanged();
				mIsPullingDown = mIsPullingUp = false;
				mRefreshView.onRefreshComplete();
			}
		});
	}
}
