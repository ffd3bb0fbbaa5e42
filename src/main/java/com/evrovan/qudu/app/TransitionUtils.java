/*
 * Applies a slide-out-to-right exit animation when given an Activity; other contexts are ignored.
 */
package com.evrovan.qudu.app;

import android.app.Activity;
import android.content.Context;

import com.evrovan.qudu.R;

public class TransitionUtils {

	public static void overrideSlideOut(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_right);
		}
	}
}
