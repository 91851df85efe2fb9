/*
 * Lists a fixed, non-empty array of source names, one text row per entry, reusing rows through a
 * holder kept in each view's tag. Row ids are simply positions, and getItem returns null for any
 * position outside the array.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

import java.security.InvalidParameterException;

public class SourceListAdapter extends BaseAdapter
{
	private String[] mSources;
	private LayoutInflater mInflater;
	
	public SourceListAdapter(Context context, String[] sources)
	{
		// Null context or a null or empty array is rejected, so getCount is at least 1 for any
		// adapter that gets built.
		if(context == null)
			throw new InvalidParameterException("context");
		
		if(sources == null || sources.length <= 0)
			throw new InvalidParameterException("music_sources");
		
		mSources = sources;
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	class SourceViewHolder
	{
		View mCell;
		TextView mName;
		/**
		 * Records the name bound to this row, so it stays set when the row is recycled.
		 */
		String mSourceName;
	}
	
	private SourceViewHolder createViewHolder(View view)
	{
		SourceViewHolder holder = new SourceViewHolder();
		holder.mCell = view;
		holder.mName = (TextView)view.findViewById(R.id.sourcename);
		
		return holder;
	}
	
	@Override
	public int getCount()
	{
		return mSources != null ? mSources.length : 0;
	}

	@Override
	public Object getItem(int position)
	{
		Object result = null;
		if(mSources != null && position >= 0 && position < mSources.length)
			result = mSources[position];
		
		return result;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SourceViewHolder holder = null;
		
		View cell = convertView;
		
		// A recycled view without a tag is replaced by a fresh one instead of being cast.
		if((cell == null) || (cell.getTag() == null))
		{
			// Inflated without a parent, so the list supplies layout parameters when the row is
			// attached.
			cell = mInflater.inflate(R.layout.music_source_row, null);
			holder = createViewHolder(cell);
			cell.setTag(holder);
		}
		else
			holder = (SourceViewHolder)cell.getTag();

		if(mSources != null && position < mSources.length)
		{			
			String str = mSources[position];
			
			holder.mName.setText(str);
			holder.mSourceName = str;
		}
		
		return cell;
	}

}
