// Stand-in for the Gracenote SDK: the lookup configuration.
package com.gracenote.mmid.MobileSDK;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GNConfig {
	private final Map<String, String> properties = new HashMap<String, String>();

	public static GNConfig init(String clientId, Context context) {
		return new GNConfig();
	}

	/** Content to add to lookup results, e.g. "Content.review" = "1" */
	public void setProperty(String key, String value) {
		properties.put(key, value);
	}
}
