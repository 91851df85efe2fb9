package com.garrobex.mobile.core.ads;

/**
 * Values the app supplies for ad requests.
 */
public interface IRequestAllParameters {

	/**
	 * The signed-in user's name, or null.
	 */
	String getUsername();

	/**
	 * The device's position, or null.
	 */
	LatLng getGeo();

	int getDisplayWidth();

	int getDisplayHeight();

	float getDisplayDensity();
}
