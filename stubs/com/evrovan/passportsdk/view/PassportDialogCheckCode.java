// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.view.PassportDialogCheckCode): the dialog that
// asks for the check code shown as an image. There is no passport server here to serve the image
// for checkcodeKey or to verify the typed code, so the dialog holds only its text field and the
// listener is never answered.
package com.evrovan.passportsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.evrovan.passportsdk.IResponseUIListener;

public class PassportDialogCheckCode extends Dialog {
    private final EditText editText;

    public PassportDialogCheckCode(Context context, String clientId, String clientSecret, String account,
            String checkcodeKey, IResponseUIListener listener) {
        super(context);
        editText = new EditText(context);
        setContentView(editText);
    }

    public EditText getEditText() {
        return editText;
    }
}
