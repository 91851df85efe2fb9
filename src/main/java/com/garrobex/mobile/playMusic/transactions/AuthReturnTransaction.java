/*
 * Sends the result of an external network sign-in back to the server, as an auth code, a username
 * and password, or both, plus the network name.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class AuthReturnTransaction extends Transaction {

    private static final String AUTH_RETURN_URL = "https://" + Globals.sPlayUrlBase + "/networks/authReturn";

    private static final String AUTH_CODE = "auth_code";
    private static final String USERNAME  = "username";
    private static final String PASSWORD  = "password";
    private static final String NETWORK   = "network";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     * @param authCode
     * @param username
     * @param password
     */
    public AuthReturnTransaction(Context context, JSONHandler jsonHandler, String authCode, String username, String password, String network) {
        super(context, jsonHandler, AUTH_RETURN_URL);

        // Only null skips a value; an empty string is still appended. Each of the three
        // credentials is checked independently.
        if (authCode != null)
            appendString(AUTH_CODE, authCode);

        if (username != null)
            appendString(USERNAME, username);

        if (password != null)
            appendString(PASSWORD, password);

        // network is appended without any null check, unlike the three credential fields.
        appendString(NETWORK, network);
    }

}
