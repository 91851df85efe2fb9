/*
 * Runs a sign-in or account-connect flow for the network named by NETWORK_ID or one of the
 * LOGIN_WITH_* extras, and reports the outcome to the caller through setResult with NETWORK_ID
 * echoed in the result intent. With a login flag, onCreate starts at once. It either requests an
 * auth URL from ServiceHelper or opens AOLLoginActivity. Without a flag, it first checks the
 * stored profile and finishes straight away when that network is already connected. Auth-URL
 * replies open NetworkLoginActivity, whose auth code goes back to ServiceHelper in
 * onActivityResult. The service replies arrive in onReceiveResult or mAuthReturnListener, which
 * store credentials through ProfileManager and may route through PickUsernameActivity before
 * finishing.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.io.ErrorData;
import com.garrobex.mobile.playMusic.io.GetAuthUrlData;
import com.garrobex.mobile.playMusic.io.SearchUsersData;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class AuthActivity extends NoAuthMetricsActivity {
	/**
	 * Boolean extras that choose a direct login flow; onCreate checks them in the order fb,
	 * twitter, aol, so only the first one set is acted on.
	 */
	public final static String	LOGIN_WITH_FB		= "com.garrobex.mobile.playMusic.extra.LOGIN_WITH_FB";
	public final static String	LOGIN_WITH_TWITTER	= "com.garrobex.mobile.playMusic.extra.LOGIN_WITH_TWITTER";
	public final static String	LOGIN_WITH_AOL		= "com.garrobex.mobile.playMusic.extra.LOGIN_WITH_AOL";
	/**
	 * Network id string; onCreate compares it case-insensitively against "fb", "tw" and "aol".
	 */
	public final static String	NETWORK_ID			= "com.garrobex.mobile.playMusic.extra.NETWORK_ID";

	private boolean				mLoginWithFB		= false;
	private boolean				mLoginWithTwitter	= false;
	private boolean				mLoginWithAOL;
	/**
	 * Shared between successive instances of this activity across configuration changes, so
	 * replies to requests already sent still find a receiver.
	 */
	private State				mState;
	/**
	 * Auth code taken from the "auth_code" extra of a login screen result; it is sent to the
	 * service and, when a username must be picked, handed to PickUsernameActivity and saved to
	 * preferences.
	 */
	private String				mNetworkAuthCode;
	private String				mNetworkId;
	/**
	 * Set from the AOL screen's "auth_username" or from a service reply; passed to the username
	 * picker only when the reply carries no error.
	 */
	private String				mUsername;

	/**
	 * One receiver per kind of request, so each reply is routed to its own listener. Each receiver
	 * is built with a Handler on the thread that creates the State (onCreate), so callbacks run
	 * there. The constructor's Activity argument is not kept.
	 */
	private static class State {
		public DetachableResultReceiver	mReceiver				= new DetachableResultReceiver(new Handler());
		public DetachableResultReceiver	mGetAuthUrlReceiver		= new DetachableResultReceiver(new Handler());
		public DetachableResultReceiver	mGetTWAuthUrlReceiver	= new DetachableResultReceiver(new Handler());
		public DetachableResultReceiver	mAuthReturnReceiver		= new DetachableResultReceiver(new Handler());

		public State(Activity activity) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mNetworkId = extras.getString(NETWORK_ID);
			mLoginWithFB = extras.getBoolean(LOGIN_WITH_FB, false);
			mLoginWithAOL = extras.getBoolean(LOGIN_WITH_AOL, false);
			mLoginWithTwitter = extras.getBoolean(LOGIN_WITH_TWITTER, false);
		}

		// Non-null only when a previous instance returned its State from
		// onRetainNonConfigurationInstance; a fresh start builds a new one.
		mState = (State) getLastNonConfigurationInstance();
		if (mState == null) {
			mState = new State(this);
		}

		// Listeners are reattached to this instance because onRetainNonConfigurationInstance
		// cleared them on the old one; mReceiver feeds this activity's own onReceiveResult.
		mState.mReceiver.setReceiver(this);
		mState.mGetAuthUrlReceiver.setReceiver(mGetAuthUrlListener);
		mState.mGetTWAuthUrlReceiver.setReceiver(mGetTWAuthUrlListener);
		mState.mAuthReturnReceiver.setReceiver(mAuthReturnListener);

		// A recreated activity continues the login already in progress instead of starting another.
		if (savedInstanceState != null && (mLoginWithFB || mLoginWithTwitter || mLoginWithAOL)) {
			return;
		}

		final ProfileManager profileManager = ProfileManager.get(Globals.sContext);

		if (mLoginWithFB) {
			startFacebookAuthentication();
		}
		else if (mLoginWithTwitter) {
			startTwitterAuthentication();
		}
		else if (mLoginWithAOL) {
			launchAOLLoginActivity();
		}
		else {
			// No login flag: the current profile decides. A null user cancels. If the network in
			// mNetworkId is already connected, the activity succeeds immediately. Otherwise it
			// starts that network's flow. For example, "tw" with no twitter connection calls
			// startTwitterAuthentication.
			profileManager.requestUserData(new ProfileManager.UserProfileQueryListener() {
				public void onQueryComplete(SearchUsersData.UserData user) {
					Intent result = new Intent();
					result.putExtra(NETWORK_ID, mNetworkId);

					if (user == null) {
						setResult(RESULT_CANCELED, result);
						finish();
						return;
					}

					if (mNetworkId.equalsIgnoreCase("fb")) {
						if (user.isFacebookConnected()) {
							// Every success path that skips the username picker sets
							// configHasUserPickedUsername to true.
							PreferenceStore.savePrefBoolean(AuthActivity.this, "configHasUserPickedUsername", true);
							setResult(RESULT_OK, result);
							finish();
						}
						else {
							startFacebookAuthentication();
						}
					}
					else if (mNetworkId.equalsIgnoreCase("tw")) {
						if (user.isTwitterConnected()) {
							PreferenceStore.savePrefBoolean(AuthActivity.this, "configHasUserPickedUsername", true);
							setResult(RESULT_OK, result);
							finish();
						}
						else {
							startTwitterAuthentication();
						}
					}
					else if (mNetworkId.equalsIgnoreCase("aol")) {
						if (user.isAOLConnected()) {
							PreferenceStore.savePrefBoolean(AuthActivity.this, "configHasUserPickedUsername", true);
							setResult(RESULT_OK, result);
							finish();
						}
						else {
							launchAOLLoginActivity();
						}
					}
				}
			});
		}
	}

	/**
	 * Its reply goes to mGetAuthUrlListener, which picks the request code from the login flags
	 * before opening NetworkLoginActivity.
	 */
	private void startFacebookAuthentication() {
		ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(getApplicationContext());
		serviceHelper.getAuthUrl(mState.mGetAuthUrlReceiver, "fb");
	}

	/**
	 * Uses its own receiver, so the reply reaches mGetTWAuthUrlListener rather than the generic
	 * auth-URL listener.
	 */
	private void startTwitterAuthentication() {
		ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(getApplicationContext());
		serviceHelper.getAuthUrl(mState.mGetTWAuthUrlReceiver, "tw");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// All four listeners are detached so replies arriving during the change do not call back
		// into this dying instance. The same State object is then handed to the next instance.
		mState.mReceiver.clearReceiver();
		mState.mGetAuthUrlReceiver.clearReceiver();
		mState.mGetTWAuthUrlReceiver.clearReceiver();
		mState.mAuthReturnReceiver.clearReceiver();

		return mState;
	}

	/**
	 * The network cases share one pattern. A non-OK result cancels. An OK result with no data is
	 * treated as success. An OK result whose "auth_code" is null or empty shows an error and
	 * cancels. Any other OK result sends the code to the service and leaves the activity open for
	 * the reply.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent result = new Intent();
		result.putExtra(NETWORK_ID, mNetworkId);
		switch (requestCode) {
			// Facebook connect for an existing account
			case Constants.FACEBOOK_LOGIN:
				if (resultCode == RESULT_OK) {
					if (data == null) {
						PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
						setResult(resultCode, result);
						finish();
						break;
					}
					mNetworkAuthCode = data.getStringExtra("auth_code");
					if (StringUtil.isNullOrEmpty(mNetworkAuthCode)) {
						showError("Empty authentication token");
						setResult(RESULT_CANCELED, result);
						finish();
						break;
					}
					ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(getApplicationContext());
					serviceHelper.authReturnFacebook(mState.mAuthReturnReceiver, mNetworkAuthCode);
				}
				else {
					setResult(RESULT_CANCELED, result);
					finish();
				}
				break;

			// Twitter login
			case Constants.TWITTER_LOGIN:
				if (resultCode == RESULT_OK) {
					if (data == null) {
						setResult(resultCode, result);
						finish();
						break;
					}
					mNetworkAuthCode = data.getStringExtra("auth_code");
					if (StringUtil.isNullOrEmpty(mNetworkAuthCode)) {
						showError("Empty authentication token");
						setResult(RESULT_CANCELED, result);
						finish();
						break;
					}
					ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(getApplicationContext());
					// The reply arrives on mAuthReturnListener, which for a new twitter
					// registration sends the user to the username picker.
					serviceHelper.authReturnTwitter(mState.mAuthReturnReceiver, mNetworkAuthCode);
				}
				else {
					setResult(RESULT_CANCELED, result);
					finish();
				}
				break;

			// Facebook login
			case Constants.LOGIN_WITH_FACEBOOK:
				if (resultCode == RESULT_OK) {
					if (data == null) {
						PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
						setResult(resultCode, result);
						finish();
						break;
					}
					mNetworkAuthCode = data.getStringExtra("auth_code");
					if (StringUtil.isNullOrEmpty(mNetworkAuthCode)) {
						showError("Empty authentication token");
						setResult(RESULT_CANCELED, result);
						finish();
						break;
					}
					ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(getApplicationContext());
					// A full login through loginWithNetwork; the reply goes to mReceiver and so to
					// onReceiveResult. The last argument, a username, is null for fb.
					serviceHelper.loginWithNetwork(mState.mReceiver, "fb", mNetworkAuthCode, null);
				}
				else {
					setResult(RESULT_CANCELED, result);
					finish();
				}
				break;

			// AOL login
			case Constants.AOL_LOGIN:
				if (resultCode == RESULT_OK) {
					if (data == null) {
						PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
						setResult(resultCode, result);
						finish();
						break;
					}
					mNetworkAuthCode = data.getStringExtra("auth_code");
					// AOL is the only flow whose login screen also supplies a username; it is
					// forwarded to loginWithNetwork.
					mUsername = data.getStringExtra("auth_username");
					if (StringUtil.isNullOrEmpty(mNetworkAuthCode)) {
						showError("Empty authentication token");
						setResult(RESULT_CANCELED, result);
						finish();
						break;
					}
					ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(getApplicationContext());
					serviceHelper.loginWithNetwork(mState.mReceiver, "aol", mNetworkAuthCode, mUsername);
				}
				else {
					setResult(RESULT_CANCELED, result);
					finish();
				}
				break;

			// username picked
			case Constants.PICK_USER_ACTIVITY:
				// The picker's own result code is passed through unchanged. Its auto-follow and
				// network extras are copied over only when it returned data.
				if (data != null) {
					boolean mAutoFollow = data.getBooleanExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.AUTO_FOLLOW_FRIENDS", false);
					String network = data.getStringExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK");
					result.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.AUTO_FOLLOW_FRIENDS", mAutoFollow);
					result.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK", network);
				}

				setResult(resultCode, result);
				finish();
				break;
		}

	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		Intent result = new Intent();
		// The whole reply bundle is copied into the result, so the caller receives the reply
		// fields alongside NETWORK_ID.
		result.putExtras(resultData);
		result.putExtra(NETWORK_ID, mNetworkId);
		// Non-null when the reply bundle carries a server error, even under STATUS_FINISHED.
		ErrorData errData = ErrorData.createFromBundle(resultData);
		switch (resultCode) {
			case SyncService.STATUS_ERROR:
				showError(resultData.getString(android.content.Intent.EXTRA_TEXT));
				setResult(RESULT_CANCELED, result);
				finish();
				break;
			case SyncService.STATUS_FINISHED:
				if (resultData != null) {
					// Only replies whose METHOD_ID is LOGIN_WITH_NETWORK are handled here.
					int type = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
					switch (type) {
						// network login
						case SyncService.LOGIN_WITH_NETWORK:
							boolean newReg = resultData.getBoolean("_is_new_network_registration");
							String uid = resultData.getString("id");
							String auth = resultData.getString("user_auth_hash");
							mUsername = resultData.getString("username");
							if (errData == null) {
								// case: create account with network
								if (newReg) {
									if (mLoginWithAOL || mLoginWithFB) {
										if (!StringUtil.isNullOrEmpty(uid) && !StringUtil.isNullOrEmpty(auth)) {
											ProfileManager.get(getApplicationContext()).completeAuth(uid, auth);
										}

										pickUsernameForResult(resultData);
									}
									else {
										Intent findFriends = new Intent(this, FindFriendsActivity.class);
										startActivity(findFriends);
										setResult(RESULT_OK, result);

										PreferenceStore.savePrefBoolean(AuthActivity.this, "configHasUserPickedUsername", true);
										finish();
									}
								}
								// case: existing network account
								else {
									if (!StringUtil.isNullOrEmpty(uid) && !StringUtil.isNullOrEmpty(auth)) {
										ProfileManager.get(getApplicationContext()).completeAuth(uid, auth);
									}
									PreferenceStore.savePrefBoolean(this, "configHasUserPickedUsername", true);
									setResult(RESULT_OK, result);
									finish();
								}
							}
							else if (errData.getCode() == Constants.ERR_NETWORK_USERNAME_EXISTS || errData.getCode() == Constants.ERR_NETWORK_USERNAME_EMPTY) {
								pickUsernameForResult(resultData);
							}
							else {
								showError(errData.getMessage());
								setResult(RESULT_CANCELED, result);
								finish();
							}
							break;
					}
				}
				break;
		}
	}

	private void pickUsernameForResult(Bundle resultData) {
		// Forwards the whole reply bundle plus the auth code and network id. The code and network
		// are also saved to preferences under the configAuthCodeForUserPick and
		// configNetworkForUserPick keys.
		final Intent username = new Intent(this, PickUsernameActivity.class);
		ErrorData err = ErrorData.createFromBundle(resultData);
		username.putExtras(resultData);
		username.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK_AUTH_CODE", mNetworkAuthCode);
		username.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.NETWORK", mNetworkId);

		PreferenceStore.savePrefString(this, "configAuthCodeForUserPick", mNetworkAuthCode);
		PreferenceStore.savePrefString(this, "configNetworkForUserPick", mNetworkId);

		if (err == null) {
			username.putExtra("com.garrobex.mobile.playMusic.ui.PickUsernameActivity.USERNAME", mUsername);
			PreferenceStore.savePrefString(this, "configUsernameForUserPick", mUsername);
		}

		// The picker's result returns to onActivityResult under PICK_USER_ACTIVITY, which finishes
		// this activity with that result.
		startActivityForResult(username, Constants.PICK_USER_ACTIVITY);
	}

	private void showError(String msg) {
		// R.string.error is used as a format string with msg substituted; a null msg is printed by
		// String.format as "null".
		Toast.makeText(this, String.format(getString(R.string.error), msg), Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles the twitter auth-URL reply. A service error, a server error, or a missing "data"
	 * parcelable cancels the flow. Otherwise NetworkLoginActivity opens with request code 56 when
	 * the twitter flag is set or mNetworkId is "tw", case-insensitive.
	 */
	private DetachableResultReceiver.Receiver	mGetTWAuthUrlListener	= new DetachableResultReceiver.Receiver() {
																			public void onReceiveResult(int resultCode, Bundle resultData) {
																				final Intent result = new Intent();
																				result.putExtra(NETWORK_ID, mNetworkId);
																				switch (resultCode) {
																					case SyncService.STATUS_ERROR:
																						showError(resultData.getString(android.content.Intent.EXTRA_TEXT));
																						setResult(RESULT_CANCELED, result);
																						finish();
																						break;
																					case SyncService.STATUS_FINISHED:
																						ErrorData errData = ErrorData.createFromBundle(resultData);
																						final GetAuthUrlData data = (GetAuthUrlData) resultData.getParcelable("data");
																						if (errData != null || data == null) {
																							if (errData != null) {
																								showError(errData.getMessage());
																							}
																							setResult(RESULT_CANCELED, result);
																							finish();
																							break;
																						}

																						int reqCode = 0;
																						if (mLoginWithTwitter || mNetworkId.equalsIgnoreCase("tw")) {
																							reqCode = 56;
																							launchNetworkLoginActivity(data, reqCode);
																						}

																						break;
																				}
																			}
																		};

	/**
	 * Same checks as the twitter listener. The request code follows flag priority: twitter 56,
	 * then fb 74, else 55. For example, mLoginWithFB true with mLoginWithTwitter false gives 74.
	 * That code decides which onActivityResult case receives the login screen's answer.
	 */
	private DetachableResultReceiver.Receiver	mGetAuthUrlListener		= new DetachableResultReceiver.Receiver() {
																			public void onReceiveResult(int resultCode, Bundle resultData) {
																				final Intent result = new Intent();
																				result.putExtra(NETWORK_ID, mNetworkId);
																				switch (resultCode) {
																					case SyncService.STATUS_ERROR:
																						showError(resultData.getString(android.content.Intent.EXTRA_TEXT));
																						setResult(RESULT_CANCELED, result);
																						finish();
																						break;
																					case SyncService.STATUS_FINISHED:
																						ErrorData errData = ErrorData.createFromBundle(resultData);
																						final GetAuthUrlData data = (GetAuthUrlData) resultData.getParcelable("data");
																						if (errData != null || data == null) {
																							if (errData != null) {
																								showError(errData.getMessage());
																							}
																							setResult(RESULT_CANCELED, result);
																							finish();
																							break;
																						}

																						int reqCode = 0;
																						if (mLoginWithTwitter) {
																							reqCode = 56;
																						}
																						else if (mLoginWithFB) {
																							reqCode = 74;
																						}
																						else {
																							reqCode = 55;
																						}

																						launchNetworkLoginActivity(data, reqCode);
																						break;
																				}
																			}
																		};

	/**
	 * Handles replies to authReturnFacebook and authReturnTwitter. The fb and twitter blocks are
	 * independent ifs, and a final block covers the case where neither flag is set.
	 */
	private DetachableResultReceiver.Receiver	mAuthReturnListener		= new DetachableResultReceiver.Receiver() {
																			public void onReceiveResult(int resultCode, Bundle resultData) {
																				final Intent result = new Intent();
																				result.putExtra(NETWORK_ID, mNetworkId);
																				switch (resultCode) {
																					case SyncService.STATUS_ERROR:
																						showError(resultData.getString(android.content.Intent.EXTRA_TEXT));
																						setResult(RESULT_CANCELED, result);
																						finish();
																						break;
																					case SyncService.STATUS_FINISHED:
																						ErrorData errData = ErrorData.createFromBundle(resultData);
																						if (errData != null) {
																							showError(errData.getMessage());
																							break;
																						}

																						// Stays true unless an fb token is saved; it then
																						// chooses RESULT_CANCELED over RESULT_OK.
																						boolean logout = true;

																						if (mLoginWithFB) {
																							String oauthToken = resultData.getString("oauth_token");
																							if (!StringUtil.isNullOrEmpty(oauthToken)) {
																								ProfileManager.get(getApplicationContext()).saveFacebookAuthToken(oauthToken);
																								logout = false;
																								PreferenceStore.savePrefBoolean(AuthActivity.this, "configHasUserPickedUsername", true);
																							}
																							else
																								showError("Empty authentication token");

																							setResult((logout ? RESULT_CANCELED : RESULT_OK), result);
																							finish();
																						}

																						if (mLoginWithTwitter) {
																							// For twitter, the user_auth_hash serves as both the
																							// saved twitter token and the hash passed with "id"
																							// to completeAuth.
																							String oauthToken = resultData.getString("user_auth_hash");
																							if (!StringUtil.isNullOrEmpty(oauthToken)) {
																								String uid = resultData.getString("id");
																								mUsername = resultData.getString("username");

																								ProfileManager.get(getApplicationContext()).saveTwitterAuthToken(oauthToken);

																								ProfileManager.get(getApplicationContext()).completeAuth(uid, oauthToken);
																								// A new network registration still needs a username,
																								// so the picker runs before the activity finishes.
																								boolean nickNeeded = resultData.getBoolean("_is_new_network_registration");
																								if (nickNeeded) {
																									pickUsernameForResult(resultData);
																								}
																								else {
																									PreferenceStore.savePrefBoolean(AuthActivity.this, "configHasUserPickedUsername", true);
																									setResult(RESULT_OK, result);
																									finish();
																								}
																							}
																							else {
																								showError("Empty authentication token");
																								setResult((logout ? RESULT_CANCELED : RESULT_OK), result);
																								finish();
																							}
																						}

																						// Reached when the flow began from the profile check
																						// rather than a login flag; any finished reply
																						// without an error counts as success.
																						if (!mLoginWithFB && !mLoginWithTwitter) {
																							setResult(RESULT_OK, result);
																							finish();
																						}
																						break;
																				}
																			}
																		};

	/**
	 * The GetAuthUrlData goes to NetworkLoginActivity as the "data" extra; its result returns to
	 * onActivityResult under requestCode.
	 */
	private void launchNetworkLoginActivity(GetAuthUrlData data, int requestCode) {
		Intent i = new Intent(this, NetworkLoginActivity.class);
		i.putExtra("data", data);
		startActivityForResult(i, requestCode);
	}

	@SuppressWarnings("unused")
	private void launchTwitterLoginActivity() {
		Intent i = new Intent(this, TwitterLoginActivity.class);
		startActivityForResult(i, Constants.TWITTER_LOGIN);
	}

	/**
	 * Its result returns under Constants.AOL_LOGIN, where "auth_code" and "auth_username" are
	 * read.
	 */
	private void launchAOLLoginActivity() {
		Intent i = new Intent(this, AOLLoginActivity.class);
		startActivityForResult(i, Constants.AOL_LOGIN);
	}
}
