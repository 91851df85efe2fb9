package com.garrobex.mobile.playMusic.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The parent of the XML response handlers: a handler turns the document into content provider
 * operations, which parseAndApply applies.
 */
public abstract class XmlHandler {

	private final String mAuthority;

	public XmlHandler(String authority) {
		mAuthority = authority;
	}

	/**
	 * Parses the document and returns the database operations.
	 */
	public abstract ArrayList<ContentProviderOperation> parse(XmlPullParser parser, ContentResolver resolver)
			throws XmlPullParserException, IOException;

	/**
	 * Parses the document and applies the resulting operations to the content provider.
	 */
	public void parseAndApply(XmlPullParser parser, ContentResolver resolver)
			throws XmlPullParserException, IOException {
		try {
			ArrayList<ContentProviderOperation> batch = parse(parser, resolver);
			resolver.applyBatch(mAuthority, batch);
		} catch (RemoteException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		} catch (OperationApplicationException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		}
	}

	/**
	 * The XML handlers put no values in their result, so the Bundle is empty.
	 */
	public Bundle getResultBundle() {
		return new Bundle();
	}
}
