/*
 * Wraps a caller-supplied URL, passing false for both flags of the five-argument Transaction
 * constructor.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetCdlpShowsTransaction extends Transaction {

    public GetCdlpShowsTransaction(Context context, JSONHandler handler, String url) {
        super(context, handler, url, false, false);
    }

}
