/*
 * Shows whether the user's Facebook and Twitter accounts are linked and lets the user link or
 * unlink each one. Labels come from a profile query whose callback also keeps the user record that
 * the click handlers test. Linking goes through AuthActivity and refreshes the profile when it
 * returns RESULT_OK. Unlinking is sent to the sync service, and the reply arrives through a
 * receiver in a retained State object and refreshes the profile on success. The receiver is
 * detached in onDestroy and before it is retained, and attached again in onCreate or onResume.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;

public class SocialNetworksActivity extends PlayMetricsActivity {
	private static class State {
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}

	private TitleBarView mTitleBarView;
	private TextView mFbText;
	private TextView mTwText;
	private ProgressView mProgressView;
	private ServiceHelper mServiceHelper;
	private ProfileManager mProfileManager;
	/**
	 * Last profile returned by the query; it stays null until the first query completes, and until
	 * then both click handlers take the connect path.
	 */
	private SearchUsersData.UserData mUser;
	private State mState;

	// Profile query callback
	private ProfileManager.UserProfileQueryListener mUserProfileListener = new ProfileManager.UserProfileQueryListener() {

		@Override
		public void onQueryComplete(SearchUsersData.UserData user) {
			// The record is kept for the click handlers and the labels are redrawn from it.
			mUser = user;
			setupView(user);
		}
	};

	@Override
	protected void onDestroy() {
		// Detaching stops service replies from reaching a destroyed activity.
		if (mState != null) {
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_networks);
		createView();

		// Takes over the receiver from a previous instance; resetState creates and attaches one
		// when there is none.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			resetState();
		}

		mServiceHelper = ServiceHelper.getServiceHelper(this);
		mProfileManager = ProfileManager.get(Globals.sContext);

		// Query the profile to get information about the networks
		mProfileManager.startUserQuery(mUserProfileListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the state was retained, onCreate leaves its receiver detached, so it is attached
		// here.
		if (mState == null) {
			resetState();
		} else {
			mState.mReceiver.setReceiver(this);
		}
	}

	private void resetState() {
		if (mState == null) {
			mState = new State();
		}

		mState.mReceiver.setReceiver(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (mState != null && mState.mReceiver != null) {
			mState.mReceiver.clearReceiver();
		}
		return mState;
	}

	private void createView() {
		mFbText = (TextView) findViewById(R.id.social_networks_connect_fb_label);
		mTwText = (TextView) findViewById(R.id.social_networks_connect_tw_label);
		mProgressView = (ProgressView) findViewById(R.id.progress_view);
		mProgressView.setTitle(getString(R.string.loading_));

		mTitleBarView = (TitleBarView) findViewById(R.id.social_networks_titlebar);
		mTitleBarView.hideAllTabs();
		mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.profile_social_networks,
				false);
		// Publishes this title bar through the shared Globals field.
		Globals.sTitleBarView = mTitleBarView;
	}

	private void setupView(SearchUsersData.UserData user) {
		final Resources res = getResources();
		// A null user leaves both labels on their connect text.
		if (user != null && user.isFacebookConnected()) {
			mFbText.setText(res.getString(R.string.social_networks_disconnect_fb));
		} else {
			mFbText.setText(res.getString(R.string.social_networks_connect_fb));
		}

		if (user != null && user.isTwitterConnected()) {
			mTwText.setText(res.getString(R.string.social_networks_disconnect_tw));
		} else {
			mTwText.setText(res.getString(R.string.social_networks_connect_tw));
		}
	}

	/**
	 * A linked account is unlinked through the service, with the progress view shown until the
	 * reply; otherwise the auth screen opens. The choice follows mUser, not the label text.
	 */
	public void onConnectTwitterClick(View v) {
		if (mUser != null && mUser.isTwitterConnected()) {
			showProgress(true);
			disconnectTwitter();
		} else {
			connectTwitter();
		}
	}

	private void connectTwitter() {
		launchAuthLogin("tw");
	}

	private void disconnectTwitter() {
		mServiceHelper.disconnectNetwork(mState.mReceiver, "tw");
	}

	public void onConnectFacebookClick(View v) {
		if (mUser != null && mUser.isFacebookConnected()) {
			showProgress(true);
			disconnectFacebook();
		} else {
			connectFacebook();
		}
	}

	private void connectFacebook() {
		launchAuthLogin("fb");
	}

	private void disconnectFacebook() {
		mServiceHelper.disconnectNetwork(mState.mReceiver, "fb");
	}

	private void launchAuthLogin(String networkId) {
		Intent intent = new Intent(this, AuthActivity.class);
		// The network id extra tells AuthActivity which network to sign in to: "fb" or "tw", as
		// passed by the connect methods.
		intent.putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", networkId);
		startActivityForResult(intent, Constants.AUTH_LOGIN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Constants.AUTH_LOGIN && resultCode == RESULT_OK) {
			// completed the authorization, so refresh the user data
			mProfileManager.requestUserData(new ProfileManager.UserProfileQueryListener() {
				@Override
				public void onQueryComplete(SearchUsersData.UserData user) {
					mProfileManager.startUserQuery(mUserProfileListener);
				}
			});
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		switch (resultCode) {
		// Only disconnectNetwork sends requests through this receiver here, so every finished
		// reply is read as a disconnect result; a false flag shows the service's error message
		// when one is present.
		case SyncService.STATUS_FINISHED: {
			showProgress(false);

			boolean success = resultData.getBoolean("com.garrobex.mobile.playMusic.io.NetworkDisconnectHandler.result");
			if (success) {
				// If the disconnect was successful, refresh the user query
				mProfileManager.startUserQuery(mUserProfileListener);
			} else {
				ErrorData errData = ErrorData.createFromBundle(resultData);
				if (errData != null) {
					Utils.showError(this, errData.getMessage(), Toast.LENGTH_LONG);
				}
			}
			break;
		}
		case SyncService.STATUS_ERROR:
			showProgress(false);
			String errorDesc = getResources().getString(R.string.error_performing_action);
			// A network-failure flag swaps the generic error text for a check-connection message;
			// when the flag is absent it is read as false.
			boolean networkError = resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false);
			if (networkError) {
				errorDesc = getResources().getString(R.string.check_network_connection);
			}
			Utils.showError(this, errorDesc, Toast.LENGTH_LONG);
			break;
		}
	}

	private void showProgress(boolean enabled) {
		if (enabled) {
			mProgressView.showProgress();
			mProgressView.setVisibility(View.VISIBLE);
		} else {
			mProgressView.setVisibility(View.GONE);
			mProgressView.hideProgress();
		}
	}
}
