/*
 * Shows a list of apps from a cursor with "title", "description" and "image" columns, loading each
 * row's image asynchronously. newView inflates a row and stores its child views in a
 * MoreAppViewHolder tag, and bindView fills that holder and starts the image load. The load
 * callback sets the bitmap only if the row still wants that URL, so a recycled row never shows an
 * earlier row's image. The adapter starts with no cursor and so shows no rows until one is
 * supplied.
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

public class MoreAppsAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    public MoreAppsAdapter(Context context) {
        super(context, null);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is always set in newView, so every view handed to bindView already carries a
        // holder.
        MoreAppViewHolder holder = (MoreAppViewHolder) view.getTag();
        holder.mTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
        holder.mDesc.setText(cursor.getString(cursor.getColumnIndex("description")));
        final String poster = cursor.getString(cursor.getColumnIndex("image"));
        // Recording the requested URL on the holder is what lets the callback detect that the view
        // was rebound in the meantime.
        holder.mImageUrl = poster;

        final View holderView = view;
        ImageLoader.load(poster, new ImageLoader.Listener() {

            @Override
            public void onResult(final String url, final Bitmap image) {

                // A result with a null or empty URL cannot be matched to a row and is dropped.
                if (StringUtil.isNullOrEmpty(url))
                    return;
                // ignore results for a row that has since been rebound to another image
                if (url.equalsIgnoreCase(poster)) {
                    final MoreAppViewHolder h = (MoreAppViewHolder) holderView.getTag();
                    // Example: a row is bound to image A, then recycled and rebound to B before A
                    // arrives; the callback for A still matches poster A, but h.mImageUrl is now
                    // B, so A is not shown.
                    if (h != null && url.equalsIgnoreCase(h.mImageUrl)) {
                        h.mImage.setImageBitmap(image);
                    }

                }
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final View view = mInflater.inflate(R.layout.more_app_row_item, null);
        final MoreAppViewHolder holder = new MoreAppViewHolder();
        holder.mImage = (ImageView) view.findViewById(R.id.app_image);
        holder.mTitle = (TextView) view.findViewById(R.id.app_title);
        holder.mDesc = (TextView) view.findViewById(R.id.app_desc);
        view.setTag(holder);
        return view;

    }

    /**
     * Holds a row's child views and the URL the row currently expects, so lookups happen once per
     * inflated view.
     */
    private class MoreAppViewHolder {
        ImageView mImage;
        TextView mTitle;
        TextView mDesc;
        String mImageUrl;
    }
}
