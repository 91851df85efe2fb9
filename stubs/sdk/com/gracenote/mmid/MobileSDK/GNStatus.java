// Stand-in for the Gracenote SDK: one progress report of an operation.
package com.gracenote.mmid.MobileSDK;

public class GNStatus {
	private final GNStatusEnum status;
	private final int percentDone;
	private final String message;

	GNStatus(GNStatusEnum status, int percentDone, String message) {
		this.status = status;
		this.percentDone = percentDone;
		this.message = message;
	}

	public GNStatusEnum getStatus() {
		return status;
	}

	public int getPercentDone() {
		return percentDone;
	}

	public String getMessage() {
		return message;
	}
}
