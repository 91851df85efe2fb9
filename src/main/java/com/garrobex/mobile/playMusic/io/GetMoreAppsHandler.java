/*
 * Reads an RSS-like XML feed with a pull parser and builds one insert into the MoreApps table for
 * each item element, filling title, image, description and link from its child tags. All rows of
 * one parse share a single timestamp. A delete appended at the end removes rows with an older
 * timestamp, so when the batch is applied in order it replaces the previous feed.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link XmlHandler} that parses the "more apps" feed into
 * {@link Contract.MoreApps}.
 */
public class GetMoreAppsHandler extends XmlHandler {
	/**
	 * Always true here; when set, parse appends the delete of stale rows after all inserts.
	 */
	private boolean mCleanup = true;

	public GetMoreAppsHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(XmlPullParser parser,
			ContentResolver resolver) throws XmlPullParserException, IOException {
		ArrayList<ContentProviderOperation> batch = null;

		// Taken once so that every item and the cleanup selection use the same value.
		long timeStamp = System.currentTimeMillis();
		ContentProviderOperation.Builder builder = null;
		try {

			boolean endReached = false;

			int event = parser.getEventType();
			// Parsing stops at the end of the document or at the closing channel tag, whichever
			// comes first.
			while (event != XmlPullParser.END_DOCUMENT && !endReached) {
				String tag = null;
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					batch = Lists.newArrayList();
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// Each item start begins a new insert, and child tags seen before any item are
					// ignored because builder is still null.
					if (tag.equalsIgnoreCase("item")) {
						builder = ContentProviderOperation
								.newInsert(Contract.MoreApps.CONTENT_URI);
					} else if (builder != null) {
						if (tag.equalsIgnoreCase("title")) {
							String title = parser.nextText();
							title = UnescapeHTML.unescapeHTML(title, 0);
							builder.withValue("title", title);
						} else if (tag.equalsIgnoreCase("description")) {
							String description = parser.nextText();
							
							// the image URL is the first quoted value, the text follows the last tag
							int start = description.indexOf("\"");
							int end = description.indexOf("\"", start + 1);
							String strImage = (start >= 0 && end > start) ? description.substring(start + 1,
									end).trim() : "";
							// lastIndexOf returns -1 when there is no '>', so the +1 makes the
							// whole text the description. For example, <img src="a.png"/>Great app
							// gives the image a.png and the description Great app.
							String strData = description.substring(
									description.lastIndexOf(">") + 1,
									description.length()).trim();
							strData = UnescapeHTML.unescapeHTML(strData, 0);
							
							builder.withValue("image", strImage);
							builder.withValue("description", strData);
						} else if (tag.equalsIgnoreCase("link")) {
							String link = parser.nextText();
							builder.withValue("link", link);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.equalsIgnoreCase("item") && builder != null) {
						builder.withValue("timestamp", timeStamp);
						batch.add(builder.build());
					} else if (tag.equalsIgnoreCase("channel")) {
						endReached = true;
					}
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// Any parse failure, including XmlPullParserException and IOException, is rethrown
			// unchecked with the original as its cause.
			throw new RuntimeException(e);
		}

		if (mCleanup) {
			ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation
					.newDelete(Contract.MoreApps.CONTENT_URI);
			// For example, if the previous load was stamped 1000 and this one 2000, rows stamped
			// 1000 are deleted and the new rows stamped 2000 remain.
			deleteBuilder.withSelection("timestamp < ? ",
					new String[] { String.valueOf(timeStamp).toString() });
			batch.add(deleteBuilder.build());
		}

		return batch;
	}

}
