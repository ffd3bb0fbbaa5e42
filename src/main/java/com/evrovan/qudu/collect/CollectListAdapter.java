/*
 * Fills the collect list with CollectEntity rows and opens the article detail screen when a row is
 * tapped. Each row's view type is its article type: 0 selects the text-only layout and any other
 * value the one-image layout, and both bind the title and collect date through a shared base
 * holder. deleteData lets the activity drop one entry and refresh the list after a local delete.
 */
package com.evrovan.qudu.collect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.adapter.BaseViewHolder;
import com.evrovan.qudu.base.adapter.EasyListAdapter;
import com.evrovan.qudu.base.widget.MutilLineTextView;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.taltevel.common.imagecache.ImageFetcher;
import com.taltevel.common.util.ScreenUtils;

public class CollectListAdapter extends EasyListAdapter<CollectEntity>
        implements AdapterView.OnItemClickListener {

	public CollectListAdapter(Context context) {
		super(context);
	}

	@Override
	public int getItemViewType(int position) {
		// An entry without an article reports 0 and so gets the text-only layout.
		return getList().get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		// Android requires each view type to lie between 0 and this count minus one, so article
		// types must stay within 0 to 6.
		return 7;
	}

	private void setFrameLayoutScale(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int margin = ScreenUtils.dp2px(4);
		int imageMargin = ScreenUtils.dp2px(14);
		int padding = ScreenUtils.dp2px(14);
		int screenWidth = (int) ScreenUtils.getScreenWidth() - 2 * margin
				- imageMargin - padding;
		int single = screenWidth / 3;
		params.height = single * 11 / 14;
		params.width = single;
		view.setLayoutParams(params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CollectEntity collectEntity = getItem(position);
		// getArticle sets news type 1 on the article before it is passed on.
		ReadDetailActivity.gotoActivity(getContext(),
				collectEntity.getArticle(), ReadEntrance.Collect);
		EventTracker.track("collectpage_article_click");
	}


    @Override
    protected BaseViewHolder onCreateViewHolder(Context context,
            ViewGroup viewGroup, int type) {
        BaseViewHolder viewHolder;
        switch (type) {
            case 0:
                viewHolder = new NoPicViewHolder(context, viewGroup,
                        R.layout.adapter_common_list_no_pic);
                break;
            default:
                viewHolder = new OnePicViewHolder(context, viewGroup, R.layout.adapter_common_list_one_pic);
                break;
        }

        return viewHolder;
    }


	public void deleteData(CollectEntity collectEntity) {
		// CollectEntity does not override equals, so only the same instance held by the list is
		// removed.
		if (getList() != null && getList().contains(collectEntity)) {
			getList().remove(collectEntity);
		}
		// Notifies even when nothing was removed.
		notifyDataSetChanged();
	}

	private abstract class BaseCollectViewHolder extends BaseViewHolder {
		CollectEntity entity;

		public BaseCollectViewHolder(Context context, ViewGroup parent,
				int resId) {
			super(context, parent, resId);
		}

		@Override
		public void onBindViewHolder(int position) {
			// The entity must be set before bindTitle and bindDate read it, which is why
			// subclasses call this method first.
			entity = getItem(position);
			bindTitle();
			bindDate();
		}

		public void bindTitle() {
			MutilLineTextView titleTv = get(R.id.tv_common_title);
			titleTv.setText(entity.getTitle());
		}

		public void bindDate() {
			setText(R.id.tv_common_date, entity.getDisplayDate());
		}
	}

	private class OnePicViewHolder extends BaseCollectViewHolder {

		public OnePicViewHolder(Context context, ViewGroup parent, int resId) {
			super(context, parent, resId);
		}

		@Override
		public void onBindViewHolder(int position) {
			super.onBindViewHolder(position);
			NewsEntity news = entity.getArticle();
			setVisibility(R.id.iv_common_item_tv, entity.hasVideo() ? View.VISIBLE
					: View.GONE);
			// 1图
			try {
				// The placeholder is set first so a recycled view does not keep the previous row's
				// image while the new one loads.
				setImageResource(R.id.iv_common_item_thumble, R.drawable.home_default_pic_6_02);
				// Only the first image of the list is shown; any exception here, such as a missing
				// article, leaves the placeholder in place.
				if (news.getImageList() != null && news.getImageList().size() >= 1) {
					ImageFetcher.getInstance().display(news.getImageList().get(0),
							get(R.id.iv_common_item_thumble));
				}
			} catch (Exception e) {
			}

		}
	}

	private class NoPicViewHolder extends BaseCollectViewHolder {

		public NoPicViewHolder(Context context, ViewGroup parent, int resId) {
			super(context, parent, resId);
		}

		@Override
		public void onBindViewHolder(int position) {
			super.onBindViewHolder(position);
		}

	}
}
