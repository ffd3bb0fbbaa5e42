// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.activity.BaseActivity): the base of the SDK's
// screens, with their loading box (the animation view, shown from the start) that hideLoading
// hides through the screen's handler.
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import unnamed.BaseActivityHandler;

public class BaseActivity extends Activity {
    private View animationView;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animationView = new ProgressBar(this);
        handler = new BaseActivityHandler(this);
    }

    public void hideLoading() {
        handler.sendEmptyMessage(1);
    }

    public static View getAnimationView(BaseActivity activity) {
        return activity.animationView;
    }

    public static void onHandlerMessage(BaseActivity activity) {
        activity.animationView.clearAnimation();
        activity.animationView.setVisibility(View.GONE);
    }
}
