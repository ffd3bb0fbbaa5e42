/*
 * Shows a topic's more text as a plain TextView label.
 */
package com.evrovan.qudu.read.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evrovan.qudu.read.model.SubjectInfo;

/**
 * The "more" button at the foot of a topic card; it shows the topic's more_text.
 */
public class MoreItemView extends TextView {

	public MoreItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * subjectInfo must not be null; its text is shown as given.
	 */
	public void setMoreEntity(SubjectInfo subjectInfo) {
		setText(subjectInfo.getMoreText());
	}
}
