/*
 * Shows blocked users from a cursor, one row per user with photo, username, full name and an
 * unblock button. The button opens a confirmation dialog before asking the service to unblock that
 * user. When the service reports STATUS_FINISHED, the adapter asks its hosting PrivacyActivity to
 * fetch the blocked list again. Rows are recycled, so each row's holder keeps the image URL it
 * currently shows, and image loads that finish after the row has moved on are ignored.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

public class BlockedUserAdapter extends CursorAdapter {
	private Context							mContext;
	private ServiceHelper					mServiceHelper;
	private LayoutInflater					mInflater;
	private String							mSelectedId;
	private DetachableResultReceiver		mReceiver;
	/**
	 * Current user's id, read once in the constructor; the unblock button is hidden on the row
	 * matching it.
	 */
	private String							mMyUserId;

	public BlockedUserAdapter(Context context) {
		// Starts with no cursor; no rows appear until a cursor is set.
		super(context, null);
		mContext = context;
		mServiceHelper = ServiceHelper.getServiceHelper(mContext);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ProfileManager pm = ProfileManager.get(context);
		mMyUserId = pm.getUserId();

		// Only STATUS_FINISHED triggers a reload; other statuses are ignored.
		mReceiver = new DetachableResultReceiver(new Handler()) {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				switch (resultCode) {
					// unblock finished
					case SyncService.STATUS_FINISHED:
						refresh();
						break;
				}
			}
		};
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		BlockUserHolder holder = (BlockUserHolder) view.getTag();

		// Column positions: 1 username, 2 user id, 3 image URL, 4 first name, 5 last name; column
		// 0 is not read. The query that builds the cursor must keep this order.
		final String userId = cursor.getString(2);
		final String userName = cursor.getString(1);
		final String userImage = cursor.getString(3);
		final String firstName = cursor.getString(4);
		final String lastName = cursor.getString(5);

		holder.mUserName.setText(userName);
		// A null first or last name shows as the text "null", by Java string concatenation.
		holder.mFullName.setText(firstName + " " + lastName);
		// The placeholder is set first so a recycled row does not keep the previous user's photo
		// while the new one loads.
		holder.mUserImage.setImageResource(R.drawable.profile_unselected);

		final String userImageUrl = userImage;
		holder.mUserImageUrl = userImageUrl;
		if (!StringUtil.isNullOrEmpty(userImageUrl)) {
			final View holderView = view;
			ImageLoader.load(userImageUrl, new ImageLoader.Listener() {
				public void onResult(String url, Bitmap image) {
					// The bitmap is applied only when the loaded URL matches the one the row
					// currently shows.
					BlockUserHolder h = (BlockUserHolder) holderView.getTag();
					if (h != null && !StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(h.mUserImageUrl)) {
						h.mUserImage.setImageBitmap(image);
					}
				}
			});
		}

		holder.mBlocked.setVisibility(View.VISIBLE);
		if (userId.equalsIgnoreCase(mMyUserId)) {
			holder.mBlocked.setVisibility(View.GONE);
		}
		holder.mUserId = userId;
		// The id rides on the button's tag, so the click reads the id of the row the button
		// currently belongs to.
		holder.mBlocked.setTag(userId);
		holder.mBlocked.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(mContext);

				// Held in a shared field until the dialog's yes button uses it; the most recent
				// click decides which user is unblocked.
				mSelectedId = (String) v.getTag();

				b.setIcon(android.R.drawable.ic_dialog_alert);
				b.setTitle(R.string.unblock_this_user);
				b.setMessage(R.string.are_you_sure);
				b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mServiceHelper.unblockUser(mReceiver, mSelectedId);
					}
				});
				b.setNegativeButton(android.R.string.no, null);
				b.show();
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View result = mInflater.inflate(R.layout.block_list_row, parent, false);
		BlockUserHolder holder = new BlockUserHolder();
		holder.mUserImage = (ImageView) result.findViewById(R.id.blocked_user_photo);
		holder.mUserName = (TextView) result.findViewById(R.id.blocked_user_name);
		holder.mBlocked = (Button) result.findViewById(R.id.unblock_toggle_button);
		holder.mFullName = (TextView) result.findViewById(R.id.blocked_full_name);
		result.setTag(holder);
		return result;
	}

	private void refresh() {
		// The reload happens only when the adapter was built with a PrivacyActivity; with any
		// other context, a finished unblock leaves the list as it is.
		if (mContext instanceof PrivacyActivity) {
			((PrivacyActivity) mContext).fetchBlockedList();
		}
	}

	class BlockUserHolder {
		TextView	mUserName;
		String		mUserImageUrl;
		String		mUserId;
		Button		mBlocked;
		ImageView	mUserImage;
		TextView	mFullName;
	}

	class UserObject {
		String	mUserName;
		String	mUserImageUrl;
		boolean	mFollowed	= false;
	}
}
