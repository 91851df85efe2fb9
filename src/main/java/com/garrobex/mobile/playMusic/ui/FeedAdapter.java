/*
 * Binds feed rows from a cursor into list rows that show either a song check-in or a radio station
 * posted by a user. newView inflates a row once and caches its child views in a FeedViewHolder
 * tagged on the row; bindView then reuses those views for whatever row the cursor is on. bindView
 * reads the poster's name and avatar from the user provider and chooses which play toggle to show.
 * It checks each toggle against the playback service and attaches small holder objects as view
 * tags, so click handlers can read the data back from the view. setupComments fills a short
 * comment preview. The scroll state set through setScrollState decides whether images are loaded
 * with ImageLoader.load or only looked up with loadFromCache. Click handlers cast the adapter's
 * context to Activity, so the adapter must be built with an Activity.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.metrics.MetricsApplication;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.IMediaPlaybackService;
import com.garrobex.mobile.playMusic.utils.MusicUtils;
import com.garrobex.mobile.playMusic.utils.NowPlayingInfo;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.Utils;

import java.util.HashMap;

/**
 * The Class FeedAdapter.
 * 
 * This adapter is used to poulate the view for Activity
 */
public class FeedAdapter extends CursorAdapter
{

	/**
	 * The Holder class for this adapter
	 *
	 */
	class FeedViewHolder
	{
		/**
		 * Poster URL of the row last bound to this view; the image callbacks compare against it so
		 * a late result for a recycled row is not drawn.
		 */
		public String mUrl;
		public TextView mUserName;
		/**
		 * Clickable user area; its tag holds the poster's user id, which its click listener reads
		 * to open the profile.
		 */
		public View mUserInfoRow;
		public TextView mSongData;
		public TextView mArtistData;
		public TextView mStationData;
		public TextView mBitrateMediaTypeData;
		public RelativeLayout mSongNameContainer;
		public RelativeLayout mStationNameContainer;
		public RelativeLayout mSongPhotoContainer;
		public RelativeLayout mStationPhotoContainer;
		public TextView mTimestamp;
		public TextView mUserComment;
		public ImageButton mAmazonButton;
		public LinearLayout mCommentsContainer;
		public boolean isPlaying;
		public TextView mNumLikes;
		public TextView mListeningFrom;
		/**
		 * Feed id with the user-id suffix stripped; the name-container listeners read it at click
		 * time, so they always use the row most recently bound.
		 */
		public String mFeedId;
		/**
		 * Avatar URL of the row last bound; checked in the avatar load callback before the bitmap
		 * is applied.
		 */
		public String mUserImageUrl;
		public ImageView mUserImage;
		public Button mLikeButton;
		public Button mCommentButton;
		public ImageView mSongAlbumArt;
		public ImageView mStationAlbumArt;
		/**
		 * Play toggle for a direct song URL when the row has no iTunes URL; its container's tag
		 * holds a SongInfoHolder.
		 */
		public ToggleButton mFeedPlayButton;
		public RelativeLayout mPlayButtonContainer;
		public RelativeLayout mRdioButtonContainer;
		public RelativeLayout miTunesButtonContainer;
		/**
		 * Rdio and iTunes toggles are checked or unchecked in bindView from the now-playing data.
		 */
		public ToggleButton mRdioPlayButton;
		public ToggleButton miTunesPlayButton;
		
		/**
		 * Station play toggle; its tag holds a StationInfoHolder built in the station branch of
		 * bindView.
		 */
		public ToggleButton  mShoutcastPlayButton;
		/**
		 * Lets the click listeners created in bindView read the current feed id instead of a value
		 * captured when the listener was made.
		 */
		public String getFeedId()
		{
			return mFeedId;
		}
		
		
	}
	
	/**
	 * The Holder for Song's info
	 *
	 */
	class SongInfoHolder
	{
		/**
		 * Song details attached as a view tag to the play containers and the Amazon button, so a
		 * click handler can get them from the clicked view.
		 */
		public String songUrl;
		public String posterUrl;
		/**
		 * bindView always stores 6 here.
		 */
		public byte feedType;
		public String artistName;
		public String albumName;
		public String songName;
		public String rdioId;
		public String itunesUrl;
	}
	
