/*
 * Binds each like row to a user. The user id from the like cursor is looked up in an in-memory map
 * loaded from the user table, which supplies name, avatar URL, play count and follow and block
 * flags. updateUserMap rebuilds that map; the constructor calls it once and the activity calls it
 * before each cursor swap. The action button label is derived from the flags, and a click changes
 * the cached flags, relabels the button and sends follow, unfollow or unblock through the service
 * helper. Tapping a name opens that user's profile for a result.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import java.util.HashMap;

public class BrowseLikeAdapter extends CursorAdapter {

   private LayoutInflater mInflater;
   private Context mContext;
   /**
    * Static, so every adapter instance shares one map, which each updateUserMap call clears and
    * refills in place.
    */
   private static HashMap<String, UserObject> mUserMap;
   private String mMyUserId;

   public BrowseLikeAdapter(Context context) {
      super(context, null);
      mContext = context;
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      ProfileManager pm = ProfileManager.get(context);
      // The signed-in user's id; that user's own row hides the action button.
      mMyUserId = pm.getUserId();
      updateUserMap();
   }

   @Override
   public void bindView(View view, Context context, Cursor cursor) {
      LikeViewHolder holder = (LikeViewHolder) view.getTag();

      String userId = cursor.getString(BrowseLikeActivity.LikeQuery.USER_ID);

      // Precondition: every like's user id has a row in the user table as loaded by the last
      // updateUserMap.
      UserObject u = mUserMap.get(userId);

      holder.mUserName.setText(u.mUserName);
      // The placeholder is set first because rows are recycled, so a reused row would otherwise
      // show the previous user's image until the load completes.
      holder.mUserImage.setImageResource(R.drawable.profile_unselected);

      final String userImageUrl;
      {
         userImageUrl = u.mUserImageUrl;
         // Kept on the holder so the asynchronous callback can check whether the row still shows
         // this user.
         holder.mUserImageUrl = userImageUrl;

         if (!StringUtil.isNullOrEmpty(userImageUrl)) {
            final View holderView = view;
            ImageLoader.load(userImageUrl, new ImageLoader.Listener() {
               @Override
               public void onResult(String url, Bitmap image) {
                  // The image is applied only when the callback URL matches the holder's current
                  // URL, ignoring case.
                  if (!StringUtil.isNullOrEmpty(url)) {
                     // The tag is read at callback time because the view may have been rebound to
                     // another user meanwhile.
                     LikeViewHolder h = (LikeViewHolder) holderView.getTag();
                     if (h != null && url.equalsIgnoreCase(h.mUserImageUrl)) {
                        h.mUserImage.setImageBitmap(image);
                     }
                  }
               }
            });
         }
      }

      // Reset on every bind, since a recycled row may have hidden the button for the signed-in
      // user.
      holder.mActionButton.setVisibility(View.VISIBLE);

      if (userId.equalsIgnoreCase(mMyUserId)) {
         holder.mActionButton.setVisibility(View.GONE);
      }

      holder.mUserId = userId;

      final String uid = userId;
      // Priority is blocked, then pending, then followed. Example: followed and pending both true
      // gives "pending"; blocked gives "unblock" whatever the other flags are.
      int adapterLabel = u.mFollowed ? R.string.following : R.string.follow;
      adapterLabel = u.mPendingRequest ? R.string.pending : adapterLabel;
      adapterLabel = u.mUserBlocked ? R.string.unblock : adapterLabel;
      holder.mActionButton.setText(adapterLabel);
      holder.mActionButton.setTag(uid);

      holder.mActionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            final String id = (String) v.getTag();
            UserObject u = mUserMap.get(id);
            int label = R.string.follow;
            // Clicks are ignored while a follow request is pending. Blocked unblocks; followed
            // unfollows and the label falls back to "follow"; otherwise a public, viewable profile
            // that has not blocked me shows "following" at once, and any other profile shows
            // "pending", which makes further clicks no-ops until the map is reloaded.
            if (!u.mPendingRequest) {
               ServiceHelper sh = ServiceHelper.getServiceHelper(mContext);

               if (u.mUserBlocked) {
                  label = R.string.follow;
                  u.mUserBlocked = false;
                  sh.unblockUser(null, uid);
               }
               else if (u.mFollowed) {
                  u.mFollowed = false;
                  sh.unfollowUser(null, uid);
               }
               else {
                  if (!u.mPrivateProfile && u.mCanViewProfile && !u.mIamBlocked) {
                     label = R.string.following;
                     u.mFollowed = true;
                  }
                  else {
                     label = R.string.pending;
                     u.mPendingRequest = true;
                  }
                  sh.followUser(null, uid);
               }

               Button b = (Button) v;
               b.setText(label);
            }
         }
      });

      // The play count is inserted into the localized total-plays format.
      holder.mPlayCount.setText(mContext.getString(R.string.total_plays, u.mPlayCount));
      holder.mUserName.setTag(uid);
      holder.mUserName.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String id = (String) v.getTag();
            Intent viewUserProfile = new Intent(mContext, UserProfileActivity.class);
            viewUserProfile.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", id);
            ((Activity) mContext).startActivityForResult(viewUserProfile, Constants.USER_PROFILE_ACTIVITY);
         }
      });
   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Inflated against the parent for its layout params without attaching it, as CursorAdapter
      // attaches the returned view itself.
      View result = mInflater.inflate(R.layout.like_list_row, parent, false);
      LikeViewHolder holder = new LikeViewHolder();
      holder.mUserImage = (ImageView) result.findViewById(R.id.like_user_photo);
      holder.mUserName = (TextView) result.findViewById(R.id.like_user_name);
      holder.mActionButton = (Button) result.findViewById(R.id.like_follow_button);
      holder.mPlayCount = (TextView) result.findViewById(R.id.like_user_play_count);
      result.setTag(holder);
      return result;
   }

   /**
    * Rebuilds the whole map from the user table, keyed by the "id" column, so a repeated id keeps
    * its last row. Each flag is true when its stored integer is positive. An empty table leaves
    * the map empty.
    */
   public void updateUserMap() {

      if (mUserMap == null) {
         mUserMap = new HashMap<String, UserObject>();
      }

      mUserMap.clear();

      final Cursor c =
              mContext.getContentResolver().query(Contract.User.CONTENT_URI, UserQuery.PROJECTION,
                      null, null, null);

      if (c.moveToFirst()) {
         do {
            String userId = c.getString(UserQuery.USER_ID);
            final UserObject user = new UserObject();

            user.mUserImageUrl = c.getString(UserQuery.USER_IMAGE);
            user.mUserName = c.getString(UserQuery.USER_NAME);
            user.mFollowed = c.getInt(UserQuery.USER_FOLLOWED) > 0;
            user.mPendingRequest = c.getInt(UserQuery.PENDING_REQUEST) > 0;
            user.mPrivateProfile = c.getInt(UserQuery.PROFILE_IS_PRIVATE) > 0;
            user.mCanViewProfile = c.getInt(UserQuery.I_CAN_VIEW_PROFILE) > 0;
            user.mIamBlocked = c.getInt(UserQuery.I_AM_BLOCKED) > 0;
            user.mUserBlocked = c.getInt(UserQuery.USER_BLOCKED) > 0;
            user.mPlayCount = c.getInt(UserQuery.PLAY_COUNT);
            mUserMap.put(userId, user);
         } while (c.moveToNext());
      }

      // clean up, no longer needed
      c.close();
   }

   private interface UserQuery {

      /**
       * The indexes below skip 0, the "_id" column; each must equal its column's position here.
       */
      public static final String[] PROJECTION = {
              "_id",
              "username",
              "id",
              "image",
              "followed",
              "_i_have_pending_request_to_follow_this_user",
              "_profile_is_private",
              "_i_can_view_profile",
              "_i_am_blocked",
              "_user_is_blocked",
              "play_count"

      };
      public static final int USER_NAME = 1;

      public static final int USER_ID = 2;

      public static final int USER_IMAGE = 3;

      public static final int USER_FOLLOWED = 4;
      public static final int PENDING_REQUEST = 5;
      public static final int PROFILE_IS_PRIVATE = 6;
      public static final int I_CAN_VIEW_PROFILE = 7;
      public static final int I_AM_BLOCKED = 8;
      public static final int USER_BLOCKED = 9;
      public static final int PLAY_COUNT = 10;
   }

   /**
    * Per-user values cached for binding; updateUserMap sets every field from the cursor, and click
    * handlers change the flags in place.
    */
   static class UserObject {

      String mUserImageUrl;
      String mUserName;
      boolean mFollowed = false;
      boolean mPrivateProfile = false;
      boolean mPendingRequest = false;
      boolean mCanViewProfile = true;
      boolean mIamBlocked = false;
      boolean mUserBlocked = false;
      int mPlayCount = 0;
   }

   /**
    * One per row view, stored in its tag; the image URL and user id are rewritten on each bind.
    */
   class LikeViewHolder {
      ImageView mUserImage;
      TextView mUserName;
      TextView mPlayCount;
      Button mActionButton;
      String mUserImageUrl;
      String mUserId;
   }
}
