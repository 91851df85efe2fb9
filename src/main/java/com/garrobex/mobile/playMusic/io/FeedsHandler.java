/*
 * Turns a feed response into a batch of ContentProvider operations. Either a "feed" array or a
 * single "feed_item" object is walked, and each item yields its comment operations, its
 * contributor's profile operations and one feed insert, all stamped with one shared update time.
 * Items are read only when the inherited mErrorData is null after super.parse. The owner id chosen
 * at construction changes the stored ids and decides whether cleanup deletes are queued. getCount
 * and getFeedId report what the most recent parse call handled, so they are meant to be read after
 * parse returns.
 */
package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.util.Log;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.Lists;
import com.garrobex.mobile.playMusic.utils.ParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * Handler to parse the User's feed. The feed items, their comments and the
 * profiles of the users who have contributed are written to the database.
 * 
 */
public class FeedsHandler extends JSONHandler {

	// Response keys
	private static final String FEED_DATA = "feed_data";
	/**
	 * Key of the per-item array handed whole to CommentHandler; its presence alone decides whether
	 * comment operations are built.
	 */
	private static final String COMMENTS = "comments";
	
	/**
	 * Key of the array used for full feed lists. It is checked before FEED_ITEM, so a data object
	 * holding both keys is parsed as a list.
	 */
	public static final String FEED = "feed";
	public static final String FEED_ITEM = "feed_item";
	
	// optional parameters
	private boolean mCleanup = false;
	/**
	 * When non-empty, this is appended to each stored feed id and written as filter_user_id, and
	 * it stops the cleanup deletes from being queued even when cleanup is on.
	 */
	private String mOwnerId;
	
	/**
	 * Raw id of the most recently parsed item, taken before sanitizing and before any owner suffix
	 * is added.
	 */
	private String mFeedId;

	/**
	 * Holds the array length for list responses, counting entries that are not objects, or 1 for a
	 * single item. It is left unchanged when neither key is present.
	 */
	private int mCount;

	/**
	 * Constructor.
	 */
	public FeedsHandler() {	    
		super("com.garrobex.mobile.playMusic");
	}

	/**
	 * Constructor.
	 * 
	 * @param cleanup
	 * 		Defines whether or not content older than this update should be
	 * deleted from the database.
	 * @param ownerId
	 * 		Owner of the database records. 
	 */
	public FeedsHandler(boolean cleanup, String ownerId) {	    
		super("com.garrobex.mobile.playMusic");
		mCleanup = cleanup;
		mOwnerId = ownerId;
	}
	
	
	/**
	 * Parses JSON response and returns database operations.
	 * 
	 * @param json
	 *            The JSON string contents
	 * @param resolver
	 *            ContentResolver (will be used for query requests)
	 * @return List of ContentProviderOperations
	 * @throws IOException
	 * @throws JSONException
	 */
	@Override
	public ArrayList<ContentProviderOperation> parse(JSONObject json,
			ContentResolver resolver) throws IOException, JSONException,
					XmlPullParserException {
		super.parse(json, resolver);

		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		
		// Use same timestamp when updating
		long timeStamp = System.currentTimeMillis();
		
		// When the base parse left error data, or json is null, nothing is parsed and the empty
		// batch is returned.
		if(mErrorData == null && json != null){
            JSONObject response = json.optJSONObject("response");
            
            if(response != null){
                Log.v("HANDLER", response.toString());
                JSONObject data = response.optJSONObject("data");
                
                if(data != null){
                    if(data.has(FEED)){
                        JSONArray feeds = data.optJSONArray(FEED);
                        
                        if(feeds != null){
            				
            				if(feeds != null){
        				    	int len = feeds.length();
        				    	mCount = len;
        				    	
        				    	for(int i = 0; i < len; i++){
        				    		JSONObject entry = feeds.optJSONObject(i);
        	    					parseFeedItem(resolver, batch, entry, timeStamp);
        				    	}

            		            // Cleanup deletes are appended after all inserts. Those inserts
            		            // carry this same timeStamp, so the strict "older than" test
            		            // leaves them in place.
            		            if(mCleanup){
                                    cleanup(batch, timeStamp);
                                }
        				    }
            			}
            		} else if(data.has(FEED_ITEM)){
            		    // Unlike the opt lookups used elsewhere, getJSONObject throws a
            		    // JSONException when feed_item is not an object.
            		    JSONObject entry = data.getJSONObject(FEED_ITEM);
            		    mCount = 1;
            		    parseFeedItem(resolver, batch, entry, timeStamp);
                        
                        if(mCleanup){
                            cleanup(batch, timeStamp);
                        }
            		}
            	}
            }
        }
		
		return batch;
	}
	
	
	/**
     * Delete content older than this update from the database.
     */
	private void cleanup(ArrayList<ContentProviderOperation> batch, long timeStamp) {
	    // Deletes are queued only when there is no owner id; with an owner id set this method adds
	    // nothing. Example: with timeStamp 5000, a row stamped 4999 is deleted and a row stamped
	    // 5000 is kept.
	    if(StringUtil.isNullOrEmpty(mOwnerId)){
	        // Delete all rows with timestamp older than this update
            ContentProviderOperation.Builder deleteFeedBuilder = ContentProviderOperation
                    .newDelete(Contract.Feed.CONTENT_URI);
            deleteFeedBuilder.withSelection(
                    "timestamp < ? ",
                    new String[] { Long.valueOf(timeStamp).toString() });
            batch.add(deleteFeedBuilder.build());
            
            ContentProviderOperation.Builder deleteCommentBuilder = ContentProviderOperation
                    .newDelete(Contract.Comment.CONTENT_URI);
            deleteCommentBuilder.withSelection(
                    "timestamp < ?",
                    new String[] { Long.valueOf(timeStamp).toString() });
            batch.add(deleteCommentBuilder.build());

            ContentProviderOperation.Builder deleteLikeBuilder = ContentProviderOperation
                    .newDelete(Contract.Like.CONTENT_URI);
            deleteLikeBuilder.withSelection(
                    "timestamp < ?",
                    new String[] { Long.valueOf(timeStamp).toString() });
            batch.add(deleteLikeBuilder.build());
        }
	}