	/**
	 * The Holder for the Radio station
	 *
	 */
	class StationInfoHolder
	{
		/**
		 * Station details attached as the tag of the station play toggle.
		 */
		public String stationName;
		public int stationId;
		public String bitrate;
		public String mimetype;
		/**
		 * Server URL text as read from the feed row; the station toggle is shown only when it is
		 * non-empty and does not contain "no_url".
		 */
		public String csvServerUrls;
		public byte feedType;
		public String posterUrl;
		/**
		 * True only when the row's favorite column parses to 1.
		 */
		public boolean isFavorite;
	}

	/**
	 * The Holder for the feed id and uid attached to the like and comment buttons
	 *
	 */
	class ButtonViewHolder
	{
		/**
		 * Stripped feed id; mUid keeps the raw feed-id column value.
		 */
		public String mId;
		public String mUid;
	}

	/**
	 * The Interface Comment query.
	 */
	public interface CommentQuery
	{
		/** The projection. */
		String[] PROJECTION =
		{ "_id", "comment", "user_id", "tagged_user_ids" };
		
		/** The user id. */
		int USER_ID = 2;
		
		/** The comment. */
		int COMMENT = 1;
		
		/** The taged user ids. */
		int TAGGED_USER_IDS = 3;
	}
	
	/**
	 * The Interface User query.
	 */
	public interface UserQuery
	{
		/** The projection. */
		String[] PROJECTION =
		{ "_id", "username", "id" };
		
		/** The user name. */
		int USER_NAME = 1;
		
		/** The user id. */
		int USER_ID = 2;
	}

	
	/** The m context. */
	private Context mContext;
	
	/** The m inflater. */
	private LayoutInflater mInflater;
	
	/** The m player Service. */
	private IMediaPlaybackService mPlayerService;
	
	/** The m scroll state. */
	private int mScrollState = ListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	/** The m login user id. */
	private String mLoginUserId;

