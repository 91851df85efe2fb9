package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
 * A network transaction that uses the supplied bundle as a set of user settings and sends them
 * to the server. Every entry of the bundle is sent as a parameter.
 */

public class UpdateSettingsTransaction extends Transaction{

    private static final String UPDATE_SETTINGS_URL = HTTPS + Globals.sPlayUrlBase + "/users/updateSettings";

    public UpdateSettingsTransaction(Context context, JSONHandler handler, Bundle params) {
        super(context,handler,UPDATE_SETTINGS_URL);
        // putAll runs after the session fields are set, so an entry with the same key, such as
        // format, replaces them.
        mParams.putAll(params);
    }

}
