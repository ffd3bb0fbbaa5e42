/*
 * Confirm dialog whose button listeners are wired in the constructor; showDialog is the shortcut
 * that sets the message and callback before show. Confirm dismisses the dialog and then calls
 * onConfirm. The cancel button calls Dialog.cancel, and the cancel listener set here turns any
 * cancel into onCancel, so a confirm never also reports a cancel.
 */
package com.evrovan.qudu.base.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.qudu.R;

/**
 * A confirm dialog: title bar, message, confirm and cancel buttons. Cancel, BACK and a touch
 * outside all reach DialogCallback.onCancel.
 */
public class CustomAlertDialog extends Dialog {

	private DialogCallback mCallback;

	/**
	 * Subclasses must override only onConfirm; onCancel does nothing by default.
	 */
	public static abstract class DialogCallback {
		public abstract void onConfirm();

		public void onCancel() {
		}
	}

	public static void showDialog(Activity activity, int messageResId, DialogCallback callback) {
		CustomAlertDialog dialog = new CustomAlertDialog(activity);
		dialog.setMessage(messageResId);
		dialog.setCallback(callback);
		dialog.show();
	}

	public CustomAlertDialog(Activity activity) {
		super(activity);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom_alert);
		findViewById(R.id.btn_alert_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses dismiss, not cancel, so the cancel listener below does not fire and a
				// confirm reports only onConfirm.
				dismiss();
				if (mCallback != null) {
					mCallback.onConfirm();
				}
			}
		});
		findViewById(R.id.btn_alert_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mCallback != null) {
					mCallback.onCancel();
				}
			}
		});
	}

	public void setMessage(int messageResId) {
		((TextView) findViewById(R.id.tv_alert_dialog_message)).setText(messageResId);
	}

	public void setBtnResId(int confirmResId, int cancelResId) {
		((Button) findViewById(R.id.btn_alert_dialog_confirm)).setText(confirmResId);
		((Button) findViewById(R.id.btn_alert_dialog_cancel)).setText(cancelResId);
	}

	public void setTitleBarVisible(boolean visible) {
		findViewById(R.id.tv_alert_dialog_title).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The callback is read only when a button is pressed or the dialog is cancelled, so it can be
	 * set or replaced after show; null silences both outcomes.
	 */
	public void setCallback(DialogCallback callback) {
		mCallback = callback;
	}
}