	/**
	 * Instantiates a new feed adapter.
	 *
	 * @param context the context
	 * @param playerService the player service
	 */
	public FeedAdapter(Context context, IMediaPlaybackService playerService)
	{		
		// Starts with no cursor, so the list stays empty until a cursor is handed to the adapter.
		super(context, null);
		
		mContext = context;
		mPlayerService = playerService;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The login user id is read once, when the adapter is built.
		ProfileManager pm = ProfileManager.get(mContext);
		mLoginUserId = pm.getUserId();
	
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(final View view, Context context, Cursor cursor)
	{

		// The holder was tagged in newView; a view without one is left as it is.
		final FeedViewHolder holder = (FeedViewHolder) view.getTag();
		if(holder != null)
		{
			
			// The raw feed-id column; it may end with the user id, which is stripped below.
			String uid = cursor.getString(FeedActivity.FeedQuery.FEED_ID);
			String tempFID = uid;
			final String id  = cursor.getString(FeedActivity.FeedQuery.USER_ID);
			// The feed id is the uid with the user id suffix removed
			if(tempFID.contains(id))
			{
				// The feed id is everything before the last occurrence of the user id. For
				// example, uid "abc123" with user id "123" gives "abc". When the user id is
				// absent, the whole uid is used.
				tempFID = tempFID.substring(0, tempFID.lastIndexOf(id));
			}
			
			final String fId = tempFID;
			// Only "checkin" and "station" get their content filled below; any other value skips
			// both branches.
			final String feedType = cursor.getString(FeedActivity.FeedQuery.FEED_TYPE);
			// Rows are recycled, so every play control is hidden first and only the one that fits
			// this row is shown again later.
			holder.mPlayButtonContainer.setVisibility(View.GONE);
			holder.mRdioButtonContainer.setVisibility(View.GONE);
			holder.miTunesButtonContainer.setVisibility(View.GONE);
			holder.mShoutcastPlayButton.setVisibility(View.GONE);
			
			// Any type other than "station" gets the song layout and the Amazon button.
			if( feedType.equals("station"))
			{
				holder.mSongNameContainer.setVisibility(View.GONE);
				holder.mStationPhotoContainer.setVisibility(View.VISIBLE);
				holder.mSongPhotoContainer.setVisibility(View.GONE);
				holder.mAmazonButton.setVisibility(View.GONE);
			}
			else
			{
				holder.mSongNameContainer.setVisibility(View.VISIBLE);
				holder.mStationPhotoContainer.setVisibility(View.GONE);
				holder.mSongPhotoContainer.setVisibility(View.VISIBLE);
				holder.mAmazonButton.setVisibility(View.VISIBLE);
			}
			
			// One provider query per bind to look up the poster; if no user row matches, the name
			// and image stay empty strings.
			Cursor userCursor = mContext.getContentResolver().query(Contract.User.buildUri(id), 
						null, null, null, null);
			
			String userName = "";
			String userImage = "";
			if(userCursor.moveToFirst())
			{
				int nameIdx = userCursor.getColumnIndex("username");
				userName = userCursor.getString(nameIdx);
				
				int imageIdx = userCursor.getColumnIndex("image");
				userImage = userCursor.getString( imageIdx);
			}
			userCursor.close();
			
			String song_name = "";
			String song_url = "";
			String album_name = "";
			String rdioId = "";
			
			int likeCount = cursor.getInt(FeedActivity.FeedQuery.LIKE_COUNT);
			
			String city = cursor.getString(FeedActivity.FeedQuery.CITY);
			
			String state = cursor.getString(FeedActivity.FeedQuery.STATE);
			
			// Becomes 1 when the poster's own comment is shown; setupComments adds it to the total
			// shown in the "view all" link.
			int userCommentCount = 0;
			int totalComments = cursor.getInt(FeedActivity.FeedQuery.COMMENT_COUNT);
			String comment = cursor.getString(FeedActivity.FeedQuery.USER_COMMENT);
			
			String taggedUserId = cursor.getString(FeedActivity.FeedQuery.TAGGED_USER_IDS);
			
			String iTunesUrl = cursor.getString(FeedActivity.FeedQuery.ITUNES_URL);
			
			// The comment is tagged with the poster's user id and shown again, since a recycled
			// row may have hidden it.
			holder.mUserComment.setTag(id);
			holder.mUserComment.setVisibility(View.VISIBLE);
			
			if(!StringUtil.isNullOrEmpty(comment))
			{
				holder.mUserComment.setText(Utils.buildCommentString(userName, comment, id, taggedUserId, mContext));
				holder.mUserComment.setMovementMethod(LinkMovementMethod.getInstance());
				userCommentCount++;
			}
			else
			{
				holder.mUserComment.setVisibility(View.GONE);
			}
			
			
			// Picks singular or plural text: a count of 1 gives "1 " followed by the like string,
			// 2 gives "2 " followed by the likes string; 0 hides the label.
			if(likeCount > 0)
			{
				if(likeCount == 1)
				{
					holder.mNumLikes.setText(likeCount + " "+mContext.getResources().getString(R.string.like));
				}
				else
				{
					holder.mNumLikes.setText(likeCount + " "+mContext.getResources().getString(R.string.likes));
				}
				holder.mNumLikes.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.mNumLikes.setVisibility(View.GONE);
			}
			
			// Image column used as song album art or station art, and also stored in the holder
			// for the staleness check.
			final String posterUrl = cursor.getString(FeedActivity.FeedQuery.IMAGE);
			

			holder.mUserName.setText(userName);
			
			// The user id goes in the tag and the listener reads it from the clicked view; a new
			// listener replaces the old one on every bind.
			holder.mUserInfoRow.setTag(id);
			holder.mUserInfoRow.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					
					String uid = (String) v.getTag();
					Intent viewUserProfile = new Intent(mContext, UserProfileActivity.class);
					viewUserProfile.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", uid);
					((Activity) mContext).startActivityForResult(viewUserProfile, Constants.USER_PROFILE_ACTIVITY);
					
				}
			});
			
			holder.mTimestamp.setText(Utils.getTimeAgoString(cursor.getLong(FeedActivity.FeedQuery.CREATED_ON)));
			// Cleared first so a recycled row does not keep an old location; for example, city
			// "Springfield" gives "Listening in Springfield, " followed by the state value.
			holder.mListeningFrom.setText("");
			
			if(Utils.notNullAndNotEmpty(city))
			{
				holder.mListeningFrom.setText("Listening in "+city+", "+state);
			}
			
			final String userImageUrl = userImage;
			// Set before any load starts so the callbacks see the URL this row now wants.
			holder.mUrl = posterUrl;
			
			// Rebuilds the comment preview for this feed id.
			setupComments(fId, holder.mCommentsContainer, totalComments, userCommentCount);
			// One tag object is shared by the like count, comment button and like button, carrying
			// both the stripped and the raw feed id.
			ButtonViewHolder bvh = new ButtonViewHolder();
			bvh.mId = fId;
			bvh.mUid = uid;
			holder.mNumLikes.setTag(bvh);
			
