/*
 * Draws a NewsEntity onto a row holder according to a type code: text only, one thumbnail, a set
 * of three pictures, a full-width big picture, or a group header. Any other code is only logged.
 * Each renderer writes the title, read count, source and tag into views found by id, so the
 * holder's layout must contain the ids that renderer uses. Before ImageLoader is asked for a
 * picture, the image view is reset to a placeholder drawable. The shared helpers bindTag,
 * bindTitleColor and bindSource handle the tag badge or icon, the read or unread title color, and
 * the source text.
 */
package com.evrovan.qudu.read.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.base.adapter.BaseViewHolder;
import com.evrovan.qudu.base.widget.BackgroundFactory;
import com.evrovan.qudu.base.widget.MutilLineTextView;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.NewsTag;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.imagecache.ImageFetcher;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.util.ScreenUtils;

public class NewsItemRenderer {

    /**
     * When showSource is false, the source text is blanked; the adapter always passes true.
     */
    public static void render(BaseViewHolder holder, NewsEntity newsEntity, int type, int position, boolean showSource) {
        switch (type) {
            case 0:
                renderNoPic(holder, newsEntity, showSource);
                break;
            case 1:
                renderOnePic(holder, newsEntity, showSource);
                break;
            case 2:
                renderMorePic(holder, newsEntity, showSource);
                break;
            case 3:
                renderBigPic(holder, newsEntity, showSource);
                break;
            // Cards (4) and votes (5) are not drawn here; they only produce a log line.
            case -1:
                renderGroup(holder, newsEntity, position, showSource);
                break;
            default:
                Logger.log("render not support type = " + type);
                break;
        }
    }

    /**
     * 渲染无图
     */
    public static void renderNoPic(BaseViewHolder holder, NewsEntity newsEntity, boolean showSource) {
        holder.setMultiLineText(R.id.tv_read_list_item_title, newsEntity.getTitle());
        holder.setText(R.id.tv_read_list_item_time, newsEntity.formatTime());
        holder.setText(R.id.tv_read_list_item_readnum, newsEntity.getShowReadNum());
        // A read flag of 1 greys the title (b0b0b0), and any other value keeps it dark (4c4c4c).
        holder.setMultiLineTextColor(R.id.tv_read_list_item_title, holder.getResources().getColor(
                newsEntity.getReadFlag() == 1 ? R.color.text_b0b0b0 : R.color.text_4c4c4c));
        bindTag(holder.get(R.id.tv_read_list_item_tag), holder.get(R.id.iv_read_list_item_tag),
                newsEntity);
        bindSource(holder.get(R.id.tv_read_list_item_source), newsEntity, showSource);

    }

    /**
     * 渲染一张图
     */
    public static void renderOnePic(BaseViewHolder holder, NewsEntity newsEntity, boolean showSource) {

        holder.setMultiLineText(R.id.tv_read_list_item_title, newsEntity.getTitle());
        holder.setText(R.id.tv_read_list_item_readnum, newsEntity.getShowReadNum());
        bindSource(holder.get(R.id.tv_read_list_item_source), newsEntity, showSource);
        // Same color rule as the text-only row, applied through bindTitleColor instead of the
        // holder.
        bindTitleColor(holder.get(R.id.tv_read_list_item_title), newsEntity);
        // This layout has no tag icon, so only the text badge can show.
        bindTagText(holder.get(R.id.tv_read_list_item_tag), newsEntity);
        holder.setVisibility(R.id.iv_read_list_item_tv, newsEntity.isVideo() ? View.VISIBLE : View.GONE);
        // The placeholder is set first, so with a null or empty image list the thumbnail stays as
        // the placeholder.
        holder.setImageResource(R.id.iv_read_list_item_thumble, R.drawable.home_default_pic_6_02);

        if (newsEntity.getImageList() != null && newsEntity.getImageList().size() >= 1) {
            ImageLoader.load(newsEntity.getImageList().get(0)).placeholder(R.drawable.home_default_pic_6_02)
                    .into((ImageView) holder.get(R.id.iv_read_list_item_thumble));
        }
    }

