/*
 * Shows a single grid or list of artwork tiles backed by two separately supplied lists, with the
 * first list's items placed before the second's. Each update method swaps one list and asks the
 * view to refresh. getCount and getItem treat the two lists as one sequence. getView binds a
 * recycled tile by starting an asynchronous image load that is applied only if the tile still
 * shows the same URL. The selected and loading indexes are plain positions in that combined
 * sequence, and -1 marks none.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.data.PlayTileSource;

import java.util.List;

public class PlayTileAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<PlayTileSource> mCDLP;
	private List<PlayTileSource> mMp3OTD;
	private int mSelectedIndex = -1;
	private int mLoadingIndex = -1;
	/**
	 * Requested image size for ImageLoader: the pixel dimension divided by screen density, so 96
	 * px at density 2.0 gives 48.
	 */
	private int tileDimen = 0;

	public PlayTileAdapter(Context context)
	{
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		float truePixels = context.getResources().getDimensionPixelSize(R.dimen.play_tile_dim);
		float scale = context.getResources().getDisplayMetrics().density;		
		tileDimen = (int) (truePixels / scale);
		Log.d("DIMEN", " tileDimen : " + tileDimen);
	}
	
	public void updateMp3OTD(List<PlayTileSource> source)
	{
		mMp3OTD = source;
		notifyDataSetChanged();
	}

	public void updateCDLP(List<PlayTileSource> source)
	{
		mCDLP = source;
		notifyDataSetChanged();
	}
	
	/**
	 * A null list counts as empty, so the count is 0 until either update method has run.
	 */
	@Override
	public int getCount()
	{
		int count = 0;
		if (mCDLP != null)
			count += mCDLP.size();
		if (mMp3OTD != null)
			count += mMp3OTD.size();
		
		return count;
	}

	/**
	 * Positions below the first list's size come from it, and later positions are shifted into the
	 * second. With 3 items first, location 4 maps to index 1 of the second list. Negative,
	 * out-of-range, or no-data positions give null.
	 */
	@Override
	public Object getItem(int location)
	{
		Object item = null;
		if (mCDLP == null && mMp3OTD == null)
			return item;
		
		if (location < 0)
			return item;
		
		if ( mCDLP != null && location < mCDLP.size() )
		{
			item = mCDLP.get(location);
		}
		else
		{
			int offset = location;
			if (mCDLP != null)
				offset -= mCDLP.size();
			if (mMp3OTD != null)
			{	
				if (offset < mMp3OTD.size())
					item = mMp3OTD.get(offset);
			}
		}
		
		return item;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{
		int visibility;
		PlayTileSource source = (PlayTileSource)getItem(position);
		PlayTileHolder holder;
		

		// A view without a holder tag is inflated fresh. Otherwise its cached child views are
		// reused.
		if (v == null || v.getTag() == null)
		{
			v = mInflater.inflate(R.layout.play_tile, null);

			holder = new PlayTileHolder();
			holder.mTile = (ImageView)v.findViewById(R.id.play_tile_image);
			holder.mFrame= (ImageView)v.findViewById(R.id.tile_selected_frame);
			holder.mLoader= (ProgressBar)v.findViewById(R.id.loading_tile);
			v.setTag(holder);
		}
		else
		{
			holder = (PlayTileHolder) v.getTag();
		}

		final View tileView = v;

		// Positions are never negative, so the default -1 hides the spinner and frame on every
		// tile.
		visibility = (position == mLoadingIndex) ? View.VISIBLE : View.GONE;
		holder.mLoader.setVisibility(visibility);

		visibility = (position == mSelectedIndex) ? View.VISIBLE : View.GONE;
		holder.mFrame.setVisibility(visibility);

		final String posterUrl = source.mImageUrl;

		// The URL stored on the holder lets the callback below detect that this recycled view has
		// since been rebound to another tile.
		holder.mUrl = posterUrl;
		holder.mTile.setBackgroundResource(R.color.transparent);

		if (!StringUtil.isNullOrEmpty(posterUrl))
		{
			ImageLoader.load(posterUrl, true, tileDimen, tileDimen, new ImageLoader.Listener()
			{
				@Override
				public void onResult(String url, Bitmap image)
				{
					if (!StringUtil.isNullOrEmpty(url))
					{
						PlayTileHolder holder = (PlayTileHolder) tileView.getTag();
						
						// Skips late results for a URL the view no longer shows, so a recycled
						// tile never gets another tile's picture.
						if (holder != null && url.equals(holder.mUrl))
						{
							holder.mTile.setImageBitmap(image);
						}
					}
				}
			});
		}

		return v;
	}

	class PlayTileHolder
	{
		ImageView mTile;
		ImageView mFrame;
		ProgressBar mLoader;
		String mUrl;
	}

	/**
	 * Only stores the index; tiles change when getView next runs, such as after
	 * notifyDataSetChanged.
	 */
	public void setSelectedTile(int selectedIndex)
	{
		mSelectedIndex = selectedIndex;
	}

	public void setLoadingTile(int loadingIndex)
	{
		mLoadingIndex = loadingIndex;
	}

	public int getLoadingTile()
	{
		return mLoadingIndex;
	}


}
