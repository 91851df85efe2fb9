/*
 * Converts a JSON genre tree into inserts for the ShoutcastGenre table, or into an ErrorData when
 * the response has no data object. Each top-level genre is inserted first. When it has sub-genres,
 * a synthetic all-stations row and one row per sub-genre follow it, so the batch order mirrors the
 * tree. All rows share one timestamp, and a final delete removes rows stamped earlier, which
 * replaces the previous list when the batch is applied in order.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.os.Bundle;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link JSONHandler} that parses the Shoutcast genre list into
 * {@link Contract.ShoutcastGenre}.
 */
public class GetShoutcastGenreListHandler extends JSONHandler {

	private static final String STATUSCODE = "statusCode";
	private static final String STATUSTEXT = "statusText";
	private static final String STATUSDETAILTEXT = "statusDetailText";

	private static final String PARENTID = "parentid";
	private static final String ID = "id";
	private static final String HASCHILDREN = "haschildren";
	private static final String NAME = "name";
	private static final String GENRELIST = "genrelist";
	private static final String GENRE = "genre";

	/**
	 * Always true here; it controls whether the delete of stale rows is appended.
	 */
	private boolean mCleanup = true;

	public GetShoutcastGenreListHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject object,
			ContentResolver resolver) throws XmlPullParserException,
			IOException, JSONException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		long timeStamp = System.currentTimeMillis();

		if (object != null) {
			JSONObject response = object.optJSONObject("response");

			if (response != null) {

				JSONObject data = response.optJSONObject("data");
				if (data != null) {

					// Without a genrelist key nothing is inserted and the cleanup is skipped, so
					// the stored genres stay as they were.
					if (data.has(GENRELIST)) {
						JSONObject genrelist = data.optJSONObject(GENRELIST);

						// getJSONArray throws JSONException when genre is missing or not an array,
						// and the parse ends with that exception.
						JSONArray array = genrelist.getJSONArray(GENRE);

						if (array != null) {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject entry = array.optJSONObject(i);

								parsePrimaryGenreItem(batch, entry, timeStamp);
							}
						}

						// Added after all inserts, so only rows from earlier parses, which have a
						// smaller timestamp, are deleted.
						if (mCleanup) {
							ContentProviderOperation.Builder deleteShoutcastGenreBuilder = ContentProviderOperation
									.newDelete(Contract.ShoutcastGenre.CONTENT_URI);
							deleteShoutcastGenreBuilder
									.withSelection(
											"timestamp < ?",
											new String[] { String
													.valueOf(timeStamp)
													.toString() });
							batch.add(deleteShoutcastGenreBuilder.build());
						}
					}

				} else {

					// A response without data is treated as an error. The status code, severity 0
					// and a message built as statusText, a colon and statusDetailText are stored
					// in mErrorData, and the batch stays empty. For example, the status text Bad
					// Request with the detail missing id gives the message Bad Request: missing
					// id.
					Bundle errorBundle = new Bundle();

					int statusCode = response.optInt(STATUSCODE);
					String statusText = response.optString(STATUSTEXT);
					String statusDetailText = response
							.optString(STATUSDETAILTEXT);

					String err = statusText + ": " + statusDetailText;

					errorBundle.putInt("error_code", statusCode);
					errorBundle.putInt("error_severity", 0);
					errorBundle.putString("error_message", err);

					mErrorData = ErrorData.createFromBundle(errorBundle);

				}
			}
		}

		return batch;

	}

	private void parsePrimaryGenreItem(
			ArrayList<ContentProviderOperation> batch, JSONObject entry,
			long timeStamp) throws JSONException, IOException,
			XmlPullParserException {
		if (entry != null) {
			ContentProviderOperation.Builder insertBuilder = ContentProviderOperation
					.newInsert(Contract.ShoutcastGenre.CONTENT_URI);
			insertBuilder.withValue("id", entry.optInt(ID));
			insertBuilder.withValue("parentid", entry.optInt(PARENTID));
			insertBuilder.withValue("haschildren",
					entry.optBoolean(HASCHILDREN));
			insertBuilder.withValue("name",
					UnescapeHTML.unescapeHTML(entry.optString(NAME), 0));
			insertBuilder.withValue("timestamp", timeStamp);

			// Stays 0 when the entry has no genrelist. Otherwise it is the number of sub-genre
			// elements, including any non-object elements that parseSecondaryGenreItem later
			// skips.
			int childrenCount = 0;
			JSONArray array = null;

			if (entry.has(GENRELIST)) {
				array = entry.optJSONObject(GENRELIST).getJSONArray(GENRE);
				if (array != null)
					childrenCount = array.length();
			}

			insertBuilder.withValue("childrencount", childrenCount);

			batch.add(insertBuilder.build());

			// For example, genre id 5 with three sub-genres yields five inserts in this order: the
			// genre with childrencount 3, the all-stations row with id -1 and parentid 5, then the
			// three sub-genres.
			if (childrenCount > 0) {

				// an "all stations" entry precedes the sub-genres
				addAllStationGenreItem(batch, entry.optInt(ID), timeStamp);

				for (int i = 0; i < childrenCount; i++) {
					JSONObject subentry = array.optJSONObject(i);
					parseSecondaryGenreItem(batch, subentry, timeStamp);
				}
			}
		}
	}

	/**
	 * Sub-genres are stored as leaves with childrencount 0, and any genrelist they carry is not
	 * read.
	 */
	private void parseSecondaryGenreItem(
			ArrayList<ContentProviderOperation> batch, JSONObject entry,
			long timeStamp) throws JSONException, IOException,
			XmlPullParserException {
		if (entry != null) {
			ContentProviderOperation.Builder insertBuilder = ContentProviderOperation
					.newInsert(Contract.ShoutcastGenre.CONTENT_URI);
			insertBuilder.withValue("id", entry.optInt(ID));
			insertBuilder.withValue("parentid", entry.optInt(PARENTID));
			insertBuilder.withValue("haschildren",
					entry.optBoolean(HASCHILDREN));
			insertBuilder.withValue("name", entry.optString(NAME));

			insertBuilder.withValue("timestamp", timeStamp);

			insertBuilder.withValue("childrencount", 0);

			batch.add(insertBuilder.build());
		}
	}

	/**
	 * Uses id -1 for every synthetic row, so these rows differ only by parentid. The name comes
	 * from the app's string resources through Globals.sRes.
	 */
	private void addAllStationGenreItem(
			ArrayList<ContentProviderOperation> batch, int id, long timeStamp)
			throws JSONException, IOException, XmlPullParserException {
		ContentProviderOperation.Builder insertBuilder = ContentProviderOperation
				.newInsert(Contract.ShoutcastGenre.CONTENT_URI);
		insertBuilder.withValue("id", -1);
		insertBuilder.withValue("parentid", id);
		insertBuilder.withValue("haschildren", false);
		insertBuilder.withValue("name",
				Globals.sRes
						.getString(R.string.shoutcast_genres_list_all));

		insertBuilder.withValue("timestamp", timeStamp);

		insertBuilder.withValue("childrencount", 0);

		batch.add(insertBuilder.build());
	}

}
