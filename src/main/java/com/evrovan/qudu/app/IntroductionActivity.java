/*
 * Shows a swipeable introduction with one page per drawable id in introduceIcons, a row of dots
 * under it that follows the selected page, and a button on the last page that opens MainActivity
 * and closes this screen. initViews builds the dots first, then attaches the adapter and the
 * page-change listener. The listener and the adapter share the dot row, the container the adapter
 * last saw and two one-shot flags. Together these decide when the last page's button is shown: it
 * starts hidden on the last page's first inflation and becomes visible once that page is selected
 * or inflated again.
 */
package com.evrovan.qudu.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrovan.qudu.R;
import com.taltevel.common.util.ScreenUtils;

/**
 * 新手引导页面
 */
public class IntroductionActivity extends BaseActivity {

    private ViewPager viewpager;

    /**
     * The dot currently drawn as selected (yd_dot_02); onPageSelected resets it to yd_dot_01
     * before marking the new page's dot.
     */
    private ImageView oldBottomPointView;

    private LinearLayout bannerBottom;

    private ViewPagerAdapter mAdapter;

    private LayoutInflater inflater;

    /**
     * Set once onPageSelected has made the last page's button visible, so later visits to that
     * page skip the lookup.
     */
    private boolean isInitAnimation = false;

    /**
     * Becomes true on the last page's first inflation; from then on, every later inflation of that
     * page shows the button instead of hiding it.
     */
    private boolean isInitInstantiateItemed = false;

    /**
     * Drawable resource ids, one per page. The length sets both the page count and the dot count,
     * so with this empty array no page and no dot is created.
     */
    private Integer[] introduceIcons = new Integer[]{};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(this);
        bannerBottom = (LinearLayout) findViewById(R.id.banner_bottom);

        // Dots are added in page order, so child i of bannerBottom is the dot for page i;
        // onPageSelected relies on this index match. Only the first dot starts selected.
        for (int i = 0; i < introduceIcons.length; i++) {
            bannerBottom.addView(generateStripView(i == 0));
        }
        viewpager = (ViewPager) findViewById(R.id.pagger);
        mAdapter = new ViewPagerAdapter();
        viewpager.setAdapter(mAdapter);
        viewpager.setCurrentItem(0);
        viewpager.setOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Starts MainActivity with no transition animation, then finishes so that back does not return
     * to the introduction.
     */
    private void gotoEntryActivity() {
        startActivity(new Intent(IntroductionActivity.this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private View generateStripView(boolean isFirstPosition) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The first dot gets no left margin and the selected drawable, and is recorded as the
        // current one; every later dot gets a 10dp left margin to space the row.
        if (!isFirstPosition) {
            layoutParams.setMargins(ScreenUtils.dp2px(10.0F), 0, 0, 0);
            imageView.setBackgroundResource(R.drawable.yd_dot_01);
        } else {
            oldBottomPointView = imageView;
            imageView.setBackgroundResource(R.drawable.yd_dot_02);
        }
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {


        @Override
        public void onPageSelected(int position) {

            if (oldBottomPointView != null) {
                oldBottomPointView.setBackgroundResource(R.drawable.yd_dot_01);
            }
            // Any exception from the lookups below, such as a null child or a missing
            // btn_experience, is swallowed; the dot colours already set stay as they are.
            try {
                ImageView newBottomPointView = (ImageView) bannerBottom.getChildAt(position);
                newBottomPointView.setBackgroundResource(R.drawable.yd_dot_02);
                oldBottomPointView = newBottomPointView;
                // Only the last page, only once, and only after the adapter exists: the page view
                // is found by child index in the adapter's container.
                if (position == introduceIcons.length - 1 && !isInitAnimation && mAdapter != null) {
                    mAdapter.getContainer().getChildAt(position)
                            .findViewById(R.id.btn_experience).setVisibility(View.VISIBLE);
                    isInitAnimation = true;
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    class ViewPagerAdapter extends PagerAdapter {
        /**
         * The ViewGroup from the latest instantiateItem call, exposed so onPageSelected can reach
         * a page's view by child index.
         */
        ViewGroup container;

        public ViewPagerAdapter() {
            super();
        }

        public ViewGroup getContainer() {
            return container;
        }

        @Override
        public int getCount() {
            return introduceIcons.length > 0 ? introduceIcons.length : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned; isViewFromObject matches page and
            // view by identity, because the view itself is the page key.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            this.container = container;
            // Inflated without a parent so that it can be inserted at child index position below.
            View view = inflater.inflate(R.layout.adapter_introduce, null, false);
            View imageView = view.findViewById(R.id.image_introduce);

            imageView.setBackgroundResource(introduceIcons[position]);

            Button btnExperience = (Button) view.findViewById(R.id.btn_experience);
            updateExperienceButton(btnExperience, position);

            btnExperience.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoEntryActivity();
                }
            });
            container.addView(view, position);
            return view;
        }

        /**
         * Example with 3 icons: the first inflation of position 2 sets INVISIBLE and the flag; if
         * the pager later destroys and rebuilds that page, it gets VISIBLE. Other positions keep
         * the layout's own visibility.
         */
        private void updateExperienceButton(Button btnExperience, int position) {
            if (position == introduceIcons.length - 1
                    && !isInitInstantiateItemed) {
                isInitInstantiateItemed = true;
                btnExperience.setVisibility(View.INVISIBLE);
            } else if (position == introduceIcons.length - 1
                    && isInitInstantiateItemed) {
                btnExperience.setVisibility(View.VISIBLE);
            }
        }

    }
}
