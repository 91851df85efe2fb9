/*
 * Looks up an album bitmap by name and hands a hit straight to the listener, returning null; on a
 * miss it starts and returns a new ImageLoader task for that name.
 */
package com.garrobex.mobile.playMusic.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.garrobex.mobile.core.imageloader.ImageLoader;

public class ImageUtils extends com.garrobex.mobile.core.imageloader.ImageLoader
{

	public static ImageLoader getLocalAlbumImage(Context mContext, String name, Listener listener)
	{
		Bitmap bitmap = getCachedBitmapByName(name);
		
		ImageLoader imageLoader = null;
		if (bitmap == null)
		{
			imageLoader = new ImageLoader();
			imageLoader.execute(name, true, listener, false, 0, 0, bitmap);
		}
		else
			listener.onResult(name, bitmap);

		return imageLoader;
	}
}
