/*
 * Footer row for paged lists. The constructor inflates the layout once, and each state method goes
 * through show, which sets the spinner's visibility and the text. Only showLoading shows the
 * spinner; the other states hide it with GONE and change only the text.
 */
package com.evrovan.qudu.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.qudu.R;

/**
 * 列表底部：加载中 / 没有更多 / 加载失败（点击重试）。
 */
public class ListFooterView {
    private final View mView;
    private final ProgressBar mProgress;
    private final TextView mText;

    public ListFooterView(Context context) {
        // The layout is inflated with a null parent, so its root layout params are not applied;
        // the list that receives getView supplies its own.
        mView = LayoutInflater.from(context).inflate(R.layout.list_footer_view, null);
        mProgress = (ProgressBar) mView.findViewById(R.id.list_footer_progress);
        mText = (TextView) mView.findViewById(R.id.list_footer_text);
    }

    public View getView() { return mView; }

    public void showLoading() { show(true, R.string.list_footer_loading); }

    public void showNoMore() { show(false, R.string.list_footer_no_more); }

    public void showError() { show(false, R.string.list_footer_error); }

    public void reset() { show(false, R.string.list_footer_more); }

    private void show(boolean loading, int textRes) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mText.setText(textRes);
    }
}
