package com.garrobex.mobile.core.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * Ad view showing one image that links to one url
 * 
 */
class MadxAd extends ImageView implements IAdViewContainer {

	public MadxAd(Context context) {
		super(context);

		// CENTER draws the bitmap at its own size without scaling, cropping it if the view is
		// smaller.
		setScaleType(ImageView.ScaleType.CENTER);
	}

	/**
	 * Add the bitmap to the view
	 * 
	 * @param bm
	 *            Bitmap, the ad graphic
	 * @param url
	 *            String, the url to go to when clicked
	 */
	public void setAd(final Bitmap bm, final String url) {

		setImageBitmap(bm);
		mURL = url;
	}

	@Override
	public boolean hasImage() {
		// Returns false even after setAd has set a bitmap.
		return false;
	}

	@Override
	public int getAdHeight() {

		Drawable d = getDrawable();
		// Needs an image set: before setAd or after dismissed() the drawable is null and this
		// throws.
		return d.getIntrinsicHeight();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onClick() {
		// Needs setAd to have supplied the URL. Before that mURL is null.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));
		getContext().startActivity(intent);
	}


	private String mURL;

	@Override
	public void dismissed() {
		setImageDrawable(null);
	}
}
