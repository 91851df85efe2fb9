/*
 * Turns a user JSON payload into provider inserts: one row in the network table for each linked
 * social account, followed by one row in the user table. The payload is either wrapped as
 * response.data.user_data, together with an auth hash, an OAuth token and optional network_data,
 * or it is a bare user object. Ids, the auth hash and flags are also copied into the inherited
 * result bundle. The network profile fields go only onto the network row whose type matches the
 * type given to the constructor.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.ParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class UserHandler extends JSONHandler {
	private String mUserId;
	private String mAuthHash;
	private String mOAuthToken;
	/**
	 * Set from the wrapped payload before the user item is parsed, so the network rows built
	 * during that parse can read it.
	 */
	private JSONObject mNetworkData;
	/**
	 * Picks which single network row receives the network_data profile fields; it stays null with
	 * the no-argument constructor, and then no row gets them.
	 */
	private String mNetworkType;

	private static final String SOCIAL = "social";

	private static final String USER_DATA = "user_data";

	private static final String STATS = "stats";

	private static final String NETWORK_DATA = "network_data";

	public static final String FB = "fb";
	public static final String TW = "tw";
	public static final String AOL = "aol";

	public UserHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	public UserHandler(String networkType) {
		super("com.garrobex.mobile.playMusic");
		mNetworkType = networkType;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject jsonObject, ContentResolver resolver) throws IOException, JSONException, XmlPullParserException {
		super.parse(jsonObject, resolver);

		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (jsonObject != null) {
			// optJSONObject returns null when "response" is absent, and that case is handled as a
			// bare user object below.
			final JSONObject jResponse = jsonObject.optJSONObject("response");
			if (jResponse != null) {
				final JSONObject jData = jResponse.optJSONObject("data");
				if (jData != null) {

					mAuthHash = jData.optString("user_auth_hash");

					mResultBundle.putString("user_auth_hash", mAuthHash);

					mNetworkData = jData.optJSONObject(NETWORK_DATA);

					mOAuthToken = jData.optString("oauth_token");

					mResultBundle.putString("oauth_token", mOAuthToken);

					// When user_data is missing, no user insert is made, but the auth hash and
					// token are still placed in the bundle.
					if (jData.has(USER_DATA)) {
						final JSONObject jUserData = jData.getJSONObject(USER_DATA);
						parseUserItem(resolver, batch, jUserData, false);
					}
				}
			} else {
				parseUserItem(resolver, batch, jsonObject, false);
			}
		}

		return batch;
	}

	/**
	 * Builds the user insert and any network inserts into the caller's batch. isBlocked is only
	 * the fallback for "_user_is_blocked" when the JSON lacks that key.
	 */
	public void parseUserItem(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, JSONObject jObject, boolean isBlocked) {

		// mUserId is set first because parseSocialNetworkItem reads it for each network row built
		// below.
		mUserId = ParserUtils.sanitizeId(jObject.optString("id"));

		final String username = jObject.optString("username");

		mResultBundle.putString("id", mUserId);

		mResultBundle.putBoolean("_is_new_network_registration", jObject.optBoolean("_is_new_network_registration", false));

		mResultBundle.putString("username", username);

		final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Contract.User.CONTENT_URI);
		//general
		builder.withValue("id", mUserId);

		builder.withValue("city", jObject.optString("city"));
		builder.withValue("country", jObject.optString("country"));
		builder.withValue("enabled", jObject.optBoolean("enabled"));
		builder.withValue("firstname", jObject.optString("firstname"));
		builder.withValue("lastname", jObject.optString("lastname"));
		builder.withValue("username", username);

		builder.withValue("last_login", jObject.optLong("last_login"));

		builder.withValue("state", jObject.optString("state"));
		builder.withValue("timezone", jObject.optString("timezone"));
		String email = jObject.optString("email");
		builder.withValue("email", email);

		builder.withValue("birthday", jObject.optString("birthday"));

		// Missing strings elsewhere become "" through optString; image spells that default out.
		builder.withValue("image", jObject.optString("image", ""));

		//flags

		boolean isFollowedBool = false;
		// Missing or non-boolean values give false, which is stored as short 0.
		if (jObject.has("_i_am_following")) {
			isFollowedBool = jObject.optBoolean("_i_am_following", false);
		}

		short isFollowed = isFollowedBool ? (short) 1 : (short) 0;

		builder.withValue("followed", isFollowed);

		boolean isUserBlocked = jObject.optBoolean("_user_is_blocked", isBlocked);

		builder.withValue("_user_is_blocked", isUserBlocked ? (short) 1 : (short) 0);

		boolean iAmBlocked = jObject.optBoolean("_i_am_blocked", false);

		builder.withValue("_i_am_blocked", iAmBlocked ? (short) 1 : (short) 0);

		//privacy flags

		boolean ICanViewProfile = jObject.optBoolean("_i_can_view_profile", false);

		builder.withValue("_i_can_view_profile", ICanViewProfile ? (short) 1 : (short) 0);

		boolean ProfileIsPrivate = jObject.optBoolean("_profile_is_private", false);

		builder.withValue("_profile_is_private", ProfileIsPrivate ? (short) 1 : (short) 0);

		boolean PendingRequestToFollowMe = jObject.optBoolean("_pending_request_to_follow_me", false);

		builder.withValue("_pending_request_to_follow_me", PendingRequestToFollowMe ? (short) 1
				: (short) 0);

		boolean IHavePendingRequestToFollowThisUser = jObject.optBoolean("_i_have_pending_request_to_follow_this_user", false);

		builder.withValue("_i_have_pending_request_to_follow_this_user",
				IHavePendingRequestToFollowThisUser ? (short) 1
						: (short) 0);

		// Kept as the raw int, unlike the boolean flags that are stored as short 1 or 0.
		builder.withValue("_is_network_login", jObject.optInt("_is_network_login", 0));

		builder.withValue("login_network", jObject.optString("login_network", ""));

		final JSONObject jSocial = jObject.optJSONObject(SOCIAL);

		short hasFb = 0;
		short hasTw = 0;
		short hasAol = 0;

		// A network counts as connected only when its key holds a JSON object, and each one found
		// adds its own insert before the user insert.
		if (jSocial != null) {

			//fb

			final JSONObject jFb = jSocial.optJSONObject(FB);
			if (jFb != null) {
				hasFb = 1;
				parseSocialNetworkItem(jFb, batch, FB);
			}

			final JSONObject jTw = jSocial.optJSONObject(TW);
			if (jTw != null) {
				hasTw = 1;
				parseSocialNetworkItem(jTw, batch, TW);
			}

			final JSONObject jAol = jSocial.optJSONObject(AOL);
			if (jAol != null) {
				hasAol = 1;
				parseSocialNetworkItem(jAol, batch, AOL);
			}
		}

		builder.withValue("facebook_connected", hasFb);
		builder.withValue("twitter_connected", hasTw);
		builder.withValue("aol_connected", hasAol);

		// Without a stats object, the count columns are left out of the insert entirely rather
		// than set to 0.
		final JSONObject jStats = jObject.optJSONObject(STATS);
		if (jStats != null) {
			final int playCount = jStats.optInt("play_count");
			final int shareCount = jStats.optInt("share_count");
			final int followerCount = jStats.optInt("follower_count");
			final int followingCount = jStats.optInt("following_count");

			builder.withValue("play_count", playCount);
			builder.withValue("share_count", shareCount);
			builder.withValue("follower_count", followerCount);
			builder.withValue("following_count", followingCount);

		}

		// The user insert is added last, after any network inserts from this call.
		batch.add(builder.build());
	}

	/**
	 * Inserts one network-table row that links mUserId to the account's id and token on the given
	 * network.
	 */
	private void parseSocialNetworkItem(JSONObject jObject, ArrayList<ContentProviderOperation> batch, String networkType) {

		final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Contract.Network.CONTENT_URI);

		builder.withValue("user_id", mUserId);
		builder.withValue("type", networkType);
		builder.withValue("network_user_id", jObject.optString("user_id"));

		builder.withValue("token", jObject.optString("token"));

		final long timeStamp = System.currentTimeMillis();

		// Only the network that matches the constructor's type gets the profile fields and
		// timestamp; for example, with "fb" given, a twitter entry still gets a row, but only with
		// id, type and token.
		if (mNetworkData != null && mNetworkType != null && mNetworkType.equals(networkType)) {
			builder.withValue("username", mNetworkData.optString("username"));
			builder.withValue("firstname", mNetworkData.optString("firstname"));
			builder.withValue("lastname", mNetworkData.optString("lastname"));
			builder.withValue("email", mNetworkData.optString("email"));
			builder.withValue("birthday", mNetworkData.optString("birthday"));
			builder.withValue("gender", mNetworkData.optString("gender"));
			builder.withValue("timestamp", timeStamp);
		}

		batch.add(builder.build());
	}

	/**
	 * Returns the id from the most recent parseUserItem call, or null before any.
	 */
	public String getUserId() {
		return mUserId;
	}

	public String getAuthHash() {
		return mAuthHash;
	}

}
