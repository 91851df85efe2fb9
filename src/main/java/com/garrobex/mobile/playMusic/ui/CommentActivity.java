/*
 * Lets the user type a comment on a feed entry and post it through the service helper, with a
 * spinner dialog showing while the request runs. Results arrive through a DetachableResultReceiver
 * in a State object, which is passed to the next instance across configuration changes and
 * detached from this one on retain and on destroy. A successful post finishes with RESULT_OK;
 * errors appear as toasts and leave the screen open.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.Utils;

public class CommentActivity extends PlayMetricsActivity {
    private static final String TAG = "CommentActivity";

    private static class State {
        public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
    }

    /**
     * Extra key for the id of the entry being commented on, passed as-is to postFeedComment.
     */
    public static final String COMMENT_POST_ID = "com.garrobex.mobile.playMusic.ui.commentId";

    private EditText mEditText;
    private Button mPostButton;
    private String mId;
    private Button mCancelButton;
    private State mState;

    private TitleBarView mTitleBarView;
    /**
     * Dialog id shared by showDialog, removeDialog and onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // Cancel, back or an early finish therefore report RESULT_CANCELED; only a successful post
        // changes it.
        setResult(RESULT_CANCELED);

        if (getIntent().getExtras() == null)
            finish();

        mId = getIntent().getExtras().getString(COMMENT_POST_ID);

        if (mId == null)
            finish();

        createView();
        setupView();

        mState = (State) getLastNonConfigurationInstance();
        boolean restoringState = (mState != null);

        // Reattaching lets a request started by the previous instance report here.
        if (restoringState) {
            mState.mReceiver.setReceiver(this);
        }
        else {
            resetState();
        }

    }

    private void resetState() {
        mState = new State();
        mState.mReceiver.setReceiver(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detached before handing over; the next instance reattaches in onCreate.
        if (mState != null && mState.mReceiver != null)
            mState.mReceiver.clearReceiver();
        return mState;
    }

    @Override
    protected void onDestroy() {
        if (mState != null && mState.mReceiver != null)
            mState.mReceiver.clearReceiver();
        super.onDestroy();
    }

    private void createView() {
        mTitleBarView = (TitleBarView) findViewById(R.id.comment_title);
        Globals.sTitleBarView = mTitleBarView;
        mTitleBarView.hideAllTabs();
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.comments,
                false);

        mEditText = (EditText) findViewById(R.id.comment_edit_text);
        mPostButton = (Button) findViewById(R.id.comment_post_button);
        mCancelButton = (Button) findViewById(R.id.comment_cancel_button);
    }

    private void setupView() {
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Newlines are stripped before the emptiness check, so "a\nb" posts "ab" and input
                // of only line breaks posts nothing.
                final String comment = mEditText.getText().toString().replaceAll("\n", "");
                if (Utils.notNullAndNotEmpty(comment)) {
                    // Each post gets a fresh State and receiver, so the reply for the latest post
                    // comes through the new receiver.
                    resetState();
                    final ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(
                            CommentActivity.this);
                    showDialog(PROGRESS_DIALOG);
                    serviceHelper.postFeedComment(mState.mReceiver, mId, comment);
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the soft keyboard visible whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // METHOD_ID identifies which request finished; -1 when absent, which matches no case
        // below.
        int id = -1;
        if (resultData != null && resultData.containsKey("com.garrobex.mobile.playMusic.METHOD_ID"))
            id = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");

        switch (resultCode) {
            // network error
            case SyncService.STATUS_ERROR: {
                removeDialog(PROGRESS_DIALOG);
                // For errors the message is read from Intent.EXTRA_TEXT.
                showError(resultData.getString(Intent.EXTRA_TEXT));
                break;
            }
            // request finished, possibly with an error payload
            case SyncService.STATUS_FINISHED: {

                switch (id) {
                    // post comment request
                    case SyncService.POST_FEED_COMMENT: {
                        removeDialog(PROGRESS_DIALOG);
                        // No ErrorData in the bundle means the post succeeded.
                        ErrorData errData = ErrorData.createFromBundle(resultData);
                        if (errData == null) {
                            setResult(RESULT_OK);
                            finish();
                        }
                        else {
                            showError(errData.getMessage());
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG: {

                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setMessage(getString(R.string.processing));
                // Not cancelable, so it stays until onReceiveResult removes it.
                progress.setCancelable(false);

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Messages that start with the localized network-error text are logged and replaced by a fixed
     * network message; any other message, including null or empty, is inserted into the post-error
     * format.
     */
    private void showError(String errorMessage) {
        if (!StringUtil.isNullOrEmpty(errorMessage)
                && errorMessage.startsWith(getString(R.string.network_error))) {
            Log.e(TAG, errorMessage);
            Toast.makeText(this, getString(R.string.post_network_error), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, String.format(getString(R.string.post_error_msg), errorMessage),
                    Toast.LENGTH_LONG).show();
        }
    }

}
