package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
 * A network transaction that searches the server and returns the matching users.
 * ----------------------------------------------------------------------------------------------------
 * Property
 * ----------------------------------------------------------------------------------------------------
 * query
 * limit     (only sent when not 0)
 * page      (only sent when not 0)
 *
 */

public class SearchUsersTransaction extends Transaction{

    private static final String USERS_SEARCH_URL = HTTPS + Globals.sPlayUrlBase + "/users/search";

    public SearchUsersTransaction(Context context, JSONHandler handler, String query, int num_results, int num_offset) {
        super(context,handler,USERS_SEARCH_URL);
        appendString("query", query);
        // Zero means the field is left out. Any other value is sent as text, negative ones
        // included; for example, 20 becomes "20".
        if(num_results!=0) {
            appendString("limit", String.valueOf(num_results));
        }
        if(num_offset!=0) {
            appendString("page", String.valueOf(num_offset));
        }
    }

}
