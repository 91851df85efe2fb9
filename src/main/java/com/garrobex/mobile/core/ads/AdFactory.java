// Stand-in for the ad service: it is not rebuilt, no ad configuration is ever given, so every placement shows nothing.
package com.garrobex.mobile.core.ads;

/**
 * Hands out the ad placement for each screen identifier.
 */
public enum AdFactory {
	INSTANCE;

	private IRequestAllParameters mNetworkParameters;

	/**
	 * Sets the user, location and display values sent with ad requests.
	 */
	public void setNetworkParameters(IRequestAllParameters parameters) {
		mNetworkParameters = parameters;
	}

	/**
	 * The placement for a screen identifier, e.g. "play_grid_view".
	 */
	public Placement get(String identifier) {
		return new Placement();
	}

	/**
	 * The ads of one screen.
	 */
	public static class Placement {

		/**
		 * A page view of the screen, on which its ad would show or refresh; without an ad
		 * configuration there is none to show.
		 */
		public void pageView() {
		}
	}
}
