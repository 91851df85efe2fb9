/*
 * Fills station rows from a cursor whose columns are read by position; what positions 6 to 8 hold
 * depends on the source type given at construction. newView inflates the row and caches its icon
 * and three text views in a StationViewHolder tag. bindView sets the favorite icon, the unescaped
 * name, an optional genre line and an info line built from listener count, bit rate and media
 * type. Lines with nothing to show are hidden, so a recycled row keeps no old genre or info text.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;

public class ShoutcastStationAdapter extends CursorAdapter {

    /**
     * Fixed for the adapter's life. Type 4 marks every row as favorite, and types 4 and 5 both
     * skip the genre and listener columns.
     */
    private byte mSourceType;

    private LayoutInflater mInflater;

    class StationViewHolder {
        ImageView mFavoriteImgView;

        TextView mPrimaryName;

        TextView mSecondaryName;

        TextView mTertiaryName;
    }

    public ShoutcastStationAdapter(Context context, byte sourceType) {
        super(context, null);
        mSourceType = sourceType;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final StationViewHolder holder = (StationViewHolder) view.getTag();

        if (holder != null) {

            boolean isFavorite;
            // Type 5 reads the flag from column 6, and every type other than 4 and 5 reads it from
            // column 8. Integer.parseInt throws NumberFormatException unless the column holds
            // integer text, and only the value 1 counts as favorite.
            if (mSourceType == 4) {
                // We are in favorite station list. So mark all the stations as
                // favorites.
                isFavorite = true;
            } else if (mSourceType == 5) {
                isFavorite = Integer.parseInt(cursor.getString(6)) == 1;
            } else {
                isFavorite = Integer.parseInt(cursor.getString(8)) == 1;
            }

            if (isFavorite) {
                holder.mFavoriteImgView.setVisibility(View.VISIBLE);
            } else {
                holder.mFavoriteImgView.setVisibility(View.GONE);
            }

            // Column 2 holds the display name for every source type.
            final String name = UnescapeHTML.unescapeHTML(cursor.getString(2), 0);
            holder.mPrimaryName.setText(name);

            // Source types 4 and 5 carry no secondary text or listener count
            String genre = null;
            if (mSourceType != 4 && mSourceType != 5) {
                genre = cursor.getString(6);
            }

            if (StringUtil.isNullOrEmpty(genre)) {
                holder.mSecondaryName.setVisibility(View.GONE);
            } else {
                holder.mSecondaryName.setText(genre);
                holder.mSecondaryName.setVisibility(View.VISIBLE);
            }

            String lCount = null;
            if (mSourceType != 4 && mSourceType != 5) {
                lCount = cursor.getString(7);
            }

            // -1 means unknown for both the listener count and the bit rate; a null or empty
            // column keeps that value.
            int lcount = -1;
            if (!StringUtil.isNullOrEmpty(lCount)) {
                lcount = Integer.parseInt(lCount);
            }

            int bitRate = -1;
            String bRate = cursor.getString(3);
            if (!StringUtil.isNullOrEmpty(bRate)) {
                bitRate = Integer.parseInt(bRate);
            }

            final String mediaType = cursor.getString(4);

            String info = "";

            // Picks the resource by which values are known. For example, listeners "120" and bit
            // rate "128" use the plural shoutcast_station_list_info with quantity 120 and
            // arguments 120, 128 and the media type. With no listener count, the plain string gets
            // only the bit rate and media type; with neither value, info stays empty.
            if (lcount != -1 || bitRate != -1) {
                if (lcount == -1) {
                    info = String.format(Globals.sRes.getString(R.string.shoutcast_station_list_no_listener_info),
                            bitRate,
                            ShoutcastUtils.getMediaType(mediaType));
                } else if (bitRate == -1) {
                    info = Globals.sRes.getQuantityString(R.plurals.shoutcast_station_list_no_bitrate_info,
                            lcount,
                            lcount,
                            ShoutcastUtils.getMediaType(mediaType));
                } else {
                    info = Globals.sRes.getQuantityString(R.plurals.shoutcast_station_list_info,
                            lcount,
                            lcount, bitRate,
                            ShoutcastUtils.getMediaType(mediaType));
                }
            }

            // An empty info string hides the third line.
            if (StringUtil.isNullOrEmpty(info)) {
                holder.mTertiaryName.setVisibility(View.GONE);
            } else {
                holder.mTertiaryName.setText(info);
                holder.mTertiaryName.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View result = mInflater.inflate(R.layout.station_list_row, parent, false);

        // Each row view gets its holder once, here; bindView reads the tag and skips views without
        // one.
        final StationViewHolder holder = new StationViewHolder();
        holder.mFavoriteImgView = (ImageView) result.findViewById(R.id.favorite_image);
        holder.mPrimaryName = (TextView) result.findViewById(R.id.primary_name);
        holder.mSecondaryName = (TextView) result.findViewById(R.id.secondary_name);
        holder.mTertiaryName = (TextView) result.findViewById(R.id.tertiary_name);
        result.setTag(holder);
        return result;
    }

}
