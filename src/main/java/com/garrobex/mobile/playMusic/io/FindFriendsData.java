package com.garrobex.mobile.playMusic.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Data passed back from a find friends request.
 * 
 */
public class FindFriendsData implements Parcelable {

	private List<SearchUsersData.UserData> mUsers;

	
	/**
	 * Constructor
	 */
	public FindFriendsData(){
		mUsers = new ArrayList<SearchUsersData.UserData>();
	}
	
	
	/**
	 * @return List of UserData objects
	 * 		containing details of the returned users.
	 */
	public List<SearchUsersData.UserData> getUsers(){
		// Returns the held list itself, so a caller that changes it changes this object.
		return mUsers;
	}
	
	/**
     * Adds a user to the list of returned users.
     */
    public void addUser(SearchUsersData.UserData user){
        mUsers.add(user);
    }

	
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The list is written as a typed list and must be read back in the same way with
		// UserData.CREATOR, as the Parcel constructor does.
		out.writeTypedList(mUsers);
	}
	
	
	public static final Parcelable.Creator<FindFriendsData> CREATOR = 
	new Parcelable.Creator<FindFriendsData>() {
        @Override
        public FindFriendsData createFromParcel(Parcel in) {
            return new FindFriendsData(in);
        }

        @Override
        public FindFriendsData[] newArray(int size) {
            return new FindFriendsData[size];
        }
    };
    
    
    private FindFriendsData(Parcel in) {
    	mUsers = new ArrayList<SearchUsersData.UserData>();
    	in.readTypedList(mUsers, SearchUsersData.UserData.CREATOR);
    }    
}
