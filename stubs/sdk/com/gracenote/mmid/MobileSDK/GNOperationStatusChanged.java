// Stand-in for the Gracenote SDK: receives the progress of an operation.
package com.gracenote.mmid.MobileSDK;

public interface GNOperationStatusChanged {
	void GNStatusChanged(GNStatus status);
}
