// Stand-in for the Gracenote SDK: outcome of a recognition.
package com.gracenote.mmid.MobileSDK;

public class GNSearchResult {
	private final int errCode;
	private final String errMessage;
	private final GNSearchResponse bestResponse;

	/** A finished search: bestResponse is null when nothing matched */
	GNSearchResult(GNSearchResponse bestResponse) {
		this(0, null, bestResponse);
	}

	/** A failed operation */
	GNSearchResult(int errCode, String errMessage) {
		this(errCode, errMessage, null);
	}

	private GNSearchResult(int errCode, String errMessage, GNSearchResponse bestResponse) {
		this.errCode = errCode;
		this.errMessage = errMessage;
		this.bestResponse = bestResponse;
	}

	public boolean isFailure() {
		return errCode != 0;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public boolean isFingerprintSearchNoMatchStatus() {
		return !isFailure() && bestResponse == null;
	}

	public GNSearchResponse getBestResponse() {
		return bestResponse;
	}
}
