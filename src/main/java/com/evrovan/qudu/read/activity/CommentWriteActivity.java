/*
 * Runs one comment-editing session. The caller's extras fill in the title, hint and draft, a face
 * panel inserts emoticons as image spans, and send submits the text through CyanSdkHelper. The
 * caller always gets one of two results: success with the reply id once the server accepts, or
 * unfinished with the typed text when the user backs out. While a submit is in flight, the send
 * button stays disabled and a loading dialog shows; a failure re-enables the button and shows a
 * toast.
 */
package com.evrovan.qudu.read.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.base.widget.TitleBar;
import com.evrovan.qudu.base.widget.TitleBarHelper;
import com.evrovan.qudu.read.CyanSdkHelper;
import com.evrovan.qudu.read.ExpressionManager;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.taltevel.common.util.ToastUtil;

import java.util.List;

/**
 * The comment editor that CommentManager starts for a result. A new comment (topic source id 0)
 * is sent through the topic of the sid, a reply straight to its topic. A sent comment returns
 * RESPONSE_CODE_SUBMIT_SUCCESS with the reply id; leaving without sending returns
 * RESPONSE_CODE_UNFINISHED with the typed text, which CommentManager hands back as the draft.
 */
public class CommentWriteActivity extends BaseActivity {

    public static final int RESPONSE_CODE_SUBMIT_SUCCESS = 1001;
    public static final int RESPONSE_CODE_UNFINISHED = 1002;

    /**
     * Same key text as INTENT_KEY_REPLY_ID, but read from the result intent.
     */
    public static final String RESULT_KEY_REPLY_ID = "replyid";
    public static final String RESULT_KEY_UNFINISHED_COMMENT = "unfinish-comment";

    private static final String INTENT_KEY_SID = "sid";
    private static final String INTENT_KEY_TOPIC_ID = "topicid";
    private static final String INTENT_KEY_REPLY_ID = "replyid";
    private static final String INTENT_KEY_TITLE = "title";
    private static final String INTENT_KEY_HINT = "hint";
    private static final String INTENT_KEY_DRAFT = "draft";

    private String mSid;
    /**
     * 0 means no topic is known yet, so submit first looks one up from mSid.
     */
    private long mTopicSourceId;
    /**
     * Passed to both submit paths and returned unchanged on success.
     */
    private long mReplyId;

    private EditText mEditText;
    private View mSendButton;
    private GridView mFaceGrid;
    private LoadingDialog mLoadingDialog;

    private CyanSdkHelper mCyanHelper;
    private ExpressionManager mExpressionManager;

    /**
     * onCreate reads the extras back under the same keys; the draft keeps any spans because it
     * travels as a CharSequence.
     */
    public static void gotoActivityForResult(BaseActivity activity, String sid, long topicSourceId, long replyId,
                                             String title, String hint, CharSequence draft, int requestCode) {
        Intent intent = new Intent(activity, CommentWriteActivity.class);
        intent.putExtra(INTENT_KEY_SID, sid);
        intent.putExtra(INTENT_KEY_TOPIC_ID, topicSourceId);
        intent.putExtra(INTENT_KEY_REPLY_ID, replyId);
        intent.putExtra(INTENT_KEY_TITLE, title);
        intent.putExtra(INTENT_KEY_HINT, hint);
        intent.putExtra(INTENT_KEY_DRAFT, draft);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_write);
        mCyanHelper = new CyanSdkHelper(this);
        mExpressionManager = new ExpressionManager(this);

