/*
 * Draws one row of the side menu. Each constructor inflates layout_main_nav_item into this view,
 * and the two that receive attributes then fill the row's title and icon from the
 * MainNavItemLayout styleable set in XML.
 */
package com.evrovan.qudu.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.qudu.R;
import com.evrovan.widget.SRelativeLayout;

/**
 * 首页侧滑菜单图标类
 */
public class MainNavItemLayout extends SRelativeLayout {

    public MainNavItemLayout(Context context) {
        super(context);
        View.inflate(context, R.layout.layout_main_nav_item, this);
    }

    public MainNavItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.layout_main_nav_item, this);
        initFromAttr(attrs);
    }

    public MainNavItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.layout_main_nav_item, this);
        initFromAttr(attrs);
    }

    /**
     * Index 0 is read as the icon drawable and index 1 as the title string, both positions within
     * R.styleable.MainNavItemLayout. An attribute that is missing gives null, which clears the
     * text or image. recycle comes only after both values are read.
     */
    private void initFromAttr(AttributeSet attrs) {
        TextView tvListTitle = (TextView) findViewById(R.id.tv_main_nav_list_title);
        ImageView ivListIcon = (ImageView) findViewById(R.id.iv_main_nav_list_icon);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MainNavItemLayout);
        String txt = ta.getString(1);
        Drawable icon = ta.getDrawable(0);
        ta.recycle();
        tvListTitle.setText(txt);
        ivListIcon.setImageDrawable(icon);
    }
}
