/*
 * Builds an XML transaction for a caller-supplied URL with no parameters, so executeGet adds no
 * query string.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.XmlHandler;

public class SxswTransaction extends Transaction {
    public SxswTransaction(Context context, String url, XmlHandler handler) {
        super(context, handler, url);
    }
}
