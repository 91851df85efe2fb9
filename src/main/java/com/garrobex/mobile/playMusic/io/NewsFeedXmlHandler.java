/*
 * Turns an RSS-style XML feed into content-provider inserts on the news table, one per item
 * element, taking the title, link, description and a JPEG enclosure URL. Every new row is stamped
 * with the parse start time and the feed URL. A delete appended after the inserts removes news
 * rows with an older timestamp. Parsing is one pass over the pull parser's events, and any failure
 * is rethrown unchecked.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.util.Log;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsFeedXmlHandler extends XmlHandler{
	
	private final String TAG_ITEM = "item";
	private final String TAG_TITLE = "title";
	private final String TAG_LINK = "link";
	private final String TAG_DESC = "description";
	private final String TAG_ENCLOSURE = "enclosure";
	private final String TAG_ENCLOSURE_ATTR_URL = "url";
	private final String TAG_ENCLOSURE_ATTR_TYPE = "type";
	
	private final String ATTR_TYPE_IMAGE = "image/jpeg";
	
	/**
	 * When true, the delete of older rows is added to the batch; nothing shown sets it to false.
	 */
	private boolean mCleanup = true;
	
	private String mFeedUrl = "";

	public NewsFeedXmlHandler(String feedUrl) {
		super("com.garrobex.mobile.playMusic");
		mFeedUrl = feedUrl;
	}
	

	@Override
	public ArrayList<ContentProviderOperation> parse(XmlPullParser parser,
			ContentResolver resolver) throws XmlPullParserException, IOException {
		
		ArrayList<ContentProviderOperation> batch = null;
		// One timestamp for the whole parse marks every new row and also serves as the delete
		// cutoff.
		long timeStamp = System.currentTimeMillis();
		
		try {
			int eventType;

			eventType = parser.getEventType();

			boolean done = false;
			boolean inItem = false;
			String tagName;
			ContentProviderOperation.Builder builder = null;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The batch list is created only on the START_DOCUMENT event, so the parser
					// has to be at the document start when it is passed in.
					batch = Lists.newArrayList();
					break;

				case XmlPullParser.START_TAG:
					
					tagName = parser.getName();
					// Each item start tag opens a fresh insert builder, and child tags add columns
					// to it until the matching end tag.
					if (tagName.equals(TAG_ITEM)) {
						Log.d("FEED","--- Item Start ---");
						inItem = true;
						builder = ContentProviderOperation
								.newInsert(Contract.News.CONTENT_URI);
					}
					
					// Outside an item, for example in channel-level title or link tags, nothing is
					// recorded because inItem is false.
					if (inItem) {
						if (tagName.equals(TAG_TITLE)) {
							// nextText consumes the element's text and its end tag, so the END_TAG
							// case never sees title, link or description.
							String title = parser.nextText();
				        	Log.d("FEED","Title : " + title);
							builder.withValue("title", title);
						} else if (tagName.equals(TAG_LINK)) {
							String link = parser.nextText();
				        	Log.d("FEED","Link : " + link);
							builder.withValue("link", link);
						} else if (tagName.equals(TAG_DESC)) {
							String desc = parser.nextText();
				        	Log.d("FEED","desc : " +desc);
							builder.withValue("description", desc);
						} else if (tagName.equals(TAG_ENCLOSURE)) {
							String enclosureType = parser.getAttributeValue(null, TAG_ENCLOSURE_ATTR_TYPE);
							Log.d("FEED","enclosureType : " +enclosureType);
							// Only enclosures of type image/jpeg set the image column; other media
							// types are ignored.
							if(enclosureType.equals(ATTR_TYPE_IMAGE)){
								String imageUrl = parser.getAttributeValue(null, TAG_ENCLOSURE_ATTR_URL);
								Log.d("FEED","imageUrl : " +imageUrl);
								builder.withValue("image", imageUrl);
							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName();

					// At the item end tag the shared columns are added and the finished insert
					// joins the batch; for example, three items give three inserts followed by the
					// one delete.
					if (tagName.equals(TAG_ITEM) && builder!=null) {
						Log.d("FEED","--- Item End ---");
						inItem = false;
						builder.withValue("timestamp", timeStamp);
						builder.withValue("feed_src_url", mFeedUrl);
						batch.add(builder.build());
						
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Checked and unchecked errors alike become a RuntimeException, so no partial batch is
			// returned.
			throw new RuntimeException(e);
		}
		
		// Remove rows left over from earlier fetches
		if (mCleanup) {
			ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(Contract.News.CONTENT_URI);
			// Rows inserted by this batch carry a timestamp equal to the cutoff, so the strict
			// less-than spares them: with a cutoff of 1000 a row stamped 999 is deleted and one
			// stamped 1000 is kept. The selection does not look at feed_src_url.
			deleteBuilder.withSelection("timestamp < ? ", new String[] {
					Long.valueOf(timeStamp).toString() });
			batch.add(deleteBuilder.build());
		}
		
		return batch;
	}
}
