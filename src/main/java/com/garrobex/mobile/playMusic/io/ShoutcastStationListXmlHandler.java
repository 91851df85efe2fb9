/*
 * Streams a station-list XML document into insert operations for the ShoutcastStation table, one
 * per `station` element. It can also append a delete that clears older rows with the same tag. A
 * `station` start tag opens a builder and copies its non-empty attributes into columns. The
 * matching end tag adds the handler-wide columns (genre category, search key, tag, one shared
 * timestamp, user id) and adds the insert to the batch. Parsing stops at `</stationlist>` or the
 * end of the document. Because the delete matches only timestamps strictly older than the shared
 * one, rows inserted in the same run survive it.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShoutcastStationListXmlHandler extends XmlHandler {

	/**
	 * True by default; only the boolean constructor can turn the trailing delete off.
	 */
	private boolean mCleanup = true;
	private String mTag;
	private String mSearchKey;
	private String mUserId;
	private String mGenreCategory;
	
	public ShoutcastStationListXmlHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	public ShoutcastStationListXmlHandler(String tag, String userId) {
		super("com.garrobex.mobile.playMusic");
		mTag = tag;
		mUserId = userId;
	}
	
	/**
	 * `tag` must not be null here, since `equals` is called on it. The key goes to `mSearchKey`
	 * for "search" and to `mGenreCategory` for "genre", and is ignored for any other tag.
	 */
	public ShoutcastStationListXmlHandler(String tag, String userId, String key) {
		super("com.garrobex.mobile.playMusic");
		mTag = tag;
		mUserId = userId;
		
		if (tag.equals("search"))
		{
			mSearchKey = key;
		}
		else if (tag.equals("genre"))
		{
			mGenreCategory = key;
		}
	}	

	public ShoutcastStationListXmlHandler(boolean cleanUp) {
		super("com.garrobex.mobile.playMusic");
		mCleanup = cleanUp;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(XmlPullParser parser,
			ContentResolver resolver) throws XmlPullParserException,
			IOException {

		ArrayList<ContentProviderOperation> batch = null;

		ContentProviderOperation.Builder builder = null;
		
		// Read once before parsing, so every insert of this run shares one value and the cleanup
		// can tell new rows from old ones.
		long timeStamp = System.currentTimeMillis();
		try {
			int type;

			boolean done = false;

			String tag = null;
			
			// Starts from the parser's current event and stops at the end of the document or once
			// `done` is set at `</stationlist>`, so anything after that closing tag is not read.
			for (type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT
					&& !done; type = parser.next()) {
				switch (type) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();

					if (tag.equalsIgnoreCase(Columns.STATION)) {
						builder = ContentProviderOperation
								.newInsert(Contract.ShoutcastStation.CONTENT_URI);
						
						String temp = parser.getAttributeValue(null,
								"name");
					
						if (!StringUtil.isNullOrEmpty(temp)) {
							// Removes the first occurrence of the member-station suffix, with the
							// dot escaped for the regex. For example, "Jazz FM - a SHOUTcast.com
							// member station" becomes "Jazz FM". If nothing remains, no name
							// column is set.
							temp = temp
									.replaceFirst(
											" - a SHOUTcast\\.com member station",
											"");

							if (!StringUtil.isNullOrEmpty(temp)) {
								temp = UnescapeHTML.unescapeHTML(temp, 0);
								builder.withValue(
										"name", temp);
							}
						}

						temp = parser.getAttributeValue(null,
								"id");

						if (!StringUtil.isNullOrEmpty(temp)) {
							builder.withValue("id",
									temp);
						}		
						
						temp = parser.getAttributeValue(null,
								"br");

						if (!StringUtil.isNullOrEmpty(temp)) {
							builder.withValue("br",
									temp);
						}	
						
						temp = parser.getAttributeValue(null,
								"ct");

						if (!StringUtil.isNullOrEmpty(temp)) {
							
							// A bare "-" is stored as an empty string, while a missing or empty
							// `ct` attribute leaves the column unset.
							if (temp.equalsIgnoreCase("-"))
							{
								temp="";
							}
							
							temp = UnescapeHTML.unescapeHTML(temp, 0);
							builder.withValue("ct",
									temp);
						}	
						
						temp = parser.getAttributeValue(null,
								"lc");

						if (!StringUtil.isNullOrEmpty(temp)) {
							builder.withValue("lc",
									temp);
						}		
						
						temp = parser.getAttributeValue(null,
								"mt");

						if (!StringUtil.isNullOrEmpty(temp)) {
							builder.withValue("mt",
									temp);
						}								

						temp = parser.getAttributeValue(null,
								"genre");

						if (!StringUtil.isNullOrEmpty(temp)) {
							builder.withValue("genre",
									temp);
						}							
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();

					if (tag.equalsIgnoreCase(Columns.STATION)) {

						if (builder != null) {
							
							// Fields not given at construction go in as null values, so rows from
							// the no-argument constructor have null tag, search key, genre
							// category and user id.
							builder.withValue("genrecategory", mGenreCategory);
							builder.withValue("searchkey", mSearchKey);
							builder.withValue("tag", mTag);
							builder.withValue(
									"timestamp",
									timeStamp);
							builder.withValue("userid", mUserId);
							batch.add(builder.build());
						}

					} else if (tag.equalsIgnoreCase("stationlist")) {
						done = true;
					}

					break;
				// The batch exists only after this event, so the parser must be handed over
				// positioned at the document start; later adds and the cleanup delete rely on the
				// list created here.
				case XmlPullParser.START_DOCUMENT:
					batch = Lists.newArrayList();
					break;
				}
			}
		} catch (Exception e) {
			// Every failure, including `XmlPullParserException` and `IOException`, is rethrown
			// unchecked, so callers see a `RuntimeException` rather than the declared exceptions.
			throw new RuntimeException(e);
		}

		// The delete is scoped by tag only, not by user id, search key or genre. With tag "genre"
		// and timestamp 1000, it removes every row tagged "genre" older than 1000, and this run's
		// rows at exactly 1000 stay. With no tag, it targets rows whose tag is NULL.
		if (mCleanup) {
			ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation
					.newDelete(Contract.ShoutcastStation.CONTENT_URI);

			if (mTag == null) {
				deleteBuilder
						.withSelection(
								"timestamp < ? AND tag IS NULL ",
								new String[] {
										Long.valueOf(timeStamp).toString() });
			} else {
				deleteBuilder
						.withSelection(
								"timestamp < ? AND tag = ? ",
								new String[] {
										Long.valueOf(timeStamp).toString(), mTag });
			}

			batch.add(deleteBuilder.build());
		}
		
		return batch;
	}

	/**
	 * Holds the element name matched case-insensitively at both start and end tags.
	 */
	private interface Columns {
		final String STATION = "station";
	}
}
