/*
 * Supplies list rows for MusicSource entries, one row per source, showing an image, a name and a
 * description. Rows are recycled through a SourceViewHolder kept in each view's tag and fully
 * rebound on every getView. setMusicSource swaps in a new list and invalidates the list view. The
 * row image is looked up by resource name at bind time.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.MusicSource;

import java.util.List;

public class MusicListAdapter extends BaseAdapter {
    
    private Activity mContext;
    private List<MusicSource> mMusicSources;
    private LayoutInflater mInflater;
    
    /**
     * Caches a row's child views along with the source last bound to it.
     */
    class SourceViewHolder {
        View mRow;
        ImageView mSourceImage;
        TextView mSourceName;
        TextView mSourceDescription;
        MusicSource mMusicSource;
    }
    
    public MusicListAdapter(Activity context, List<MusicSource> musicSources) {
        mContext = context;
        mMusicSources = musicSources;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Keeps the caller's list reference rather than a copy and tells the view that the old data is
     * invalid.
     */
    public void setMusicSource(List<MusicSource> musicSources) {
        mMusicSources = musicSources;
        notifyDataSetInvalidated();
    }
    
    public List<MusicSource> getMusicSource() {
        return mMusicSources;
    }
    
    public int getCount() {
        // A null list and an empty list both count as zero rows.
        return (mMusicSources == null || mMusicSources.isEmpty()) ? 0 : mMusicSources.size();
    }
    
    public Object getItem(int position) {
        // Returns null when the list is null or the position equals its size; any other
        // out-of-range position is passed to the list's get. Example: with 3 sources, position 3
        // gives null and position 2 gives the last source.
        return (mMusicSources != null && mMusicSources.size() == position || mMusicSources == null) ? null : mMusicSources.get(position);
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Returns null instead of a view when the position has no source.
        if (mMusicSources == null || mMusicSources.size() == 0 || mMusicSources.size() <= position ) {
            return null;
        }
        
        View v = null;
        MusicSource musicSource = mMusicSources.get(position);
        v = convertView;
        
        // Create a new row (we don't have a recycled one)
        if ((v == null) || (v.getTag() == null)) {
            v = mInflater.inflate(R.layout.music_list_row, null);
            SourceViewHolder holder = createViewHolder(v);
            v.setTag(holder);
        }
        // setup the row
        if (musicSource != null) {
            // Every row is rebound in full, so nothing from a previous source shows.
            setupViewHolder(v, musicSource);
        }
        
        if (position == getCount() - 1) {
        }
        
        return v;
    }
    
    /**
     * Looks up the row's child views once, so rebinding needs no further findViewById calls.
     */
    public SourceViewHolder createViewHolder(View v) {
        SourceViewHolder holder = new SourceViewHolder();
        holder.mRow = v;
        holder.mSourceImage = (ImageView) v.findViewById(R.id.source_image);
        holder.mSourceName = (TextView) v.findViewById(R.id.source_name);
        holder.mSourceDescription = (TextView) v.findViewById(R.id.source_desc);
        return holder;
    }
    
    private void setupViewHolder(View v, MusicSource musicSource) {
        if (musicSource != null) {
            SourceViewHolder holder = (SourceViewHolder) v.getTag();
            holder.mMusicSource = musicSource;
            String packageName = mContext.getPackageName();
            
            // the source image is the name of a drawable resource in this package
            if ((!StringUtil.isNullOrEmpty(musicSource.getImage())) && (!StringUtil.isNullOrEmpty(packageName))) {
                // getIdentifier returns 0 when no drawable has that name.
                int resourceId = mContext.getResources().getIdentifier(musicSource.getImage(), "drawable", packageName);
                holder.mSourceImage.setImageResource(resourceId);
            } else {
                // Clearing the image keeps a recycled row from showing the previous source's
                // picture.
                holder.mSourceImage.setImageDrawable(null);
            }
            
            holder.mSourceName.setText(musicSource.getDisplayName());
            holder.mSourceDescription.setText(musicSource.getDescription());
        }
    }
}
