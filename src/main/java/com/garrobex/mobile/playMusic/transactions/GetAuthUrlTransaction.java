/*
 * Requests the sign-in URL for the named external network.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

public class GetAuthUrlTransaction extends Transaction {

    private static final String GET_AUTH_URL = "https://" + Globals.sPlayUrlBase + "/networks/getAuthUrl";

    /***
     * Constructor
     * @param context
     * @param jsonHandler
     * @param network
     */
    public GetAuthUrlTransaction(Context context, JSONHandler jsonHandler, String network) {
        super(context, jsonHandler, GET_AUTH_URL);

        // network is always appended, even when null.
        appendString("network", network);
    }

}
