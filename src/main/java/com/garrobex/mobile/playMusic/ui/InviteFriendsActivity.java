/*
 * Lets the user invite friends through Facebook, Twitter, email or SMS by tapping one of four
 * containers, which onContainerClickedHandler routes by view id. Email and SMS build a message
 * with the username from the launching intent and a download link, hand it to another app, and
 * close this screen. Facebook and Twitter first show a progress dialog and fetch the user's
 * profile. The profile listener then opens the network's auth screen if that account is not
 * connected, or otherwise opens the matching post screen. A successful auth result also leads to
 * the post screen, and mInviteType carries the chosen network across these asynchronous steps.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class InviteFriendsActivity extends NoAuthMetricsActivity
{
    /**
     * Extra holding the inviter's username; a missing extra is turned into a non-null string in
     * onCreate.
     */
    public final static String EXTRA_USERNAME                = "com.garrobex.mobile.playMusic.ui.InviteFriendsActivity.username";

    private final static int   PROGRESS_DIALOG               = 0;

    /**
     * Values for mInviteType; the default 0 matches neither, in which case showInviteScreen only
     * finishes the screen.
     */
    private final static int   INVITE_TYPE_FACEBOOK          = 1;
    private final static int   INVITE_TYPE_TWITTER           = 2;
    
    private TitleBarView       mTitleBarView;
    private String             mUsername;
    private SearchUsersData.UserData mUserData;

    /**
     * Set by continueInvite before the profile request and read later, when the listener or the
     * auth result arrives.
     */
    private int                mInviteType;

    /**
     * This runs after requestUserData. Null user data only removes the progress dialog and leaves
     * the screen as it is.
     */
    private ProfileManager.UserProfileQueryListener mUserProfileQueryListener  = new ProfileManager.UserProfileQueryListener() {
        @Override
        public void onQueryComplete(SearchUsersData.UserData userData) {
            mUserData = userData;

            /* Continue only when the user data was loaded */
            if (mUserData != null) {
                // For example, choosing Twitter while the Twitter account is not connected opens
                // auth with "tw"; a connected account goes straight to the post screen.
                if (mInviteType == INVITE_TYPE_FACEBOOK && ! mUserData.isFacebookConnected()) {
                    launchAuthLogin("fb");
                }
                else if(mInviteType == INVITE_TYPE_TWITTER && ! mUserData.isTwitterConnected()) {
                    launchAuthLogin("tw");
                }
                else {
                    showInviteScreen();
                }
            }
            // The dialog is removed in every case, including when the user data is null.
            removeDialog(PROGRESS_DIALOG);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent inviteIntent = getIntent();
        mUsername = StringUtil.nonNullString(inviteIntent.getStringExtra(EXTRA_USERNAME));

        setContentView(R.layout.activity_invite_friends);

        /* Init TitleBarViews */
        mTitleBarView = (TitleBarView) findViewById(R.id.invite_friends_titlebar);
        mTitleBarView.hideAllTabs();
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.invite_friends_title, false);
        Globals.sTitleBarView = mTitleBarView;
    }

    public void onContainerClickedHandler(View v)
    {
        // Dispatches on the clicked view's id; any other id does nothing.
        int viewId = v.getId();

        /* Check which container clicked */
        switch (viewId)
        {
        case R.id.invite_friends_facebook:
            inviteByFacebook();
            break;

        case R.id.invite_friends_twitter:
            inviteByTwitter();
            break;

        case R.id.invite_friends_email:
            inviteByEmail();
            break;

        case R.id.invite_friends_text_message:
            inviteByTextMessage();
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a successful auth that returned data continues; a cancelled auth leaves this screen
        // open.
        if (requestCode == Constants.AUTH_LOGIN && data != null && resultCode == RESULT_OK) {
            showInviteScreen();
        }
    }    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.processing));
                // Not cancelable, so the user waits until the profile query returns and the
                // listener removes the dialog.
                progressDialog.setCancelable(false);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void inviteByEmail()
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The subject is two string resources joined by a space.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.check_out_this_app) + " " + getResources().getString(R.string.applicationName));
        String appLink = "http://musicapp.example";
        String content = String.format(getString(R.string.invitation_content), mUsername);
        // The invitation text, two paragraph tags, then a link whose visible text is the
        // click-to-download string; Html.fromHtml turns this into styled text.
        String emailTemplate = "%s<p><p><a href=\"%s\">%s</a>";
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format(emailTemplate, content, appLink, getResources().getString(R.string.click_to_download))));

        emailIntent.setType("text/html");

        try
        {
            startActivity(emailIntent);
            // The screen closes only after a sending app starts; if no app can handle the intent,
            // a toast is shown and the screen stays open.
            finish();
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, R.string.no_email_support, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void inviteByFacebook()
    {
        continueInvite(INVITE_TYPE_FACEBOOK);
    }

    private void inviteByTwitter()
    {
        continueInvite(INVITE_TYPE_TWITTER);
    }

    private void continueInvite(int inviteWith)
    {
        mInviteType = inviteWith;
        showDialog(PROGRESS_DIALOG);
        ProfileManager profileManager = ProfileManager.get(Globals.sContext);
        profileManager.requestUserData(mUserProfileQueryListener);
    }

    private void showInviteScreen()
    {
        if (mInviteType == INVITE_TYPE_FACEBOOK) {
            Intent intent = new Intent(this, PostFacebookInviteActivity.class);
            intent.putExtra("com.garrobex.mobile.playMusic.ui.PostInviteActivity.username", mUsername);
            startActivity(intent);
        }
        else if (mInviteType == INVITE_TYPE_TWITTER) {
            Intent intent = new Intent(this, PostTwitterInviteActivity.class);
            intent.putExtra("com.garrobex.mobile.playMusic.ui.PostInviteActivity.username", mUsername);
            startActivity(intent);
        }

        // The screen finishes even when mInviteType matches neither network.
        finish();
    }

    private void inviteByTextMessage()
    {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, null);
        // This MIME type opens the messaging app, which receives the message body through the
        // "sms_body" extra.
        sendIntent.setType("vnd.android-dir/mms-sms");

        String content = String.format(getString(R.string.invitation_sms_content), mUsername);
        String appLink = "http://musicapp.example";
        // Produces the invitation text, a blank line, then the download label, a colon and the
        // link.
        String smsBodyTemplate = "%s\n\n%s: %s";
        smsBodyTemplate = String.format(smsBodyTemplate, content, getResources().getString(R.string.download_from_link), appLink);

        sendIntent.putExtra("sms_body", smsBodyTemplate);

        try
        {
            startActivity(sendIntent);
            finish();
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, R.string.no_sms_support, Toast.LENGTH_SHORT).show();
        }
    }

    /* Launch native authentication activity */
    private void launchAuthLogin(String networkId) {
        Intent intent = new Intent(this, AuthActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", networkId);
        // The outcome returns to onActivityResult under the AUTH_LOGIN request code.
        startActivityForResult(intent, Constants.AUTH_LOGIN);
    }
}