    private void parseFeedItem(ContentResolver resolver, ArrayList<ContentProviderOperation> batch,
            JSONObject entry, long timeStamp) throws JSONException, IOException, XmlPullParserException {
        // This sanitized id, before any owner suffix is added, is the one given to CommentHandler.
        String feedId = ParserUtils.sanitizeId(entry.optString("id"));
        // Parse comments first
        
        if(entry.has(COMMENTS)){
	        // Comment operations go into the batch ahead of this item's own insert.
	        CommentHandler commentHandler = new CommentHandler(feedId, mCleanup);
	    	ArrayList<ContentProviderOperation> commentList = commentHandler.parse(entry, resolver);	    	
	    	batch.addAll(commentList);
        }
    	
        // Parse the feed item itself
	    ContentProviderOperation.Builder insertBuilder = ContentProviderOperation.newInsert(Contract.Feed.CONTENT_URI);
	    // Example: id "42" with owner "u7" is stored as "42u7", so different owners get distinct
	    // rows for the same item.
	    if(!StringUtil.isNullOrEmpty(mOwnerId)){
            feedId+=mOwnerId;
        }
	    insertBuilder.withValue("id", feedId);
	    
	    JSONObject feedData = entry.optJSONObject(FEED_DATA);
	    if(feedData != null){
	    	insertBuilder.withValue("artist", feedData.optString("artist"));
	    	insertBuilder.withValue("song_name", feedData.optString("song_name"));
	    	insertBuilder.withValue("user_comment", feedData.optString("user_comment"));
	    	insertBuilder.withValue("album", feedData.optString("album"));
	    	insertBuilder.withValue("release_date", feedData.optString("release_date"));
	    	insertBuilder.withValue("genre", feedData.optString("genre"));
	    	insertBuilder.withValue("label", feedData.optString("label"));
	    	insertBuilder.withValue("image", feedData.optString("image"));
	    	insertBuilder.withValue("city", feedData.optString("city"));
	    	insertBuilder.withValue("state", feedData.optString("state"));
	    	insertBuilder.withValue("country", feedData.optString("country"));
	    	insertBuilder.withValue("song_url", feedData.optString("song_url"));
	    	insertBuilder.withValue("rdio_id", feedData.optString("rdio_id"));
	    	insertBuilder.withValue("itunes_url", feedData.optString("itunes_url"));
	    	// Example: ["a","b","c"] is stored as "a,b,c". When the array is absent the column is
	    	// left unset.
	    	JSONArray taggedUserIds = feedData.optJSONArray("tagged_user_ids");
	    	if(taggedUserIds!=null){
	    	    StringBuffer sb = new StringBuffer();
	    	    for(int i=0; i<taggedUserIds.length(); i++){
	    	        if(i==0){
	    	            sb.append(taggedUserIds.getString(i));
	    	        } else {
	    	            sb.append("," + taggedUserIds.getString(i));
	    	        }
            	}
	    	    insertBuilder.withValue("tagged_user_ids", sb.toString());
            }
	    	
	    	
	    	insertBuilder.withValue("station_name", feedData.optString("station_name"));
            // optInt yields 0 when station_id is missing or cannot be read as a number.
            insertBuilder.withValue("station_id", feedData.optInt("station_id"));
            insertBuilder.withValue("bitrate", feedData.optString("bitrate"));
            insertBuilder.withValue("mimetype", feedData.optString("mimetype"));
            insertBuilder.withValue("server_urls", feedData.optString("server_urls"));

	    }
	    
	    if(!StringUtil.isNullOrEmpty(mOwnerId)){
            insertBuilder.withValue("filter_user_id", mOwnerId);
        }
	    
	    insertBuilder.withValue("feed_type", entry.optString("feed_type"));
	    insertBuilder.withValue("user_id", entry.optString("user_id"));
	    JSONObject user = entry.optJSONObject("user");
	    if(user!=null){
            // The contributor's profile operations are added after any comment operations and
            // before the feed insert.
            UserHandler userHandler = new UserHandler();
	        batch.addAll(userHandler.parse(user, resolver));
	    }
	    // timestamp holds the local update time that cleanup compares against, while created_on
	    // keeps the item's own timestamp from the response.
	    insertBuilder.withValue("timestamp", timeStamp);
	    insertBuilder.withValue("created_on", entry.optLong("timestamp"));
	    insertBuilder.withValue("comment_count", entry.optInt("_real_comments_count"));
	    insertBuilder.withValue("like_count", entry.optInt("_real_likes_count"));
	    // Stored as a short flag: true becomes 1, and false or missing becomes 0.
	    insertBuilder.withValue("_i_like_this", (short)(entry.optBoolean("_i_like_this", false)?1:0));

	    // Overwritten for each item, so after a list response this holds the id of the last entry.
	    mFeedId = entry.optString("id");
	    
	    batch.add(insertBuilder.build());
    }
	
	
	/**
	 * @return
	 * 		Feed item ID, needed for refreshing single feed items.
	 */
	public String getFeedId(){
		return mFeedId;
	}

	
	/**
	 * @return
	 * 		The number of items updated.
	 */
    public int getCount() {
        return mCount;
    }
    
}