    /**
     * 渲染图集
     */
    public static void renderMorePic(BaseViewHolder holder, NewsEntity newsEntity, boolean showSource) {
        holder.setMultiLineText(R.id.tv_read_list_item_title, newsEntity.getTitle());
        holder.setText(R.id.tv_read_list_item_time, newsEntity.formatTime());
        holder.setText(R.id.tv_read_list_item_readnum, newsEntity.getShowReadNum());
        holder.setMultiLineTextColor(R.id.tv_read_list_item_title, holder.getResources().getColor(
                newsEntity.getReadFlag() == 1 ? R.color.text_b0b0b0 : R.color.text_4c4c4c));
        bindSource(holder.get(R.id.tv_read_list_item_source), newsEntity, showSource);
        bindTag(holder.get(R.id.tv_read_list_item_tag), holder.get(R.id.iv_read_list_item_tag),
                newsEntity);
        // Up to three pictures of the set; a reused row first gets the placeholder back.
        int[] picIds = {R.id.iv_read_list_item_pic1, R.id.iv_read_list_item_pic2, R.id.iv_read_list_item_pic3};
        for (int i = 0; i < picIds.length; i++) {
            holder.setImageResource(picIds[i], R.drawable.home_default_pic_6_02);
            // Two images fill pic1 and pic2, and pic3 keeps the placeholder; images past the third
            // are ignored.
            if (newsEntity.getImageList() != null && newsEntity.getImageList().size() > i) {
                ImageLoader.load(newsEntity.getImageList().get(i)).placeholder(R.drawable.home_default_pic_6_02)
                        .into((ImageView) holder.get(picIds[i]));
            }
        }
    }

    /**
     * 大图模式
     */
    public static void renderBigPic(BaseViewHolder holder, NewsEntity newsEntity, boolean showSource) {

        MutilLineTextView titleTv = holder.get(R.id.tv_read_list_item_title);
        if (titleTv != null && newsEntity != null) {
            titleTv.setText(newsEntity.getTitle().trim());
        }
        bindSource(holder.get(R.id.tv_read_list_item_source), newsEntity, showSource);
        holder.setText(R.id.tv_read_list_item_readnum, newsEntity.getShowReadNum());

        bindTag(holder.get(R.id.tv_read_list_item_tag), holder.get(R.id.iv_read_list_item_tag),
                newsEntity);
        // The title is always white here, whatever the read flag, because it is drawn over the
        // picture.
        holder.setMultiLineTextColor(R.id.tv_read_list_item_title, holder.getResources()
                .getColor(R.color.text_ffffff));
        holder.setVisibility(R.id.iv_read_list_item_tv, newsEntity.isVideo() ? View.VISIBLE : View.GONE);
        holder.setImageResource(R.id.iv_read_list_item_thumble, R.drawable.home_default_pic_6_03);

        // Without images, only the placeholder is set and the view sizes are not touched.
        if (newsEntity.getImageList() != null && newsEntity.getImageList().size() >= 1) {

            ImageView bigIv = holder.get(R.id.iv_read_list_item_thumble);

            // 更改图片宽高
            float originWidth = holder.getResources().getDimension(R.dimen.read_list_news_big_image_width);
            float originHeight = holder.getResources().getDimension(R.dimen.read_list_news_big_image_height);

            // 图片高
            float imgHeight = ScreenUtils.getScreenWidth() * (originHeight / originWidth);
            RelativeLayout.LayoutParams ivLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) imgHeight);
            ivLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            bigIv.setLayoutParams(ivLayoutParams);

            ImageLoader.load(newsEntity.getImageList().get(0)).placeholder(R.drawable.home_default_pic_6_03).into(bigIv);

