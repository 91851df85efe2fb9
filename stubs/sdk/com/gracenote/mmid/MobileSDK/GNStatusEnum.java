// Stand-in for the Gracenote SDK: phases of a recognition.
package com.gracenote.mmid.MobileSDK;

public enum GNStatusEnum {
	RECORDING,
	FINGERPRINTING,
	WEBSERVICES
}
