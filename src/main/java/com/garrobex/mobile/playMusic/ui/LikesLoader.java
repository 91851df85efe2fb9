/*
 * Builds a short "who likes this" sentence for one feed item. Either loadLikesForFeed asks
 * ServiceHelper for the item's likes and waits on a DetachableResultReceiver. On STATUS_FINISHED
 * the active receiver reads that feed's rows from the local Like table, turns each user_id into a
 * username through a map rebuilt from the User table, and passes the text to the LikesListener.
 * Every field is static, so the most recent call to either entry point sets the context, feed id,
 * listener and receiver that every later result uses. The instance path lists every liker; the
 * static path spells out at most DISPLAY_COUNT names.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;

import java.util.HashMap;

public class LikesLoader implements DetachableResultReceiver.Receiver {
    /**
     * Caps how many names the static path writes out; the instance path passes it unchanged as the
     * last argument of requestLikes.
     */
    public static final int DISPLAY_COUNT = 9;

    /**
     * USER_NAME and USER_ID are positions within PROJECTION, so reordering the columns means
     * updating both indexes.
     */
    private interface UserQuery {
        String[] PROJECTION = {
                "_id", "username", "id"
        };
        int USER_NAME = 1;
        int USER_ID = 2;
    }

    public interface LikesListener {
        void onResult(String feedId, String likes);
    }

    /**
     * Shared by the constructor, both entry points and both receivers; each new request overwrites
     * them, so a result that arrives after a newer request is read with the newer feed id and
     * listener.
     */
    private static Context mContext;
    private static DetachableResultReceiver mReceiver;
    private static LikesListener mLikesListener;
    private static String mFeedId;
    private static HashMap<String, String> mUserMap;

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread with a
     * Looper, and results arrive on that thread; the user map is filled up front because
     * updateUserMap needs mContext set.
     */
    public LikesLoader(Context context) {
        mContext = context;
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        updateUserMap();
    }

    /**
     * Uses whichever receiver was created last; if the static method ran after this instance was
     * built, results go to mRealReceiver rather than to this object.
     */
    public void loadLikesForFeed(String id, LikesListener listener) {
        mLikesListener = listener;
        mFeedId = id;
        final ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(mContext);
        serviceHelper.requestLikes(mReceiver, mFeedId, 0, 0, DISPLAY_COUNT);
    }

    /**
     * Asks for one like more than DISPLAY_COUNT, so that mRealReceiver can tell when there are
     * others; results go to mRealReceiver, which joins names with ", " and "and".
     */
    public static void loadLikesForFeed(Context context, String id, LikesListener listener) {
        // Replaces the shared context and receiver before anything else, because updateUserMap and
        // the request both read them.
        mContext=context;
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(mRealReceiver);        
        updateUserMap();        
        mLikesListener = listener;
        mFeedId = id;
        final ServiceHelper serviceHelper = ServiceHelper.getServiceHelper(mContext);
        serviceHelper.requestLikes(mReceiver, mFeedId, 0, 0, DISPLAY_COUNT + 1);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Other result codes are ignored, so the listener hears nothing until a finished status
        // arrives.
        switch (resultCode) {
            case SyncService.STATUS_FINISHED:
                final String[] projection = BrowseLikeActivity.LikeQuery.PROJECTION;
                final String[] selectionArgs = {mFeedId};
                final Uri uri = Contract.Like.CONTENT_URI;
                final Cursor likesCursor = mContext.getContentResolver().query(uri, projection,
                        "feed_id=?", selectionArgs, null);
                // Only a count of exactly one picks the singular "likes this"; zero or several
                // rows take "like this".
                boolean singleLike = true;
                if (likesCursor.getCount() != 1)
                    singleLike = false;

                // Reloaded after the sync so that users added along with the likes can be named.
                updateUserMap();

                String likes = "";
                if (likesCursor.moveToFirst()) {
                    do {
                        final String userId = likesCursor.getString(likesCursor.getColumnIndex("user_id"));
                        // An id not present in mUserMap makes get return null, and string
                        // concatenation writes that as the text "null".
                        likes += mUserMap.get(userId) + ",";
                    } while (likesCursor.moveToNext());
                }
                likesCursor.close();

                // Example: rows for Ann and Bo give "Ann,Bo," and then "Ann,Bo like this"; with no
                // rows the string stays empty and the listener is not called.
                if (likes.length() > 0) {
                    // drop the trailing comma
                    likes = likes.substring(0, likes.length() - 1);
                    if (singleLike)
                        likes += " likes this";
                    else
                        likes += " like this";

                    mLikesListener.onResult(mFeedId, likes);
                }

                break;
        }
    }

    /**
     * Clears the map and refills it from every User row, keyed by the "id" column with the
     * username as value; a repeated id keeps the last row's name. mContext must already be set by
     * a constructor or the static entry point.
     */
    public static void updateUserMap() {

        if (mUserMap == null)
            mUserMap = new HashMap<String, String>();

        mUserMap.clear();
        final Cursor userCursor = mContext.getContentResolver().query(Contract.User.CONTENT_URI,
                UserQuery.PROJECTION, null, null, null);
        if (userCursor.moveToFirst()) {
            do {
                String userId = userCursor.getString(UserQuery.USER_ID);
                String userName = userCursor.getString(UserQuery.USER_NAME);
                mUserMap.put(userId, userName);   
            } 
            while (userCursor.moveToNext());            
        }
        userCursor.close();
    }
    
    /**
     * Receiver for the static entry point; it builds a capped, space-separated list that ends with
     * a period.
     */
    private static DetachableResultReceiver.Receiver mRealReceiver = new DetachableResultReceiver.Receiver() {
        
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case SyncService.STATUS_FINISHED:
                    final String[] projection = BrowseLikeActivity.LikeQuery.PROJECTION;
                    final String[] selectionArgs = {mFeedId};
                    final Uri uri = Contract.Like.CONTENT_URI;
                    final Cursor likesCursor = mContext.getContentResolver().query(uri, projection,
                            "feed_id=?", selectionArgs, null);
                    boolean singleLike = true;
                    if (likesCursor.getCount() != 1)
                        singleLike = false;
                    // Only true when there are more rows than DISPLAY_COUNT, which the
                    // DISPLAY_COUNT + 1 request makes possible.
                    boolean maxDisplayCount = false;
                    if (likesCursor.getCount() > DISPLAY_COUNT)
                        maxDisplayCount = true;

                    updateUserMap();

                    StringBuilder likeBuilder = new StringBuilder();
                    String comma = ",";
                    if (likesCursor.moveToFirst()) {                  
                        // Each pass appends "name, " and moves on; the loop stops once the cursor
                        // reaches position DISPLAY_COUNT or when it runs out of rows, so at most
                        // DISPLAY_COUNT names are written.
                        while (likesCursor.getPosition() < DISPLAY_COUNT){   
                            final String userId = likesCursor.getString(likesCursor.getColumnIndex("user_id"));
                            likeBuilder.append(mUserMap.get(userId)).append(comma).append(" ");

                            if (likesCursor.moveToNext()){
                                if (likesCursor.getPosition() > DISPLAY_COUNT) break; 
                            }
                            else { break;} 
                        }                                     
                    }        
                    likesCursor.close();

                    if (likeBuilder.length() > 0){
                        // Removes the last comma and keeps its trailing space. Example with Ann,
                        // Bo, Cy: "Ann, Bo, Cy, " becomes "Ann, Bo, Cy ", the comma after Bo
                        // becomes " and", and the result is "Ann, Bo and Cy like this."; a single
                        // Ann gives "Ann likes this.".
                        int commaIndex=likeBuilder.lastIndexOf(comma);
                        likeBuilder.replace(commaIndex, commaIndex+1, "");        
                        if (singleLike) likeBuilder.append("likes this.");
                        else{
                            if(maxDisplayCount)                             
                                likeBuilder.append("and %d others like this.");
                            else{
                                // join the last two names with "and"
                                commaIndex=likeBuilder.lastIndexOf(comma);
                                likeBuilder.replace(commaIndex, commaIndex+1,  " and");
                                likeBuilder.append("like this.");
                            }
                        }

                        mLikesListener.onResult(mFeedId, likeBuilder.toString());
                    }

                    break;
            }
        }
    };

}