            // 设置信息布局位置
            LinearLayout viewRoot = holder.get(R.id.root_view_big_view);
            // The info layout gets the same params object, so it has the picture's size and is
            // centered like it.
            viewRoot.setLayoutParams(ivLayoutParams);

            // 设置大图线view位置
            RelativeLayout bigPicParent = holder.get(R.id.big_pic_parrent);
            RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) imgHeight);
            // The picture's parent takes the same height and sits below the divider.
            lineLayoutParams.addRule(RelativeLayout.BELOW, R.id.divider);
            bigPicParent.setLayoutParams(lineLayoutParams);
        }
    }

    /**
     * 渲染Group
     */
    public static void renderGroup(BaseViewHolder holder, NewsEntity newsEntity, int position, boolean showSource) {
        holder.setText(R.id.tv_read_list_item_group_title, newsEntity.getTitle());
        // Stores the adapter position as a string tag, for example "3".
        holder.setTag(R.id.tv_read_list_item_group_title, "" + position);

    }

    /**
     * A tag image URL, together with an icon view, wins: the icon shows and the text badge hides.
     * Otherwise a text badge shows only when both text and color are non-empty. With no tag, both
     * views hide. Every branch sets visibility because rows are reused.
     */
    private static void bindTag(TextView tagView, ImageView tagIv, NewsEntity newsEntity) {
        if (newsEntity != null && newsEntity.getTag() != null) {
            NewsTag newsTag = newsEntity.getTag();
            String tagImgUrl = newsTag.getImg();
            if (tagIv != null && !TextUtils.isEmpty(tagImgUrl)) {
                // The icon gets a fixed background before its image is fetched.
                tagIv.setBackgroundResource(R.drawable.home_locate_ic);
                ImageFetcher.getInstance().loadImage(tagImgUrl, tagIv);
                tagIv.setVisibility(View.VISIBLE);
                if (tagView != null) {
                    tagView.setVisibility(View.GONE);
                }

            } else {
                if (tagView != null) {
                    if (!TextUtils.isEmpty(newsTag.getText()) && !TextUtils.isEmpty(newsTag.getColor())) {
                        tagView.setVisibility(View.VISIBLE);
                        tagView.setText(newsTag.getText());
                        try {
                            // The color is hex without "#"; for example, "ff0000" becomes
                            // "#ff0000". If parsing throws, the badge is hidden.
                            tagView.setBackgroundDrawable(BackgroundFactory.getInstance().create(
                                    Color.parseColor("#" + newsTag.getColor())));
                        } catch (Exception e) {
                            tagView.setVisibility(View.GONE);
                        }
                    } else {
                        tagView.setVisibility(View.GONE);
                    }
                }
                if (tagIv != null) {
                    tagIv.setVisibility(View.GONE);
                }
            }
        } else {
            if (tagView != null) {
                tagView.setVisibility(View.GONE);
            }
            if (tagIv != null) {
                tagIv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text-only variant of bindTag, used by layouts that have no tag icon.
     */
    private static void bindTagText(TextView tagView, NewsEntity newsEntity) {
        bindTag(tagView, null, newsEntity);
    }

    private static void bindTitleColor(MutilLineTextView titleView, NewsEntity newsEntity) {
        if (newsEntity.getReadFlag() == 1) {
            // Same read-flag rule as setMultiLineTextColor, using the application's resources.
            titleView.setTextColor(QuduApplication.getInstance().getResources().getColor(R.color.text_b0b0b0));
        } else {
            titleView.setTextColor(QuduApplication.getInstance().getResources().getColor(R.color.text_4c4c4c));
        }
    }

    private static void bindSource(TextView sourceView, NewsEntity newsEntity, boolean showSource) {
        if (showSource) {
            // A null or empty source becomes "", so a reused row never keeps an old source.
            sourceView.setText(!TextUtils.isEmpty(newsEntity.getSource()) ? newsEntity.getSource() : "");
        } else {
            sourceView.setText("");
        }
    }
}
