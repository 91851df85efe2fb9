/*
 * Holds one page of user-search results together with paging details (total count, count on this
 * page, requested text and page), and is Parcelable so it can travel inside a Bundle.
 * `SearchUsersHandler` fills it and stores it under "data" in its result bundle. The parcel layout
 * is the typed user list first, then the four paging fields. The private Parcel constructor reads
 * them back in exactly that order. The nested `UserData` carries one result's names, image,
 * relationship flags, connection flags and play count, and writes its booleans as ints.
 */
package com.garrobex.mobile.playMusic.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SearchUsersData implements Parcelable{
	
	/**
	 * Created at declaration so both `addUser` and the Parcel constructor have a list to fill.
	 * `getUsers` hands out this same list, so callers that change it change this object.
	 */
	private List<UserData> mUsers = new ArrayList<UserData>();
	private int mTotalCount;
	private int mThisPageCount;
	private String mRequestedSearchText;
	private int mRequestedPage;
	
	public SearchUsersData() {
	}
	
	public List<UserData> getUsers() {
		return mUsers;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	/**
	 * Package-private, so only code in this package can set the total; `SearchUsersHandler` sets
	 * it from the reply's `total_count`.
	 */
	void setTotalCount(int totalCount) {
		this.mTotalCount = totalCount;
	}

	public int getThisPageCount() {
		return mThisPageCount;
	}

	public void setThisPageCount(int thisPageCount) {
		this.mThisPageCount = thisPageCount;
	}

	public String getRequestedSearchText() {
		return mRequestedSearchText;
	}

	public void setRequestedSearchText(String requestedSearchText) {
		this.mRequestedSearchText = requestedSearchText;
	}
	
	public int getRequestedPage() {
		return mRequestedPage;
	}

	public void setRequestedPage(int requestedPage) {
		this.mRequestedPage = requestedPage;
	}

	public void addUser(UserData user) {
		mUsers.add(user);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes here is the parcel format. The private Parcel constructor must read the
	 * same types in the same order, or every later value lands in the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mUsers);
		dest.writeInt(mTotalCount);		
		dest.writeInt(mThisPageCount);		
		dest.writeString(mRequestedSearchText);	
		dest.writeInt(mRequestedPage);	
	}
	
    /**
     * Android finds this static field by name when unparcelling; it delegates to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<SearchUsersData> CREATOR
            = new Parcelable.Creator<SearchUsersData>() {
        @Override
        public SearchUsersData createFromParcel(Parcel in) {
            return new SearchUsersData(in);
        }

        @Override
        public SearchUsersData[] newArray(int size) {
            return new SearchUsersData[size];
        }
    };	
	
	/**
	 * Reads in `writeToParcel`'s order, rebuilding each list element through `UserData.CREATOR`.
	 */
	private SearchUsersData(Parcel in) {
		in.readTypedList(mUsers, UserData.CREATOR);
		mTotalCount = in.readInt();
		mThisPageCount = in.readInt();
		mRequestedSearchText = in.readString();			
		mRequestedPage = in.readInt();			
	}	
	
	/**
	 * One search result. The two constructors are its only way in: the public one takes every
	 * field positionally, and the private one reads a parcel.
	 */
	public static class UserData implements Parcelable{
		private String mId;
		private String mUsername;
		private String mFirstName;
		private String mLastName;
		private boolean mIAmFollowing;
		private boolean mPendingRequest; 
		private boolean mPrivateProfile;
		private boolean mCanViewProfile;
		private boolean mIAmBlocked;
		private boolean mUserIsBlocked;
		private String mImageUrl;
		private boolean mFacebookConnected;
		private boolean mTwitterConnected;
		private boolean mAOLConnected;
		private int mPlayCount;
		
		public String getId() {
			return mId;
		}
		
		public int getPlayCount(){
			return mPlayCount;
		}
		
		public void setPlayCount(int playCount){
			mPlayCount = playCount;
		}
		
		public void setId(String id) {
			this.mId = id;
		}
		public String getUsername() {
			return mUsername;
		}
		public void setUsername(String username) {
			this.mUsername = username;
		}
		public String getFirstName() {
			return mFirstName;
		}
		
		public void setFirstName(String firstName){
			mFirstName = firstName;
		}
		public String getLastName() {
			return mLastName;
		}
		/**
		 * Package-private like `setTotalCount`; `setImage` below is likewise package-private and
		 * sets the same field as the public `setImageUrl`.
		 */
		void setLastName(String lastName) {
			this.mLastName = lastName;
		}
		public boolean iamFollowing() {
			return mIAmFollowing;
		}
		public boolean isPending() {
			return mPendingRequest;
		}
		public boolean isPrivateProfile() {
			return mPrivateProfile;
		}
		public boolean canViewProfile() {
			return mCanViewProfile;
		}
		public boolean iamBlocked() {
			return mIAmBlocked;
		}
		public boolean userIsBlocked() {
			return mUserIsBlocked;
		}
		
		public void setIamFollowing(boolean following){
			mIAmFollowing = following;
		}
		
		void setImage(String image){
			mImageUrl = image;
		}
		
		public void setPending(boolean pending){
			mPendingRequest = pending;
		}	
		
		public void setUserIsBlocked(boolean isBlocked){
			mUserIsBlocked = isBlocked;
		}
		
		/**
		 * Mirrors `writeToParcel`: four strings, six flags, the image URL, three connection flags,
		 * then the play count. Each flag arrives as an int, and any value above 0 counts as true,
		 * matching the 1 or 0 written.
		 */
		private UserData(Parcel in){
			mId = in.readString();
			mUsername = in.readString();
			mFirstName = in.readString();
			mLastName = in.readString();
			mIAmFollowing = in.readInt() > 0;
			mPendingRequest = in.readInt() > 0;	
			mPrivateProfile = in.readInt() > 0;
			mCanViewProfile = in.readInt() > 0;
			mIAmBlocked = in.readInt() > 0;
			mUserIsBlocked = in.readInt() > 0;
			mImageUrl = in.readString();
			mFacebookConnected = in.readInt() > 0;
			mTwitterConnected = in.readInt() > 0;
			mAOLConnected = in.readInt() > 0;	
			mPlayCount = in.readInt();
		}
			
		@Override
		public int describeContents() {
			return 0;
		}
		/**
		 * Parcel has no boolean writer used here, so each flag goes out as 1 or 0. Adding a field
		 * means changing this method and the Parcel constructor in the same position.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {			
			dest.writeString(mId);
			dest.writeString(mUsername);	
			dest.writeString(mFirstName);
			dest.writeString(mLastName);	
			dest.writeInt(mIAmFollowing ? 1 : 0);	
			dest.writeInt(mPendingRequest ? 1 : 0);
			dest.writeInt(mPrivateProfile ? 1 : 0);
			dest.writeInt(mCanViewProfile ? 1 : 0);
			dest.writeInt(mIAmBlocked ? 1 : 0);
			dest.writeInt(mUserIsBlocked ? 1 : 0);	
			dest.writeString(mImageUrl);	
			dest.writeInt(mFacebookConnected ? 1 : 0);	
			dest.writeInt(mTwitterConnected ? 1 : 0);	
			dest.writeInt(mAOLConnected ? 1 : 0);
			dest.writeInt(mPlayCount);
		}
		
	    /**
	     * Used by `readTypedList` in the outer class's Parcel constructor to rebuild each element.
	     */
	    public static final Parcelable.Creator<UserData> CREATOR
        = new Parcelable.Creator<UserData>() {
				public UserData createFromParcel(Parcel in) {
						return new UserData(in);
				}
				
				public UserData[] newArray(int size) {
						return new UserData[size];
				}
		};
		public String getImageUrl() {
			return mImageUrl;
		}
		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
		}
		public boolean isFacebookConnected() {
			return mFacebookConnected;
		}
		public void setFacebookConnected(boolean facebookConnected) {
			mFacebookConnected = facebookConnected;
		}
		public boolean isTwitterConnected() {
			return mTwitterConnected;
		}
		public void setTwitterConnected(boolean twitterConnected) {
			mTwitterConnected = twitterConnected;
		}
		public boolean isAOLConnected() {
			return mAOLConnected;
		}
		public void setAOLConnected(boolean aolConnected) {
			mAOLConnected = aolConnected;
		}

		/**
		 * Arguments map one-to-one onto fields in declaration order. The many adjacent booleans
		 * mean a swapped argument still compiles, so callers such as `parseUserItem` must keep
		 * this exact order.
		 */
		public UserData(String id, String username, String firstName, String lastName, boolean iamFollowing, boolean pendingRequest, boolean privateProfile, boolean canViewProfile, boolean imBlocked, boolean userIsBlocked, String imageUrl, boolean facebookConnected, boolean twitterConnected, boolean aolConnected, int playCount){
			mId = id;
			mUsername = username;
			mFirstName = firstName;
			mLastName = lastName;
			mIAmFollowing = iamFollowing;
			mPendingRequest = pendingRequest;
			mPrivateProfile = privateProfile;
			mCanViewProfile = canViewProfile;
			mIAmBlocked = imBlocked;
			mUserIsBlocked = userIsBlocked;
			mImageUrl = imageUrl;
			mFacebookConnected = facebookConnected;
			mTwitterConnected = twitterConnected;
			mAOLConnected = aolConnected;
			mPlayCount = playCount;
		}
	}		
}
