/*
 * Shows a find-friends screen with three options: Facebook, Twitter and search by name. The
 * Facebook and Twitter options start AuthActivity for a result with the network id "fb" or "tw".
 * When that login returns OK, onActivityResult opens FollowFriendsActivity for the same network.
 * Name search opens SearchPeopleActivity directly and expects no result. A boolean extra picks the
 * sign-up flow or the profile flow, which changes which buttons and texts are shown. While alive,
 * the activity publishes its title bar in Globals.sTitleBarView.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;

public class FindFriendsActivity extends MetricsActivity {
    /**
     * Intent extra key for a boolean; if the extra is absent, getBooleanExtra falls back to false,
     * which selects the sign-up flow.
     */
    public static final String EXTRA_FIND_FROM_PROFILE_SCREEN = "find_from_profile_screen";

    private Button mOptionalDoneButton;
    private TextView mSignUpText;

    /**
     * Read once in onCreate; it decides the title button label, which views are visible, and
     * whether picking an option relabels the title button.
     */
    private boolean mFindFromProfileScreen;
    private TitleBarView mTitleBarView;
    private ViewTitle mViewTitle;

    /**
     * Dialog id that onCreateDialog turns into a spinner the user cannot cancel.
     */
    private static final int PROGRESS_DIALOG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends);
        
        Intent startIntent = getIntent();
        mFindFromProfileScreen = startIntent.getBooleanExtra(EXTRA_FIND_FROM_PROFILE_SCREEN, false);

        mSignUpText = (TextView) findViewById(R.id.signup_findfriends_title_text);
        mViewTitle = (ViewTitle) findViewById(R.id.find_friends_title);

        mTitleBarView = (TitleBarView) findViewById(R.id.find_friends_titlebar);
        mTitleBarView.hideAllTabs();
        mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.signup_findfriends, false);
        Globals.sTitleBarView = mTitleBarView; // keep a pointer to the title
                                                                 // bar in a shared static place

        mOptionalDoneButton = (Button) findViewById(R.id.find_friend_done_button);

        // In the sign-up flow the title button starts as Skip and the sign-up text is shown. In
        // the profile flow the separate done button is shown instead. The done button's visibility
        // is only set in the profile branch, so in the sign-up flow it keeps its layout default.
        if (!mFindFromProfileScreen) {
     	    mViewTitle.setButtonText(getString(R.string.skip));
            mSignUpText.setVisibility(View.VISIBLE);
        } else {
            mOptionalDoneButton.setVisibility(View.VISIBLE);
            mSignUpText.setVisibility(View.GONE);
        }
        mViewTitle.setText(getString(R.string.signup_findfriends));

        // Both the title button and the done button finish with RESULT_OK. The caller therefore
        // gets the same result whether the user skipped or followed someone.
        mViewTitle.setButtonOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {
                if (!mFindFromProfileScreen) {
                }
    		    setResult(RESULT_OK);
                finish();
            }
        });

        mOptionalDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Setup click listeners
        View findFacebookFriends = findViewById(R.id.find_facebook_friends_container);
        findFacebookFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFacebook();
            }
        });

        View findTwitterFriends = findViewById(R.id.find_twitter_friends_container);
        findTwitterFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTwitter();
            }
        });
        
        View findNamesFriends = findViewById(R.id.find_names_friends_container);
        findNamesFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSearchFriends();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the shared pointer only if it still refers to this activity's bar. Another screen
        // may have stored its own bar there since, and clearing it unconditionally would drop that
        // screen's bar.
        if (Globals.sTitleBarView == mTitleBarView) {
            Globals.sTitleBarView = null;
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.find_friends_validating));
                progressDialog.setCancelable(false);
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request started by launchAuthLogin is handled, and only when it returns
        // RESULT_OK. The id is compared case-insensitively, so a returned "FB" still opens the
        // follow screen with lowercase "fb". A missing or unknown id does nothing.
        if (requestCode == Constants.AUTH_LOGIN)
        {
            if (resultCode == RESULT_OK) {
	            String networkId = data.getStringExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID");
	            if (!StringUtil.isNullOrEmpty(networkId) && networkId.equalsIgnoreCase("fb")) {
	                launchFollowFriendsActivity("fb");
	            } else if (!StringUtil.isNullOrEmpty(networkId) && networkId.equalsIgnoreCase("tw")) {
	            	launchFollowFriendsActivity("tw");
	            }
            }
        }
    }

    private void handleFacebook() {
        launchAuthLogin("fb"); // Facebook
    }

    /**
     * In the sign-up flow the title button changes from Skip to Next once an option is picked. The
     * request code Constants.AUTH_LOGIN is what routes the answer back to onActivityResult.
     */
    private void launchAuthLogin(String networkId) {
        if (!mFindFromProfileScreen) {
            mViewTitle.setButtonText(getString(R.string.next));
        }
        Intent intent = new Intent(this, AuthActivity.class);
        intent.putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", networkId);
        startActivityForResult(intent, Constants.AUTH_LOGIN);
    }

    private void handleTwitter() {
    	launchAuthLogin("tw");	// Twitter
    }
    
    /**
     * Applies the same Skip-to-Next relabel as launchAuthLogin. Search is started without a
     * request code because no result is read back.
     */
    private void handleSearchFriends() {
    	if (!mFindFromProfileScreen) {
    		mViewTitle.setButtonText(getString(R.string.next));
    	}
        Intent intent = new Intent(this, SearchPeopleActivity.class);
        startActivity(intent);
    }
    
    /**
     * FollowFriendsActivity reads this extra to pick its title and the network it queries.
     */
    private void launchFollowFriendsActivity(String network) {
        Intent intent = new Intent(this, FollowFriendsActivity.class);
        intent.putExtra(FollowFriendsActivity.EXTRA_NETWORK, network);
        startActivity(intent);
    }
}