			holder.mFeedId = fId;
			holder.mCommentButton.setTag(bvh);
			holder.mLikeButton.setTag(bvh);
			
			holder.mUserImageUrl = userImageUrl;
			
			// Placeholder first so a recycled row never shows the previous user's avatar while
			// loading.
			holder.mUserImage.setImageResource(R.color.placeholderbuddycolor);
			
			if (!StringUtil.isNullOrEmpty(userImageUrl))
			{
			
				// While the list is idle ImageLoader.load is used; during scrolling only
				// loadFromCache is called.
				if (mScrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					ImageLoader.load(userImageUrl, new ImageLoader.Listener()
					{
						
						@Override
						public void onResult(String url, Bitmap image)
						{
							// The view may have been rebound to another row before this callback
							// runs, so the bitmap is applied only if the holder still wants this
							// URL.
							if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(userImageUrl))
							{
								FeedViewHolder h = (FeedViewHolder) view.getTag();
								if (h != null && url.equalsIgnoreCase(h.mUserImageUrl))
								{
									h.mUserImage.setImageBitmap(image);
								}
								
							}
						}
					});
				}
				else
				{
					ImageLoader.loadFromCache(userImageUrl, new ImageLoader.Listener()
					{
						
						@Override
						public void onResult(String url, Bitmap image)
						{
							if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(userImageUrl))
							{
								// A null cache result leaves the placeholder in place.
								if (image != null)
								{
									FeedViewHolder h = (FeedViewHolder) view.getTag();
									if (h != null)
									{
										h.mUserImage.setImageBitmap(image);
									}
								}
							}
						}
					});
					
				}
			
			}

			
			holder.mLikeButton.setVisibility(View.VISIBLE);
			
			// A non-zero liked flag selects the liked drawable, zero the plain one.
			boolean ilikedThis = (cursor.getInt(FeedActivity.FeedQuery.I_LIKE_THIS) != 0) ? true:false;
			Drawable img = holder.mLikeButton.getContext().getResources().getDrawable( (ilikedThis)? R.drawable.btn_liked:R.drawable.btn_like);
			// The icon is placed as the button's top compound drawable.
			holder.mLikeButton.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null);
			
			if( feedType.equals("checkin"))
			{

				song_name = cursor.getString(FeedActivity.FeedQuery.SONG_NAME);
				
				song_url = cursor.getString(FeedActivity.FeedQuery.SONG_URL);
				rdioId = cursor.getString(FeedActivity.FeedQuery.RDIO_ID);
				final String artist = cursor.getString(FeedActivity.FeedQuery.ARTIST);
				album_name = cursor.getString(FeedActivity.FeedQuery.ALBUM);
				
				holder.mSongData.setText(Utils.buildFeedPrimaryDataString(song_name));
				holder.mArtistData.setText(Utils.buildFeedSecondaryDataString(Globals.sRes.getString(R.string.by), artist));
				
				int visibility = View.GONE;
				if(!StringUtil.isNullOrEmpty(song_url) && song_url.contains("http") && StringUtil.isNullOrEmpty(iTunesUrl))
				{
					visibility = View.VISIBLE;
				}
				
				holder.mPlayButtonContainer.setVisibility(visibility);

				holder.mFeedPlayButton.setChecked(false);
				// Now-playing data is fetched once per row and shared by the three toggle checks
				// below.
				NowPlayingInfo nps = MusicUtils.updateNowPlayingData();
				// Checked only when the service reports playback and the now-playing file name
				// matches this song URL, ignoring case.
				if(isPlaying() && song_url != null && song_url.equalsIgnoreCase(nps.getFileName()) )
				{
					holder.mFeedPlayButton.setChecked(true);
				}
				
				visibility = View.GONE;
				if(!StringUtil.isNullOrEmpty(song_url) && song_url.contains("http") && (!StringUtil.isNullOrEmpty(iTunesUrl)))
				{
					visibility = View.VISIBLE;
				}
				holder.miTunesButtonContainer.setVisibility(visibility);

				holder.miTunesPlayButton.setChecked(false);
				if(isPlaying() && song_url != null && song_url.equalsIgnoreCase(nps.getFileName()) )
				{
					holder.miTunesPlayButton.setChecked(true);
				}
				
			
				visibility = View.GONE;
				// The Rdio toggle shows only for rows with no song URL and an Rdio id starting
				// with "t".
				if( StringUtil.isNullOrEmpty(song_url) && (!StringUtil.isNullOrEmpty(rdioId)) && rdioId.startsWith("t"))
				{
					visibility = View.VISIBLE;
				}
				
				holder.mRdioButtonContainer.setVisibility(visibility);
				holder.mRdioPlayButton.setChecked(false);
				// Checked when the Rdio id matches the now-playing Rdio id and playback is active.
				if(rdioId != null && rdioId.equalsIgnoreCase(nps.getRdioId()) && isPlaying())
				{
					holder.mRdioPlayButton.setChecked(true);
				}

				// Each control gets its own SongInfoHolder with identical contents, feed type 6.
				holder.mRdioButtonContainer.setTag(createSongHolder(song_name, album_name, artist,song_url, posterUrl, (byte)6, rdioId, iTunesUrl));
				holder.mPlayButtonContainer.setTag(createSongHolder(song_name, album_name, artist,song_url, posterUrl, (byte)6, rdioId, iTunesUrl));
				holder.miTunesButtonContainer.setTag(createSongHolder(song_name, album_name, artist,song_url, posterUrl, (byte)6, rdioId, iTunesUrl));
				holder.mAmazonButton.setTag(createSongHolder(song_name, album_name, artist, song_url, posterUrl, (byte)6, rdioId, iTunesUrl));
				
				holder.mShoutcastPlayButton.setVisibility(View.GONE);
				
				// Translucent placeholder until the album art arrives.
				holder.mSongAlbumArt.setImageResource(R.color.translucent_light);
			
				if (!StringUtil.isNullOrEmpty(posterUrl))
				{
				
					if (mScrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						ImageLoader.load(posterUrl, new ImageLoader.Listener()
						{
							
							@Override
							public void onResult(String url, Bitmap image)
							{
								if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(posterUrl))
								{
									FeedViewHolder h = (FeedViewHolder) view.getTag();
									// Same staleness check as the avatar, against the holder's
									// poster URL.
									if (h != null && url.equalsIgnoreCase(h.mUrl))
									{
										h.mSongAlbumArt.setImageBitmap(image);
									}
									
								}
							}
						});
					}
					else
					{
						ImageLoader.loadFromCache(posterUrl, new ImageLoader.Listener()
						{
							
							@Override
							public void onResult(String url, Bitmap image)
							{
								if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(posterUrl))
								{
									if (image != null)
									{
										FeedViewHolder h = (FeedViewHolder) view.getTag();
										if (h != null)
										{
											h.mSongAlbumArt.setImageBitmap(image);
										}
									}
								}
							}
						});
						
					}
				
				}
				
				// Art is tagged with the stripped feed id; the listener reads it from the clicked
				// view to open the detail screen.
				holder.mSongAlbumArt.setTag(fId);
				holder.mSongAlbumArt.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						String id = (String) v.getTag();
						launchFeedDetailActivity(id);
					}
				});
				
				// Reads the feed id from the holder at click time, so a recycled row opens its
				// current feed.
				holder.mSongNameContainer.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						String id = holder.getFeedId();
						launchFeedDetailActivity(id);
					}
				});
				
			}
			else if( feedType.equals("station"))
			{

				final String stationName = cursor.getString(FeedActivity.FeedQuery.STATION_NAME);
				final int stationId = cursor.getInt(FeedActivity.FeedQuery.STATION_ID);
				final String bitrate = cursor.getString(FeedActivity.FeedQuery.BITRATE);
				final String mimeType = cursor.getString(FeedActivity.FeedQuery.MIMETYPE);
				final String csvServerUrls = cursor.getString(FeedActivity.FeedQuery.SERVER_URLS);
				// Integer.parseInt throws NumberFormatException if the column is null or not a
				// number.
				int favorite = Integer.parseInt(cursor.getString(FeedActivity.FeedQuery.IS_FAV));
				boolean isStationAlreadyFavorite = (favorite == 1)?true:false;

				holder.mStationData.setText(Utils.buildFeedPrimaryDataString(stationName));
				// The info line is formatted from the bitrate and the media type that
				// ShoutcastUtils derives from the MIME type.
				String info = String.format(Globals.sRes.getString(R.string.shoutcast_station_list_no_listener_info), bitrate, ShoutcastUtils.getMediaType(mimeType));
				holder.mBitrateMediaTypeData.setText(Utils.buildFeedSecondaryDataString(null, info));
				
				int visibility = View.GONE;
				// For example, an empty server list or one containing "no_url" keeps the station
				// toggle hidden.
				if(!StringUtil.isNullOrEmpty(csvServerUrls) && !csvServerUrls.contains("no_url"))
				{
					visibility = View.VISIBLE;
				}
				
				holder.mShoutcastPlayButton.setVisibility(visibility);
				holder.mShoutcastPlayButton.setChecked(false);
				NowPlayingInfo nps = MusicUtils.updateNowPlayingData();
				// Checked only while playing, when both the station name (ignoring case) and the
				// station id match the now-playing data.
				if(isPlaying() && stationName.equalsIgnoreCase(nps.getStationName()) && stationId == nps.getStationId())
				{
					holder.mShoutcastPlayButton.setChecked(true);
				}

				holder.mShoutcastPlayButton.setTag(createStationHolder(stationName, stationId, bitrate, mimeType, csvServerUrls, posterUrl, (byte)6, isStationAlreadyFavorite));
				holder.mPlayButtonContainer.setVisibility(View.GONE);
				holder.miTunesButtonContainer.setVisibility(View.GONE);
				holder.mRdioButtonContainer.setVisibility(View.GONE);
				
				holder.mStationAlbumArt.setImageResource(R.color.translucent_light);
				
				if (!StringUtil.isNullOrEmpty(posterUrl))
				{
					// A poster ending in "default_shoutcast.png" is replaced by a bundled drawable
					// and no load is started.
					if(posterUrl.endsWith("default_shoutcast.png"))
					{
						holder.mStationAlbumArt.setImageResource(R.drawable.feed_shout_player);						
					}
					else if (mScrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						ImageLoader.load(posterUrl, new ImageLoader.Listener()
						{
							
							@Override
							public void onResult(String url, Bitmap image)
							{
								if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(posterUrl))
								{
									FeedViewHolder h = (FeedViewHolder) view.getTag();
									if (h != null && url.equalsIgnoreCase(h.mUrl))
									{
										h.mStationAlbumArt.setImageBitmap(image);
									}
									
								}
							}
						});
					}
					else
					{
						ImageLoader.loadFromCache(posterUrl, new ImageLoader.Listener()
						{
							
							@Override
							public void onResult(String url, Bitmap image)
							{
								if (!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(posterUrl))
								{
									if (image != null)
									{
										FeedViewHolder h = (FeedViewHolder) view.getTag();
										if (h != null)
										{
											h.mStationAlbumArt.setImageBitmap(image);
										}
									}
								}
							}
						});
						
					}
				
				}
				
				// Same tag-and-read pattern as the song art, opening the feed detail screen.
				holder.mStationAlbumArt.setTag(fId);
				holder.mStationAlbumArt.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						String id = (String) v.getTag();
						launchFeedDetailActivity(id);
					}
				});
				
				holder.mStationNameContainer.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						String id = holder.getFeedId();
						launchFeedDetailActivity(id);
					}
				});		
			}
		}
	}
	
	/**
	 * Creates the song holder.
	 *
	 * @param songName the song name
	 * @param albumName the album name
	 * @param artist the artist
	 * @param song_url the song_url
	 * @param posterUrl the poster url
	 * @param feed the feed
	 * @param rdioId the rdio id
	 * @param iTunesUrl the iTunes url
	 * @return the song info holder
	 */
	private SongInfoHolder createSongHolder(String songName, String albumName, String artist, String song_url, String posterUrl, byte feed, String rdioId, String iTunesUrl)
	{
		// Builds a new holder on each call by copying the arguments as given.
		SongInfoHolder sih = new SongInfoHolder();
		
		sih.albumName = albumName;
		sih.artistName = artist;
		sih.feedType = feed;
		sih.songName = songName;
		sih.songUrl = song_url;
		sih.posterUrl = posterUrl;
		sih.rdioId = rdioId;
		sih.itunesUrl = iTunesUrl;

		return sih;
	}
	
	/**
	 * Creates the station holder.
	 *
	 * @param stationName the station name
	 * @param stationId the station id
	 * @param bitrate the bitrate
	 * @param mimetype the mimetype
	 * @param csvServerUrls the csv server urls
	 * @param posterUrl the poster url
	 * @param feed the feed
	 * @param isFavorite the is favorite
	 * @return the station info holder
	 */
	private StationInfoHolder createStationHolder( String stationName, int stationId, String bitrate, String mimetype , 
			String csvServerUrls, String posterUrl, byte feed, boolean isFavorite)
	{
		// Builds a new holder on each call by copying the arguments as given.
		StationInfoHolder sih = new StationInfoHolder();
		
		sih.stationName = stationName;
		sih.stationId = stationId;
		sih.bitrate = bitrate;
		sih.feedType = feed;
		sih.mimetype = mimetype;
		sih.csvServerUrls = csvServerUrls;
		sih.posterUrl = posterUrl;
		sih.isFavorite = isFavorite;

		return sih;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
	
		// Inflated against the parent for layout params but not attached; the list attaches it.
		View result = mInflater.inflate(R.layout.feed_list_row, parent, false);
		
		FeedViewHolder holder = new FeedViewHolder();
		holder.mSongNameContainer =  (RelativeLayout)result.findViewById(R.id.song_name_container);
		holder.mSongPhotoContainer =  (RelativeLayout)result.findViewById(R.id.song_photo_container);
		holder.mStationPhotoContainer =  (RelativeLayout)result.findViewById(R.id.station_photo_container);
		holder.mStationNameContainer =  (RelativeLayout)result.findViewById(R.id.feed_station_name_container);
		holder.mUserInfoRow = result.findViewById(R.id.feed_user_photo_bg);
		holder.mUserName = (TextView)result.findViewById(R.id.feed_username);
		holder.mUserImage = (ImageView)result.findViewById(R.id.feed_user_photo);
		holder.mSongAlbumArt = (ImageView)result.findViewById(R.id.song_album_photo);
		holder.mStationAlbumArt = (ImageView)result.findViewById(R.id.station_album_photo);
		// Both art views are made clickable so the listeners set in bindView receive taps.
		holder.mSongAlbumArt.setClickable(true);
		holder.mStationAlbumArt.setClickable(true);
		
		holder.mSongData = (TextView)result.findViewById(R.id.song_data);
		holder.mArtistData = (TextView) result.findViewById(R.id.artist_data);
		holder.mStationData = (TextView) result.findViewById(R.id.station_data);
		holder.mBitrateMediaTypeData = (TextView) result.findViewById(R.id.bitrate_media_data);
		
		holder.mTimestamp = (TextView) result.findViewById(R.id.feed_timestamp);
		holder.mUserComment = (TextView) result.findViewById(R.id.feed_user_comment_text);
		holder.mNumLikes = (TextView) result.findViewById(R.id.feed_like_count);
		holder.mListeningFrom = (TextView) result.findViewById(R.id.feed_label);
		holder.mLikeButton = (Button) result.findViewById(R.id.like_container);
		holder.mCommentButton = (Button) result.findViewById(R.id.comment_container);
		holder.mAmazonButton = (ImageButton) result.findViewById(R.id.amazon_container);
		holder.mCommentsContainer = (LinearLayout) result.findViewById(R.id.feed_comment_preview_container);
		holder.mPlayButtonContainer = (RelativeLayout)result.findViewById(R.id.play_button_container);
		holder.mRdioButtonContainer = (RelativeLayout)result.findViewById(R.id.rdio_button_container);
		holder.miTunesButtonContainer = (RelativeLayout)result.findViewById(R.id.itunes_button_container);
		holder.mFeedPlayButton = (ToggleButton) result.findViewById(R.id.feed_play_button);
		holder.miTunesPlayButton = (ToggleButton) result.findViewById(R.id.feed_itunes_play_button);
		holder.mRdioPlayButton = (ToggleButton) result.findViewById(R.id.feed_rdio_play_button);
		holder.mShoutcastPlayButton = (ToggleButton) result.findViewById(R.id.shoutcast_button);
		
		// The holder is kept on the row so bindView skips repeated findViewById lookups.
		result.setTag(holder);
		return result;
		
		
	
	}
	
	/**
	 * Setup comments.
	 *
	 * @param id the id
	 * @param commentContainer the comment container
	 * @param totalComments the total comments
	 * @param userCommentCount the user comment count
	 */
	private void setupComments(final String id, LinearLayout commentContainer, int totalComments, int userCommentCount)
	{
		// The container is reused across rows, so earlier preview views are removed before adding
		// new ones.
		commentContainer.removeAllViews();
		
		// Comments for this feed, oldest first by creation time compared without case.
		Cursor commentCursor = mContext.getContentResolver().query(Contract.Comment.CONTENT_URI, 
				CommentQuery.PROJECTION, "feed_id = ?", new String[]{ id }, 
				"created_on COLLATE NOCASE ASC");
		
		// Reads every user on each call to build an id-to-username map for the comment authors.
		Cursor userCursor = mContext.getContentResolver().query(Contract.User.CONTENT_URI, 
				UserQuery.PROJECTION, null, null, null);
		
		HashMap<String,String> userMap = new HashMap<String,String>();      
				
		
		if(userCursor.moveToFirst())
		{
			do{
				
				// If two user rows share an id, the later one wins.
				userMap.put(userCursor.getString(UserQuery.USER_ID), userCursor.getString(UserQuery.USER_NAME));
			
			}while(userCursor.moveToNext());
				
			
		}			
		String userName;
		int count = 0;
		// With no comment rows the loop is skipped and the container stays empty.
		if(commentCursor.moveToFirst())
		do
		{
			count++;
			String userId = commentCursor.getString(CommentQuery.USER_ID);
			String comment = commentCursor.getString(CommentQuery.COMMENT);
			String taggedUserCsv = commentCursor.getString(CommentQuery.TAGGED_USER_IDS);
			// A commenter missing from the map is shown with an empty name.
			if(userMap.get(userId) != null)
			{
				userName = userMap.get(userId);
			}
			else
			{
				userName = "";
			}
			TextView tx = new TextView(mContext);
			// Padding values are in pixels.
			tx.setPadding(0, 10, 7, 0);
			tx.setClickable(true);
			tx.setTag(userId);
			tx.setText(Utils.buildCommentString(userName, comment, userId, taggedUserCsv, mContext));
			tx.setMovementMethod(LinkMovementMethod.getInstance());
			final int MAX_COUNT = 4;
			final int MAX_USER_COMMENT_COUNT = 3;
			commentContainer.addView(tx);
			// Show at most three comments, followed by a "view all" link when there are more
			if(count > 2)
			{
				if( totalComments > MAX_USER_COMMENT_COUNT && ( (totalComments +userCommentCount) >= MAX_COUNT))
				{
					TextView viewAll = new TextView(mContext);
					viewAll.setPadding(0, 10, 7, 0);
					viewAll.setClickable(true);
					viewAll.setTag(userId);
					// This second setTag replaces the user id, so the tag the listener reads is
					// the feed id.
					viewAll.setTag(id);
					viewAll.setOnClickListener(new OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							String id = (String) v.getTag();
							launchFeedDetailActivity(id);							
						}
					});
					// The label is formatted with the combined count and passed through
					// buildCommentString with an empty comment and no user ids.
					viewAll.setText(Utils.buildCommentString(String.format(mContext.getString(R.string.view_all_comments), ""+(totalComments+userCommentCount)), "", null,null, mContext));
					commentContainer.addView(viewAll);
				}
				break;
			}
				
		}while(commentCursor.moveToNext());
		
		// Both cursors are closed after the preview is built.
		commentCursor.close();
		userCursor.close();
			
	}
	
	
	/**
	 * Checks if is playing.
	 *
	 * @return true, if is playing
	 */
	private boolean isPlaying()
	{
		// Returns false when no service is set; any exception from the service call is printed and
		// also gives false.
		try
		{
			if(mPlayerService != null)
			{
				return mPlayerService.isPlaying();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Sets the player service.
	 *
	 * @param playerService the new player service
	 */
	public void setPlayerService(IMediaPlaybackService playerService)
	{
		// Rows bound after this call use the new service; rows already on screen update only when
		// rebound.
		mPlayerService = playerService;
	}
	
	/**
	 * Sets the scroll state.
	 *
	 * @param state the new scroll state
	 */
	public void setScrollState(int state)
	{
		// Compared only against ListView.OnScrollListener.SCROLL_STATE_IDLE; any other value makes
		// bindView use cache-only image lookups.
		mScrollState = state;
	}
	
	/**
	 * Launch feed detail activity.
	 *
	 * @param feedId the feed id
	 */
	private void launchFeedDetailActivity(String feedId)
	{
		// Passes the feed id as an extra, records a page view and starts the detail screen for a
		// result, which needs mContext to be an Activity.
		Intent detail = new Intent(mContext, FeedDetailActivity.class);
		detail.putExtra("com.garrobex.mobile.playMusic.ui.feed_id", feedId);
		MetricsApplication.pageview("Go to Feed Details");
		((Activity) mContext).startActivityForResult(detail, Constants.FEED_DETAIL_ACTIVITY);
	}
	
}
