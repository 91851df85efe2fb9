/*
 * Asks the server to reset a password, sending one "query" parameter alongside the standard
 * session and auth parameters.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
 * A network transaction that requests a password reset.
 * ----------------------------------------------------------------------------------------------------
 * Property
 * ----------------------------------------------------------------------------------------------------
 * query
 *
 */

public class ResetPasswordTransaction extends Transaction{

    /**
     * This is the resetPassword endpoint under the Play base URL.
     */
    private static final String RESET_PASSWORD_URL = HTTPS + Globals.sPlayUrlBase + "/users/resetPassword";

    public ResetPasswordTransaction(Context context, JSONHandler handler, String query) {
        super(context,handler,RESET_PASSWORD_URL);
        // The query is sent as given; a null or empty value is dropped by executePost.
        appendString("query", query);
    }
}
