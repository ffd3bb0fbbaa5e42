/*
 * Holds an id and a text; the dialog passes the whole item back as the data argument, so a
 * listener can cast that argument to LongClickItem.
 */
package com.evrovan.qudu.base.widget;

/**
 * One entry of a LongClickDialog: the id handed back on click and the text shown.
 */
public class LongClickItem {

	private int mId;
	private String mText;

	public LongClickItem(int id, String text) {
		mId = id;
		mText = text;
	}

	public int getId() {
		return mId;
	}

	public String getText() {
		return mText;
	}
}
