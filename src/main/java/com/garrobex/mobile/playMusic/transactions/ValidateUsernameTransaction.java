/*
 * Checks whether a username is free for registration by sending it to the validateUsername
 * endpoint with the standard session and auth parameters.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
 * A network transaction that checks if the supplied username is available for registration.
 * ----------------------------------------------------------------------------------------------------
 * Property
 * ----------------------------------------------------------------------------------------------------
 * username
 *
 */

public class ValidateUsernameTransaction extends Transaction{

    /**
     * Despite its name, this holds the validateUsername endpoint rather than a search URL.
     */
    private static final String USERS_SEARCH_URL = HTTPS + Globals.sPlayUrlBase + "/users/validateUsername";

    public ValidateUsernameTransaction(Context context, JSONHandler handler, String username) {
        super(context,handler,USERS_SEARCH_URL);
        // Only the username is added here; executePost drops it if it is null or empty.
        appendString("username", username);
    }

}