        Intent intent = getIntent();
        mSid = intent.getStringExtra(INTENT_KEY_SID);
        // A missing extra gives 0, which selects the path that looks the topic up.
        mTopicSourceId = intent.getLongExtra(INTENT_KEY_TOPIC_ID, 0);
        mReplyId = intent.getLongExtra(INTENT_KEY_REPLY_ID, 0);
        initViews(intent.getStringExtra(INTENT_KEY_TITLE), intent.getStringExtra(INTENT_KEY_HINT),
                intent.getCharSequenceExtra(INTENT_KEY_DRAFT));
    }

    private void initViews(String title, String hint, CharSequence draft) {
        new TitleBarHelper(this, (TitleBar) findViewById(R.id.titlebar)).setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        }).setTitle(title);

        mEditText = (EditText) findViewById(R.id.et_comment_write);
        if (!TextUtils.isEmpty(hint)) {
            mEditText.setHint(hint);
        }
        if (!TextUtils.isEmpty(draft)) {
            // Face texts in the draft are turned back into their pictures, and the cursor goes to
            // the end.
            mEditText.setText(mExpressionManager.addExpressions(new SpannableString(draft)));
            mEditText.setSelection(mEditText.length());
        }
        // Tapping the text closes the face panel, which toggleFacePanel opens in place of the
        // keyboard.
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFaceGrid.setVisibility(View.GONE);
            }
        });

        mFaceGrid = (GridView) findViewById(R.id.gv_comment_write_faces);
        mFaceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFaceClick((ExpressionManager.FaceEntry) parent.getItemAtPosition(position));
            }
        });
        findViewById(R.id.btn_comment_write_face).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFacePanel();
            }
        });

        mSendButton = findViewById(R.id.btn_comment_write_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void toggleFacePanel() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mFaceGrid.getVisibility() == View.VISIBLE) {
            mFaceGrid.setVisibility(View.GONE);
            imm.showSoftInput(mEditText, 0);
        } else {
            // The faces adapter is built on the first open only; later toggles reuse it.
            if (mFaceGrid.getAdapter() == null) {
                mFaceGrid.setAdapter(new FaceAdapter(mExpressionManager.getFaces()));
            }
            // Keyboard and face panel take turns: opening the faces hides the keyboard, and
            // closing them shows it again.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            mFaceGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The last face (empty text) is the delete key: it removes the face or the character before
     * the cursor. Any other face goes in at the cursor, shown as its picture.
     */
    private void onFaceClick(ExpressionManager.FaceEntry face) {
        Editable text = mEditText.getText();
        // Selection ends can come in either order, so they are sorted; with no cursor (-1), the
        // edit goes at the end of the text.
        int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
        int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
        if (start < 0) {
            start = end = text.length();
        }
        if (TextUtils.isEmpty(face.text)) {
            // Example: with the cursor at 8 after an image span on 2..8, start drops to 7, the
            // span ends at 8, so start becomes 2 and the whole face goes. With the cursor at 3
            // after plain text, 2..3 removes one character. A selection is deleted as it is.
            if (start == end && start > 0) {
                start--;
                for (ImageSpan span : text.getSpans(start, end, ImageSpan.class)) {
                    if (text.getSpanEnd(span) == end) {
                        start = Math.min(start, text.getSpanStart(span));
                    }
                }
            }
            text.delete(start, end);
        } else {
            // The face replaces any selected text and is shown as its picture.
            text.replace(start, end, mExpressionManager.addExpressions(new SpannableString(face.text)));
        }
    }

    private void submit() {
        // Disabled until the request ends, so a second tap cannot send twice.
        mSendButton.setEnabled(false);
        showLoading();
        CyanRequestListener<SubmitResp> listener = new CyanRequestListener<SubmitResp>() {
            @Override
            public void onRequestSucceeded(SubmitResp resp) {
                hideLoading();
                Intent data = new Intent();
                // The reply id returned is the one passed in, not an id taken from the response.
                data.putExtra(RESULT_KEY_REPLY_ID, mReplyId);
                setResult(RESPONSE_CODE_SUBMIT_SUCCESS, data);
                finish();
            }

            @Override
            public void onRequestFailed(CyanException e) {
                hideLoading();
                // The text stays in the editor, so the user can send it again.
                mSendButton.setEnabled(true);
                ToastUtil.showText(CommentWriteActivity.this, mCyanHelper.getSubmitErrorMessage(e));
            }
        };
        // Spans are dropped here; the face texts stay in the string.
        String comment = mEditText.getText().toString();
        // Without a known topic, the helper looks it up by sid and then submits.
        if (mTopicSourceId == 0) {
            mCyanHelper.loadTopicAndSubmit(mSid, mReplyId, comment, listener);
        } else {
            mCyanHelper.submitComment(mTopicSourceId, mReplyId, comment, listener);
        }
    }

    private void showLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, new Handler());
        }
        mLoadingDialog.show();
    }

    private void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            // Cleared so the next submit creates a fresh dialog.
            mLoadingDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back hands the typed text to the caller as a draft, instead of the default cancel
        // result.
        cancel();
    }

    private void cancel() {
        Intent data = new Intent();
        // The cast picks putExtra's CharSequence overload for a plain-text copy, with the spans
        // already stripped.
        data.putExtra(RESULT_KEY_UNFINISHED_COMMENT, (CharSequence) mEditText.getText().toString());
        setResult(RESPONSE_CODE_UNFINISHED, data);
        finish();
    }

    /**
     * Shows each face's bitmap in a grid cell and reuses cells; its items are FaceEntry objects,
     * which the grid's click listener reads back through getItemAtPosition.
     */
    private class FaceAdapter extends BaseAdapter {

        private final List<ExpressionManager.FaceEntry> mFaces;

        FaceAdapter(List<ExpressionManager.FaceEntry> faces) {
            mFaces = faces;
        }

        @Override
        public int getCount() {
            return mFaces.size();
        }

        @Override
        public Object getItem(int position) {
            return mFaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_face, parent, false);
            }
            view.setImageBitmap(mFaces.get(position).bitmap);
            return view;
        }
    }
}
