/*
 * Feeds a pinned-section list of channel articles, picking a holder and layout from each item's
 * type code. Codes 0 to 3 are plain news rows, 4 is a subject card that builds one child row per
 * article, 5 is a two-option vote, and -1 or any other code is a group header. News and card rows
 * hand drawing to NewsItemRenderer, while vote rows draw themselves and record answers through
 * ArticleDao and ApiFactory. Holders read entities with getItem at bind time, so each type code
 * must come with the matching subclass: NewsEntity, SubjectArticleEntity or Vote. Taps reach the
 * NewsListener and do nothing while it is null.
 */
package com.evrovan.qudu.read.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.base.adapter.BaseViewHolder;
import com.evrovan.qudu.base.adapter.EasyListAdapter;
import com.evrovan.qudu.base.adapter.MultiItemViewHolder;
import com.evrovan.qudu.base.database.ArticleDao;
import com.evrovan.qudu.base.net.api.ApiFactory;
import com.evrovan.qudu.base.widget.NumberProgressBar;
import com.evrovan.qudu.base.widget.ptr.PinnedSectionListView;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.NewsTag;
import com.evrovan.qudu.read.model.SubjectArticleEntity;
import com.evrovan.qudu.read.model.Vote;
import com.evrovan.qudu.read.widget.MoreItemView;
import com.evrovan.qudu.utils.ListMergeUtils;
import com.taltevel.common.util.ScreenUtils;
import com.taltevel.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读频道新闻列表Adapter
 */
