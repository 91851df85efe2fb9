package com.cyvonix.android.api;

/** Public types of the Rdio API */
public final class Rdio {
	/** Subscription tier of the signed-in user; ANONYMOUS when no user is known */
	public enum SubscriptionType {
		ANONYMOUS,
		NONE,
		IN_TRIAL,
		WEB_ONLY,
		UNLIMITED
	}
}
