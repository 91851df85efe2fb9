/*
 * Turns an RSS-style XML feed into a batch of content-provider inserts into the show table, one
 * insert per item element. It pulls events until the document ends or the first closing channel
 * tag. Child tags of an item are mapped to columns, and some text values are HTML-unescaped or
 * quote-stripped. Every insert in a run is stamped with the same timestamp and the handler's tag.
 * Unless cleanup is off, a delete is then appended that removes older rows carrying the same tag,
 * so the table ends up holding only this feed's items.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SpinnerShowsXmlHandler extends XmlHandler {
	/**
	 * True for the no-argument and tag constructors, so those runs append the stale-row delete;
	 * only the boolean constructor can turn it off.
	 */
	private boolean mCleanup = true;
	/**
	 * Written onto every inserted row and used to scope the cleanup delete; it stays null unless
	 * the tag constructor is used.
	 */
	private String mTag;

	public SpinnerShowsXmlHandler() {
		super("com.garrobex.mobile.playMusic");
	}

	public SpinnerShowsXmlHandler(String tag) {
		super("com.garrobex.mobile.playMusic");
		mTag = tag;
	}

	public SpinnerShowsXmlHandler(boolean cleanup) {
		super("com.garrobex.mobile.playMusic");
		mCleanup = cleanup;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(XmlPullParser parser, final ContentResolver resolver) throws XmlPullParserException, IOException {

		ArrayList<ContentProviderOperation> batch = null;

		ContentProviderOperation.Builder builder = null;
		String name;
		int type;

		String val;

		// Taken once and shared by every insert and by the cleanup selection. For example, if this
		// run stamps 1000 and an earlier run stamped 900, the earlier rows match "timestamp <
		// 1000" and are deleted, while this run's rows are kept.
		long timestamp = System.currentTimeMillis();

		boolean itemChannel = false;

		try {
			type = parser.getEventType();
			// Stops at the first closing channel tag, so anything after it in the document is
			// never read.
			while (type != XmlPullParser.END_DOCUMENT && !itemChannel) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					// The batch exists only after a START_DOCUMENT event has been seen, and later
					// steps add to it.
					batch = Lists.newArrayList();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("item")) {
						// Each item starts a new insert builder; tags seen before the first item
						// are skipped because the builder is still null.
						builder = ContentProviderOperation.newInsert(Contract.Show.CONTENT_URI);
					} else if (builder != null) {
						if (name.equalsIgnoreCase("title")) {
							val = parser.nextText();
							val=UnescapeHTML.unescapeHTML(val, 0);
							builder.withValue("title", val);
						} else if (name.equalsIgnoreCase("description")) {
							val = parser.nextText();
							val=UnescapeHTML.unescapeHTML(val, 0);
							builder.withValue("description", val);
						} else if (name.equalsIgnoreCase("pubDate")) {
							builder.withValue("pubdate", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.ENCLOSURE)) {
							// The enclosure's value comes from its url attribute, not from element
							// text.
							builder.withValue("url", parser.getAttributeValue(null, "url"));
						} else if (name.equalsIgnoreCase(Columns.CATEGORY)) {
							builder.withValue("category", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.KEYWORDS)) {
							builder.withValue("keywords", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.SUBTITLE)) {
							val = parser.nextText();
							val=UnescapeHTML.unescapeHTML(val, 0);
							builder.withValue("subtitle", val);
						} else if (name.equalsIgnoreCase(Columns.DURATION)) {
							builder.withValue("duration", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.EXPLICIT)) {
							builder.withValue("explicit", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.SUMMARY)) {
							val = parser.nextText();
							val=UnescapeHTML.unescapeHTML(val, 0);
							builder.withValue("summary", val);
						} else if (name.equalsIgnoreCase(Columns.SONGTITLE)) {
							// Song title is unescaped before quotes are removed, while artist and
							// album remove quotes first and then unescape.
							val=parser.nextText();
							val=UnescapeHTML.unescapeHTML(val, 0);
							val=Utils.removeMatchingQuotes(val);
							builder.withValue("songtitle", val);
						} else if (name.equalsIgnoreCase(Columns.ARTIST)) {
							val = Utils.removeMatchingQuotes(parser.nextText());
							val=UnescapeHTML.unescapeHTML(val, 0);
							builder.withValue("artist", val);
						} else if (name.equalsIgnoreCase(Columns.NEXTURL)) {
							builder.withValue("nexturl", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.AUTHOR)) {
							val=parser.nextText();
							val=UnescapeHTML.unescapeHTML(val, 0);
							builder.withValue("author", val);
						} else if (name.equalsIgnoreCase(Columns.AMAZONLINK)) {
							builder.withValue("amazonlink", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.ALBUM)) {
							String income_album = Utils.removeMatchingQuotes(parser.nextText());
							val=UnescapeHTML.unescapeHTML(income_album, 0);
							builder.withValue("album", val);
						} else if (name.equalsIgnoreCase(Columns.IMAGE)) {
							// The thumbnail column keeps the raw value, and the poster column gets
							// the same string with every "_thumbnail" removed, so
							// "cover_thumbnail.jpg" becomes "cover.jpg".
							String poster = parser.nextText();
							builder.withValue("tmb", poster);
							builder.withValue("poster", poster.replace("_thumbnail", ""));
						} else if (name.equalsIgnoreCase(Columns.DOWNLOADLINK)) {
							builder.withValue("downloadlink", parser.nextText());
						} else if (name.equalsIgnoreCase(Columns.LINK)) {
							builder.withValue("link", parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("item") && builder != null) {
						// Timestamp and tag are added at the closing item tag, and only then is
						// the insert placed in the batch.
						builder.withValue("timestamp", timestamp);
						builder.withValue("tag",mTag);
						batch.add(builder.build());
					} else if (name.equalsIgnoreCase("channel")) {
						itemChannel = true;
					}
					break;
				}
				type = parser.next();
			}
		} catch (final Exception e) {
			// Every exception inside the loop, parser and IO ones included, leaves this method
			// wrapped as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}

		if (mCleanup) {
			// The delete is appended after all inserts, so it follows them in batch order.
			final android.content.ContentProviderOperation.Builder cleanBuilder = ContentProviderOperation.newDelete(Contract.Show.CONTENT_URI);
			if (mTag == null) {
				// In SQL, "tag = NULL" never matches, so an untagged handler selects old rows with
				// IS NULL.
				cleanBuilder.withSelection("timestamp < ? AND tag IS NULL ", new String[] { Long.valueOf(timestamp).toString() });
			} else {
				cleanBuilder.withSelection("timestamp < ? AND tag = ? ", new String[] { Long.valueOf(timestamp).toString(), mTag });
			}
			batch.add(cleanBuilder.build());
		}

		return batch;
	}

	private interface Columns {
		String ENCLOSURE = "enclosure";
		String CATEGORY = "category";
		String KEYWORDS = "itunes:keywords";
		String SUBTITLE = "itunes:subtitle";
		String DURATION = "itunes:duration";
		String EXPLICIT = "itunes:explicit";
		String SUMMARY = "itunes:summary";
		String SONGTITLE = "songtitle";
		String ARTIST = "itunes:artist";
		String NEXTURL = "itunes:nexturl";
		String AUTHOR = "itunes:author";
		String AMAZONLINK = "amazonlink";
		String ALBUM = "itunes:album";
		String IMAGE = "itunes:image";
		String DOWNLOADLINK = "downloadlink";
		String LINK = "itunes:link";
	}
}