public class NewsAdapter extends EasyListAdapter<BaseArticleEntity>
        implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Read only for its name, which is sent with vote click events, so it must be non-null before
     * a vote is tapped.
     */
    private ChannelEntity mChannelEntity;
    /**
     * May be null; every click handler checks it before calling.
     */
    private NewsListener mListener;

    public void setNewsAdapterListener(NewsListener listener) {
        mListener = listener;
    }

    public NewsListener getNewsAdapterListener() {
        return mListener;
    }

    public NewsAdapter(Context context, List<BaseArticleEntity> data, ChannelEntity channelEntity) {
        super(context, data);
        mChannelEntity = channelEntity;
    }

    /**
     * Keeps its own ArrayList copy, so later adds or removes on the caller's list do not change
     * the adapter's rows; the entities themselves are shared, and null passes straight to the base
     * class.
     */
    @Override
    public void setList(List<BaseArticleEntity> list) {
        if (list == null) {
            super.setList(list);
        } else {
            final List<BaseArticleEntity> newList = new ArrayList<>(list.size());
            newList.addAll(list);
            super.setList(newList);
        }
    }

    /**
     * The type code alone picks the holder, so any unknown code lands on the group layout in the
     * default branch.
     */
    @Override
    protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        // 0 无图, 1 单图, 2 多图, 3 大图, 4 专题卡片, 5 投票, 其他 分组
        switch (viewType) {
            case 0:
                return new NewsViewHolder(parent, viewType, R.layout.adapter_read_list_no_pic);
            case 1:
                return new NewsViewHolder(parent, viewType, R.layout.adapter_read_list_one_pic);
            case 2:
                return new NewsViewHolder(parent, viewType, R.layout.adapter_read_list_more_pic);
            case 3:
                return new NewsViewHolder(parent, viewType, R.layout.adapter_read_list_one_big_pic);
            case 4:
                return new CardViewHolder(parent);
            case 5:
                return new VoteViewHolder(parent, viewType, R.layout.adapter_vote_list);
            default:
                return new NewsViewHolder(parent, viewType, R.layout.adapter_read_list_group);
        }
    }

    /**
     * Seven codes exist, -1 through 5, the same range that ItemTypeUtils.isValidType accepts.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * The entity's own code is the view type, so recycled views are reused only between rows of
     * the same code.
     */
    @Override
    public int getItemViewType(int position) {
        return getList().get(position).getType();
    }

    /**
     * Only group rows (code -1) stay pinned at the top while scrolling.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == -1;
    }

    /**
     * Sets visibility in both directions because holders are reused: a row that moves to position
     * 0 must lose its divider, and any other row must get it back. The layout must contain
     * R.id.divider.
     */
    private void checkIfShowDivider(BaseViewHolder holder, int position) {
        if (position == 0) {
            holder.get(R.id.divider).setVisibility(View.GONE);
        } else {
            holder.get(R.id.divider).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the view type it was created with to the renderer, which equals the entity's type
     * because getItemViewType returns that type.
     */
    public class NewsViewHolder extends BaseViewHolder {

        private int viewType;

        public NewsViewHolder(ViewGroup parent, int viewType, @LayoutRes int layoutId) {
            super(NewsAdapter.this.getContext(), parent, layoutId);
            this.viewType = viewType;
        }

        @Override
        public void onBindViewHolder(final int position) {
            checkIfShowDivider(this, position);
            // The cast holds because codes 0 to 3 and -1 are filled with NewsEntity items.
            final NewsEntity newsEntity = (NewsEntity) NewsAdapter.this.getItem(position);

            NewsItemRenderer.render(this, newsEntity, viewType, position, true);

            // The listener is rebuilt on every bind so that it captures this bind's position and
            // entity rather than those of a row the view showed earlier.
            getConvertView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The click is tracked only when a listener is set.
                    if (null != mListener) {
                        staticsNewsClick(newsEntity);
                        mListener.onNewsClick(position, newsEntity);
                    }
                }
            });
        }

    }

    /**
     * Sends the label event for any tagged item, then a picture event by type. For example, a
     * tagged big-picture item (type 3) sends two events, while an untagged type 0 or 2 item sends
     * none.
     */
    private void staticsNewsClick(NewsEntity newsEntity) {
        if (NewsTag.hasTag(newsEntity)) {
            EventTracker.onEvent("list_label_click", "channel_name", newsEntity.getChannelName());
        }
        if (newsEntity.getType() == 3) {
            EventTracker.onEvent("list_bigpic_click", "channel_name", newsEntity.getChannelName());
        } else if (newsEntity.getType() == 1) {
            EventTracker.onEvent("list_smallpic_click", "channel_name", newsEntity.getChannelName());
        }
    }

    /**
     * A single article row inside a card. The position given to onBindViewHolder is the index
     * within the card's article list, and cardPosition is the card's position in the adapter.
     */
    public class CardItemViewHolder extends BaseViewHolder {

        public final SubjectArticleEntity entity;
        public final int cardPosition;

        public CardItemViewHolder(ViewGroup parent, @LayoutRes int layoutId, int cardPosition, SubjectArticleEntity entity) {
            super(NewsAdapter.this.getContext(), parent, layoutId);
            this.entity = entity;
            this.cardPosition = cardPosition;
        }

        @Override
        public void onBindViewHolder(final int position) {
            final NewsEntity newsEntity = entity.getArticles().get(position);
            int type = newsEntity.getType();
            // Unlike NewsViewHolder, this uses each article's own type, since the rows inside one
            // card can differ.
            NewsItemRenderer.render(this, newsEntity, type, position, true);
            getConvertView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (null != mListener) {
                        mListener.onCardItemClick(cardPosition, position, entity, newsEntity);
                    }
                }
            });
        }

    }

    /**
     * A subject card: a title bar, one child row per article placed in the container given by
     * getContainerId, and an optional "more" button.
     */
    public class CardViewHolder extends MultiItemViewHolder {

        /**
         * The list view passed in at creation, used as the parent when inflating child rows.
         */
        private ViewGroup parentGroup;

        public CardViewHolder(ViewGroup parent) {
            super(NewsAdapter.this.getContext(), parent, R.layout.adapter_read_list_card);
            parentGroup = parent;
        }

        @Override
        public void bindChildren(final int position) {
            SubjectArticleEntity entity = (SubjectArticleEntity) NewsAdapter.this.getItem(position);
            List<NewsEntity> articles = entity.getArticles();
            // The title and the "more" button both lead to onCardClick, while each child row leads
            // to onCardItemClick.
            bindTitle(position, entity);
            bindItems(position, entity, articles);
            bindMoreView(position, entity);
        }

        private void bindItems(int position, SubjectArticleEntity entity, List<NewsEntity> articles) {
            // Clears the child rows before adding new ones, so the rows and dividers are rebuilt
            // for the current card on every bind.
            clearChildren();

            for (int i = 0; i < articles.size(); i++) {
                CardItemViewHolder holder = new CardItemViewHolder(parentGroup, layoutForType(articles.get(i).getType()), position, entity);
                addChild(holder);

                // Dividers go only between rows, so three articles get two dividers, each inset
                // 14dp on both sides. The cast assumes createDividerView returns LinearLayout
                // params.
                if (i != articles.size() - 1) {
                    View lineView = ListMergeUtils.createDividerView(getContext());
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lineView.getLayoutParams();
                    params.setMargins(ScreenUtils.dp2px(14f), 0, ScreenUtils.dp2px(14f), 0);
                    addView(lineView);
                }
            }
        }

        private void bindTitle(final int position, final SubjectArticleEntity entity) {
            TextView title = get(R.id.tv_read_card_title);
            // Caps the title at 80% of screen width; for example, a 1080px screen gives 864px.
            title.setMaxWidth((int) (ScreenUtils.getScreenWidth() * 0.8));
            title.setText(entity.getTitle());

            // Sets the tag's visibility on both paths so a reused card does not keep the previous
            // card's tag.
            if (!TextUtils.isEmpty(entity.getSubjectTag())) {
                setVisibility(R.id.tv_read_card_channel_title, View.VISIBLE);
                setText(R.id.tv_read_card_channel_title, entity.getSubjectTag());
            } else {
                setVisibility(R.id.tv_read_card_channel_title, View.GONE);
            }
            setOnClickListener(R.id.ll_read_card_title, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onCardClick(position, entity);
                    }
                }
            });
        }

        /**
         * 专题底部的跳转按钮
         */
        private void bindMoreView(final int position, final SubjectArticleEntity entity) {

            // The button appears only when the subject info has non-empty more text, and
            // getSubjectInfo() must be non-null.
            if (!TextUtils.isEmpty(entity.getSubjectInfo().getMoreText())) {
                setVisibility(R.id.moreview_read, View.VISIBLE);
                MoreItemView moreItemView = get(R.id.moreview_read);
                moreItemView.setMoreEntity(entity.getSubjectInfo());
                moreItemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            mListener.onCardClick(position, entity);
                        }
                    }
                });
            } else {
                setVisibility(R.id.moreview_read, View.GONE);
            }

        }

        @Override
        public int getContainerId() {
            return R.id.ll_read_card_container;
        }

        /**
         * Maps codes 0 to 3 the same way as the adapter and maps 4 to the card layout. Every other
         * code, 5 included, gets the group layout.
         */
        private @LayoutRes
        int layoutForType(int type) {
            int id;
            switch (type) {
                case 0:
                    id = R.layout.adapter_read_list_no_pic;
                    break;
                case 1:
                    id = R.layout.adapter_read_list_one_pic;
                    break;
                case 2:
                    id = R.layout.adapter_read_list_more_pic;
                    break;
                case 3:
                    id = R.layout.adapter_read_list_one_big_pic;
                    break;
                case 4:
                    id = R.layout.adapter_read_list_card;
                    break;
                default:
                    id = R.layout.adapter_read_list_group;
            }
            return id;
        }
    }

    /**
     * A two-option vote row that shows either the option buttons or the result bars, never both.
     */
    public class VoteViewHolder extends BaseViewHolder {

        private int viewType;

        /**
         * These views are looked up again on each bind; setResultVisible uses them, so it only
         * works after onBindViewHolder has set them.
         */
        RelativeLayout noVotedLayout;
        RelativeLayout resultLayout;
        TextView resultTitle1;
        TextView resultTitle2;

        public VoteViewHolder(ViewGroup parent, int viewType, @LayoutRes int layoutId) {
            super(NewsAdapter.this.getContext(), parent, layoutId);
            this.viewType = viewType;
        }

        @Override
        public void onBindViewHolder(final int position) {
            checkIfShowDivider(this, position);

            final Vote vote = (Vote) NewsAdapter.this.getItem(position);

            setText(R.id.vote_title, vote.getTitle());

            noVotedLayout = get(R.id.no_voted_layout);
            resultLayout = get(R.id.result_layout);

            bindOptions(vote);

            // Runs after bindOptions, so both the buttons and the results are filled whichever
            // layout ends up visible.
            updateVoteState(vote);
        }

        private void updateVoteState(Vote vote) {
            // When isAvailable() is true, the results are shown at once without animation;
            // otherwise the option buttons are shown.
            if (vote.isAvailable()) {
                bindResult(vote, false);
                setResultVisible(true);
            } else {
                setResultVisible(false);
            }
        }

        /**
         * Assumes at least two options and reads only indexes 0 and 1.
         */
        private void bindOptions(final Vote vote) {
            Button option1 = get(R.id.vote_option1);
            option1.setText(vote.getOptions().get(0).getText());
            option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVoteOptionClicked(vote, 0);
                }
            });

            Button option2 = get(R.id.vote_option2);
            option2.setText(vote.getOptions().get(1).getText());
            option2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVoteOptionClicked(vote, 1);
                }
            });
        }

        /**
         * The vote is stored as answered and the results are shown before reportItemClick is called, so
         * the percentages shown are the ones the Vote already holds.
         */
        private void onVoteOptionClicked(Vote vote, int option) {
            // The event carries the adapter's channel name, not anything taken from the vote.
            EventTracker.onEvent("list_vote_click", "channel_name", mChannelEntity.getName());
            ArticleDao.setVoteState(vote.getVoteId(), true);
            setResultVisible(true);
            bindResult(vote, true);
            ApiFactory.getService().reportItemClick(vote, option);
        }

        /**
         * Fills both result titles and bars; the bars animate only when called from a fresh tap.
         */
        private void bindResult(Vote vote, boolean showAnima) {
            Vote.VoteOption option1 = vote.getOptions().get(0);
            Vote.VoteOption option2 = vote.getOptions().get(1);

            resultTitle1 = get(R.id.title_result1);
            resultTitle2 = get(R.id.title_result2);

            resultTitle1.setText(option1.getText());
            resultTitle2.setText(option2.getText());

            if (showAnima) {
                showProgress(option1, option2);
            } else {
                applyProgress(option1, option2, false);
            }
        }

        private void showProgress(Vote.VoteOption option1, Vote.VoteOption option2) {
            applyProgress(option1, option2, true);
        }

        /**
         * Values are cast from long to int; both bars take their values in the same way.
         */
        private void applyProgress(Vote.VoteOption option1, Vote.VoteOption option2, boolean anim) {
            NumberProgressBar progress1 = get(R.id.progressBar_result_1);
            progress1.setProgress((int) parsePercent(option1.getPercent()), anim);
            NumberProgressBar progress2 = get(R.id.progressBar_result_2);
            progress2.setProgress((int) parsePercent(option2.getPercent()), anim);
        }

        /**
         * Turns "45%" into 45 and "45" into 45. "12.5%" fails Long.parseLong and is caught, giving
         * 0, while "" and other non-numeric text without "%" also give 0.
         */
        private long parsePercent(String percent) {
            long num = 0;
            if (percent.contains("%")) {
                String rawNum = percent.substring(0, percent.indexOf("%"));
                try {
                    num = Long.parseLong(rawNum);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (!"".equals(percent) && StringUtils.isNumeric(percent)) {
                num = Integer.parseInt(percent);
            }
            return num;
        }

        /**
         * Exactly one of the two layouts is visible at any time.
         */
        public void setResultVisible(boolean visible) {
            if (visible) {
                noVotedLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
            } else {
                noVotedLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Position arguments are adapter positions, except itemPosition, which is the index within the
     * card's article list.
     */
    public interface NewsListener {
        void onNewsClick(int position, NewsEntity newsEntity);

        void onCardItemClick(int cardPosition, int itemPosition, SubjectArticleEntity subjectEntity,
                NewsEntity newsEntity);

        void onCardClick(int position, SubjectArticleEntity entity);
    }

}
