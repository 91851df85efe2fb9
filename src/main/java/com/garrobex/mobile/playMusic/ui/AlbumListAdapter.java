/*
 * Binds album rows for AlbumListActivity's list. newView inflates a row and stores a view holder
 * in its tag, and bindView fills that holder from the cursor using the activity's query column
 * indexes chosen by the source type given at construction. For type 1, album art is loaded
 * synchronously from the album ID. For type 5, the poster is loaded asynchronously, and the
 * holder's stored URL is used to discard images for rows that have since been rebound.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.Utils;

/**
 * {@link android.widget.CursorAdapter} for displaying a list of
 * albums from various sources.
 */
public class AlbumListAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    /**
     * Fixed at construction, and it must match the query whose cursor is swapped in, since it
     * decides which column indexes bindView reads.
     */
    private byte mSourceType = -1;

    public AlbumListAdapter(Context context, byte sourceType) {
        // Starts with no cursor; the activity supplies one later through changeCursor.
        super(context, null);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSourceType = sourceType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) view.getTag();
        if (viewHolder != null) {
            if (mSourceType == 1) {
                viewHolder.mArtistName.setText(cursor.getString(AlbumListActivity.LocalQuery.ARTIST));
                viewHolder.mAlbumName.setText(cursor.getString(AlbumListActivity.LocalQuery.ALBUM));
                viewHolder.mAlbumId = cursor.getLong(AlbumListActivity.LocalQuery.ALBUM_ID);
                // The album ID is stored as a string in the poster tag and then parsed back for
                // the lookup: ID 42 becomes "42", and Long.parseLong returns 42.
                String uri = String.valueOf(viewHolder.mAlbumId);
                viewHolder.mPosterUrl = uri; // Poster URL is used as a tag
                // Default art is set first so a recycled row does not keep the previous album's
                // image.
                viewHolder.mPoster.setImageResource(R.drawable.album_default_art);
                if (!StringUtil.isNullOrEmpty(uri)) {
                    // The art is fetched synchronously on the thread doing the binding.
                    Bitmap albumArt = Utils.getAlbumArt(context, Long.parseLong(uri));
                    if (albumArt != null) {
                        viewHolder.mPoster.setImageBitmap(albumArt);
                    } else
                        viewHolder.mPoster.setImageResource(R.drawable.album_default_art);
                }
            } else if (mSourceType == 5) {

                viewHolder.mArtistName.setText(cursor.getString(AlbumListActivity.AlbumQuery.ARTIST));
                viewHolder.mAlbumName.setText(cursor.getString(AlbumListActivity.AlbumQuery.TITLE));
                String uri = cursor.getString(AlbumListActivity.AlbumQuery.POSTER);
                viewHolder.mPosterUrl = uri; // Poster URL is used as a tag to see if viewHolder was recycled
                viewHolder.mPoster.setImageResource(R.drawable.album_default_art);
                if (!StringUtil.isNullOrEmpty(uri)) {
                    final View holderView = view;
                    // Load and display image asynchronously
                    ImageLoader.load(uri, new ImageLoader.Listener() {
                        @Override
                        public void onResult(String url, Bitmap image) {

                            // The holder is read from the view again at callback time, because by
                            // then the row may have been rebound to another album.
                            AlbumViewHolder viewHolder = (AlbumViewHolder) holderView.getTag();
                            // Check if holder still exists and the URI matches
                            // the one at the viewHolder.
                            if (!StringUtil.isNullOrEmpty(url) && viewHolder != null
                                    && url.equalsIgnoreCase(viewHolder.mPosterUrl)) {
                                viewHolder.mPoster.setImageBitmap(image);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.album_list_row, parent, false);
        // Create a holder view for this row
        AlbumViewHolder holder = new AlbumViewHolder();
        holder.mArtistName = (TextView) v.findViewById(R.id.artist_name);
        holder.mAlbumName = (TextView) v.findViewById(R.id.album_name);
        holder.mPoster = (ImageView) v.findViewById(R.id.poster);
        // The holder kept in the tag lets bindView reach the child views without calling
        // findViewById on every bind.
        v.setTag(holder);
        return v;
    }

    class AlbumViewHolder {
        String mPosterUrl;
        TextView mArtistName;
        TextView mAlbumName;
        ImageView mPoster;
        long mAlbumId; // used for local songs
    }

}
