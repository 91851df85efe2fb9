/*
 * Parses the likes of one feed item into Like table inserts, together with the user operations
 * that a UserHandler produces for each liker. parse finds the likes array either under
 * response.data or directly on the given object. For each like, parseLikes emits the user's
 * operations first and then the like row that refers to that user's id. A timestamp delete
 * appended at the end replaces likes from earlier parses.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.util.Log;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link JSONHandler} that parses likes into {@link Contract.Like}.
 */
public class LikesHandler extends JSONHandler {

	private static final String LIKES = "likes";
	private static final String USER = "user";

	private boolean mCleanup;
	private String mFeedId;

	public LikesHandler(String feedId) {
		// Cleanup is on by default.
		this(feedId, true);
	}

	public LikesHandler(String feedId, boolean cleanup) {
		super("com.garrobex.mobile.playMusic");
		mCleanup = cleanup;

		mFeedId = feedId;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object,
			ContentResolver resolver) throws IOException, JSONException,
			XmlPullParserException {
		super.parse(object, resolver);
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		JSONObject dataObject = null;
		// Nothing is parsed when mErrorData is already set, which leaves the batch empty.
		if (mErrorData == null) {
			if (object != null) {

				// With no response wrapper the object itself is taken as the data, so both a full
				// reply and a bare object that holds likes are accepted.
				if (object.has("response")) {
					JSONObject response = object.getJSONObject("response");
					Log.v("HANDLER", response.toString());
					if (response != null) {
						if (response.optJSONObject("data") != null)
							dataObject = response.getJSONObject("data");
					}
				} else
					dataObject = object;

				if (dataObject != null) {
					if (dataObject.has(LIKES)) {
						JSONArray likes = dataObject.getJSONArray(LIKES);
						if (likes != null) {
							parseLikes(resolver, batch, likes);
						}
					}
				}

			}
		}

		return batch;
	}

	private void parseLikes(ContentResolver resolver,
			ArrayList<ContentProviderOperation> batch, JSONArray likes)
			throws JSONException, IOException, XmlPullParserException {

		final int likesLength = likes.length();

		long timeStamp = System.currentTimeMillis();

		for (int k = 0; k < likesLength; k++) {
			// getJSONObject throws JSONException for an element that is not an object, and
			// getJSONObject(USER) throws when the user key is missing; either one ends the whole
			// parse.
			JSONObject likeDetails = likes.getJSONObject(k);

			if (likeDetails != null) {
				JSONObject user = likeDetails.getJSONObject(USER);
				
				if(user != null){
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Contract.Like.CONTENT_URI);

					builder.withValue("feed_id", mFeedId);
					
					UserHandler handler = new UserHandler();
					// The user's operations go into the batch before the like insert, and
					// getUserId is read only after parse, so it gives this user's id.
					batch.addAll(handler.parse(user, resolver));
					
					builder.withValue("user_id", handler.getUserId());
					
					builder.withValue("city",
							likeDetails.optString("city"));
					builder.withValue("country",
							likeDetails.optString("country"));
					builder.withValue("state",
							likeDetails.optString("state"));

					builder.withValue("timestamp", timeStamp);
					// The position k keeps the order in which the likes arrived.
					builder.withValue("position", k);

					batch.add(builder.build());

				}
			}
		}

		if (mCleanup) {
			ContentProviderOperation.Builder deleteLikeBuilder = ContentProviderOperation
					.newDelete(Contract.Like.CONTENT_URI);
			// The selection filters only on timestamp, so every Like row older than this parse is
			// removed, whatever its feed_id.
			deleteLikeBuilder.withSelection("timestamp < ?",
					new String[] { String.valueOf(timeStamp).toString() });
			batch.add(deleteLikeBuilder.build());
		}
	}

}
