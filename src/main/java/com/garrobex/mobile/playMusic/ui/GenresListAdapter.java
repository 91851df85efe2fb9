/*
 * Binds genre rows from a cursor and groups them by first letter. For each row it reads the name
 * from column 1 and compares its first character, ignoring case, with the previous row's. When the
 * letter changes, it shows a header with that letter in upper case and hides the divider;
 * otherwise it shows only the divider. newView inflates the row and stores its child views in a
 * holder tag that bindView reads back. Rows are grouped correctly only if the cursor is ordered by
 * name.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;

public class GenresListAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    public GenresListAdapter(Context context) {
        // Created with no cursor, so the list stays empty until one is supplied.
        super(context, null);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        GenresViewHolder holder = (GenresViewHolder) view.getTag();
        if (holder != null) {
            // Column index 1 holds the genre name.
            String genresName = cursor.getString(1);
            String prevGenresName = "";
            // Get previous item and determine if this is the first item in a new category
            if (cursor.moveToPrevious()) {
                prevGenresName = cursor.getString(1);
                cursor.moveToNext();
            }

            holder.mGenresNameView.setText(genresName);
            holder.mGenresName = genresName;
            // Example: "Blues" after "Ambient" compares 'b' with 'a' and shows header "B". "blues"
            // after "Bossa" shares 'b' and shows only the divider.
            if (isNewCategory(genresName, prevGenresName)) {
                genresName = genresName.toUpperCase();
                // This item is in a different category. Show divider with Category name.
                holder.mHeader.setText(genresName.substring(0, 1));
                holder.mHeader.setVisibility(View.VISIBLE);
                holder.mDivider.setVisibility(View.GONE);
            } else {
                holder.mHeader.setVisibility(View.GONE);
                holder.mDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View result = mInflater.inflate(R.layout.genres_list_row, parent, false);

        GenresViewHolder holder = new GenresViewHolder();
        holder.mDivider = (View) result.findViewById(R.id.genresDivider);
        holder.mHeader = (TextView) result.findViewById(R.id.genres_category_header);
        holder.mGenresNameView = (TextView) result.findViewById(R.id.genres_name);
        result.setTag(holder);

        return result;
    }

    /**
     * An empty or null name is never a new category. An empty or null previous name always makes a
     * non-empty name new. Otherwise only the first characters are compared, after lowercasing.
     */
    public boolean isNewCategory(String genresName, String prevGenres) {
        boolean isNew = false;

        if (!StringUtil.isNullOrEmpty(genresName)) {
            genresName = genresName.toLowerCase();
            if (StringUtil.isNullOrEmpty(prevGenres)) {
                isNew = true;
            }
            else {
                prevGenres = prevGenres.toLowerCase();
                if (genresName.charAt(0) != prevGenres.charAt(0)) {
                    isNew = true;
                }
            }
        }
        return isNew;
    }

    /**
     * Stored as the row tag by newView and read in bindView; mGenresName keeps the last bound
     * name.
     */
    class GenresViewHolder {
        View mDivider;
        TextView mHeader;
        TextView mGenresNameView;
	String mGenresName;
    }

}
