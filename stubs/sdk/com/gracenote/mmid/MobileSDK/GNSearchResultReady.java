// Stand-in for the Gracenote SDK: receives the result of an operation.
package com.gracenote.mmid.MobileSDK;

public interface GNSearchResultReady {
	void GNResultReady(GNSearchResult result);
}
