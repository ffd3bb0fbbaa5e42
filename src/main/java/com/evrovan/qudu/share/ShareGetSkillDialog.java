/*
 * Shows a one-button tip dialog naming a platform, keeping at most one open through a static
 * instance. show creates and shows a dialog only when no instance is held. The instance is cleared
 * when the button is tapped, when the dialog is dismissed in any way and when its window detaches,
 * so a later show call can open a fresh one.
 */
package com.evrovan.qudu.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.widget.STextView;

public class ShareGetSkillDialog extends Dialog {

    private String mPlatformType;

    private View.OnClickListener mOnClickListener;

    private static ShareGetSkillDialog instance = null;

    /**
     * A call while a dialog is held is ignored entirely, including its platform text and listener.
     */
    public static void show(Context context, String mPlatformType, View.OnClickListener listener) {
        if (instance == null) {
            instance = new ShareGetSkillDialog(context, mPlatformType, listener);
            instance.show();
        }
    }

    private ShareGetSkillDialog(Context context, String mPlatformType, View.OnClickListener listener) {
        super(context, R.style.dialog);
        mOnClickListener = listener;
        this.mPlatformType = mPlatformType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_getskill);
        // Outside taps do not close this dialog; the back key still can, which the dismiss
        // listener below handles.
        setCanceledOnTouchOutside(false);

        // 通过返回键关闭时也要释放单例，否则之后无法再弹出
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The identity check stops a late dismissal of an older dialog from clearing a
                // newer instance.
                if (instance == ShareGetSkillDialog.this) {
                    instance = null;
                }
            }
        });

        this.findViewById(R.id.btn_share_getskill_dlg).setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // The instance is cleared before the listener runs, so the listener can
                        // call show again and get a new dialog.
                        instance = null;
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(v);
                        }
                    }
                });

        ((STextView) findViewById(R.id.tv_share_getskill_tip))
                .setText(getContext().getString(R.string.share_getskill_tip, mPlatformType));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Also runs when the activity is destroyed while this dialog shows, where the dismiss
        // listener does not.
        if (instance == this) {
            instance = null;
        }
    }
}
