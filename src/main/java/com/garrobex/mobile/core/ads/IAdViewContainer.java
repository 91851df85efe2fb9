package com.garrobex.mobile.core.ads;

import android.view.View;

/**
 * A view that shows one ad.
 */
interface IAdViewContainer {

	boolean hasImage();

	int getAdHeight();

	View getView();

	/**
	 * Called when the user taps the ad.
	 */
	void onClick();

	/**
	 * Called when the ad is taken away.
	 */
	void dismissed();
}
