/*
 * Shows one genre name per cursor row for ShoutcastGenreActivity. newView inflates the row layout
 * and stores its name TextView in a GenreViewHolder tag, so bindView can fill recycled rows
 * without another lookup. The cursor starts null and is supplied later through changeCursor.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ShoutcastUtils;
import com.garrobex.mobile.playMusic.utils.UnescapeHTML;

public class ShoutcastGenreAdapter extends CursorAdapter {

    class GenreViewHolder {
        TextView mGenreName;
    }

    private LayoutInflater mInflater;

    public ShoutcastGenreAdapter(Context context) {
        super(context, null);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views without a holder tag are left unchanged.
        GenreViewHolder holder = (GenreViewHolder) view.getTag();
        if (holder != null) {
            final int genreId = cursor.getInt(ShoutcastGenreActivity.GenreQuery.GENRE_ID);
            // Names are HTML-unescaped. A row with genre id -1 shows a header that
            // ShoutcastUtils.buildListAllHeader builds from its name, instead of the plain name.
            if (genreId != -1) {
                holder.mGenreName.setText(UnescapeHTML.unescapeHTML(cursor
                        .getString(ShoutcastGenreActivity.GenreQuery.NAME), 0));
            } else {
                holder.mGenreName.setText(ShoutcastUtils
                        .buildListAllHeader(UnescapeHTML.unescapeHTML(cursor
                                .getString(ShoutcastGenreActivity.GenreQuery.NAME), 0)));
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View result = mInflater.inflate(
                R.layout.shoutcast_source_row, parent, false);

        final GenreViewHolder holder = new GenreViewHolder();
        holder.mGenreName = (TextView) result.findViewById(R.id.source_name);

        result.setTag(holder);
        return result;
    }

}
