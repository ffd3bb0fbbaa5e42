/*
 * Shows the collected-article list, with the row count in the title. After laying out its views
 * with the loading indicator visible, it loads: without a network it reads CollectDb directly, and
 * with a network it fetches from the server only while an AppPrefs flag is false, saves the result
 * and then reads the database, so the list is always filled from local rows. While started it
 * listens on EventBus for CollectChangedEvent and reloads. A long press opens a dialog whose
 * delete item removes the row locally, refreshes list and title, then sends the cancel request to
 * the server.
 */
package com.evrovan.qudu.collect;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.net.Callback;
import com.evrovan.qudu.base.net.FailedInfo;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.base.swipeback.SwipeBackActivity;
import com.evrovan.qudu.base.widget.LoadingView;
import com.evrovan.qudu.base.widget.LongClickDialog;
import com.evrovan.qudu.base.widget.LongClickItem;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.widget.SButton;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SListView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.NetworkUtil2;
import com.taltevel.common.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CollectListActivity extends SwipeBackActivity {

	private SListView mNewsFavList = null;

	private View mEmptyView = null;

	private SButton mBtGo2NewsList = null;

	private LoadingView mLoadingView = null;

	private CollectListAdapter mFavListAdapter = null;

	private TitleBar<SImageButton, STextView, SImageButton> mTitleBar;

	private LongClickDialog mLongClickdialog;

	private final static int ID_OPEN = 0;
	private final static int ID_DELETE = 1;
	/**
	 * Stores the id of the long-pressed row; the dialog listener uses it as the index into the
	 * adapter's list.
	 */
	private long currListId;

	public static void gotoActivity(Context context) {
		// A null context does nothing.
		if (context == null)
			return;
		Intent intent = new Intent(context, CollectListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_list);
		init();
		loadData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here and unregistration in onStop limit event delivery to the started
		// period.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventTracker.track("collectpage_pageview");
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void loadData() {
		if (!NetworkUtil2.isNetworkAvailable(getApplicationContext())) {
			loadDataFromDB();
		} else {
			// The success callback sets this flag to true, so after one successful fetch later
			// opens read only the database, even with a network.
			boolean loadFromNet = AppPrefs.getInstance()
					.isLoadCollectDataFromNetserver();
			if (!loadFromNet) {
				loadDataFromServer();
			} else {
				loadDataFromDB();
			}
		}
	}

	private void init() {
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		new TitleBarHelper(this, mTitleBar).setBackClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exit();
					}
				}).setTitle(buildTitle());
		mNewsFavList = (SListView) findViewById(R.id.weixin_news_favorite_list);
		mEmptyView = findViewById(R.id.fav_list_empty_view);
		mBtGo2NewsList = (SButton) findViewById(R.id.bt_go_wechat_list);
		mBtGo2NewsList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exit();
			}
		});
		mFavListAdapter = new CollectListAdapter(this);
		mNewsFavList.setAdapter(mFavListAdapter);
		mNewsFavList.setOnItemClickListener(mFavListAdapter);
		mNewsFavList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Only ids above -1 open the dialog and consume the long press; the dialog
						// itself is already built by initItemLongClickDialog, which init calls.
						if (id > -1) {
							currListId = id;
							mLongClickdialog.show();
							return true;
						}
						return false;
					}
				});
		initItemLongClickDialog();
		mLoadingView = (LoadingView) findViewById(R.id.loading_view);
		// The loading view stays visible until updateData hides it.
		mEmptyView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void refreshTitle() {
		mTitleBar.getViewMiddle().setText(buildTitle());
	}

	/**
	 * Appends the stored count in brackets, e.g. "(3)" for three rows; countCollects runs on the
	 * calling thread.
	 */
	private String buildTitle() {
		return getString(R.string.collect_list_title) + "("
				+ CollectDb.countCollects() + ")";
	}

	private void exit() {
		finish();
	}

	/**
	 * 从网络加载数据，
	 */
	private void loadDataFromServer() {
		Logger.log("CollectListActivity -> loadDataFromServer.");
		ApiFactory.getService().getFavorites(this, new Callback<List<CollectEntity>>() {
			@Override
			public void onSuccess(List<CollectEntity> resultEntities) {
				// The flag is set before saving, so a save that fails inside saveCollects is not
				// retried on later opens.
				AppPrefs.getInstance().setLoadCollectDataFromNetserver(true);
				CollectDb.saveCollects(resultEntities);
				loadDataFromDB();
			}

			@Override
			public void onFailure(FailedInfo info) {
				// A failed request still shows what is already stored locally.
				loadDataFromDB();
			}
		});
	}

	/**
	 * 从数据加载数据
	 */
	private void loadDataFromDB() {
		Logger.log("CollectListActivity -> loadDataFromDB.");
		// The query runs in doInBackground, and updateData runs in onPostExecute on the UI thread,
		// where views may be touched.
		new AsyncTask<Void, Void, List<CollectEntity>>() {
			protected void onPostExecute(List<CollectEntity> newsEntities) {
				onLoaded(newsEntities);
			}

			@Override
			protected List<CollectEntity> doInBackground(Void... params) {
				return CollectDb.queryCollects();
			}

			protected void onLoaded(List<CollectEntity> newsEntities) {
				updateData(newsEntities);
			}
		}.execute();
	}

	private void updateData(List<CollectEntity> collectEntities) {
		mLoadingView.setVisibility(View.GONE);
		// A null list, which queryCollects returns when its query fails, is shown the same way as
		// an empty one.
		if (collectEntities != null && collectEntities.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
			mFavListAdapter.setList(collectEntities);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
			mFavListAdapter.setList(null);
		}
		refreshTitle();
	}

	private void deleteData(CollectEntity collectEntity) {
		// The database result is not checked; the adapter drops the entity either way.
		CollectDb.deleteCollect(collectEntity.getLink());
		mFavListAdapter.deleteData(collectEntity);
		if (mFavListAdapter.getCount() == 0) {
			mEmptyView.setVisibility(View.VISIBLE);
		}
		refreshTitle();
	}

	private void initItemLongClickDialog() {
		ArrayList<LongClickItem> list = new ArrayList<LongClickItem>();
		// The dialog offers only the delete item.
		list.add(new LongClickItem(ID_DELETE, getString(R.string.delete_collect_news)));

		mLongClickdialog = new LongClickDialog(this, list);
		mLongClickdialog
				.setLongClickItemListener(new LongClickDialog.LongClickListener() {
					@Override
					public void onLongClickItem(int id, Object data) {
						// The bounds check guards against a stale index, for instance after a
						// reload shortened the list.
						if (null != mFavListAdapter
								&& 0 != mFavListAdapter.getCount()
								&& (int) currListId < mFavListAdapter.getCount()) {
							CollectEntity collectEntity = mFavListAdapter
									.getItem((int) currListId);

							switch (id) {
							case ID_DELETE: {
								EventTracker.track("collectpage_cancle");
								deleteData(collectEntity);

								// 处理取消收藏的数据，本地删除成功立即提示用户
								ToastUtil.showToast(CollectListActivity.this,
										R.string.delete_succeed);
								// 然后后台提交删除请求
								ApiFactory.getService().cancelCollect(
										CollectListActivity.this,
										collectEntity.getArticle(),
										ReadEntrance.Collect, null);
							}
								break;
							default:
								break;
							}
							// The dialog is dismissed only when the guard above passed.
							mLongClickdialog.dismiss();
						}

					}
				});
	}

    /**
     * EventBus calls this by its onEvent name for each posted CollectChangedEvent while
     * registered, reloading from the database.
     */
    public void onEvent(CollectChangedEvent event) {
        loadDataFromDB();
    }

	public static class CollectChangedEvent {

	}
}
