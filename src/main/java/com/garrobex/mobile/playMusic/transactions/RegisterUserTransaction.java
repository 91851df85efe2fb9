/*
 * Registers a new account by copying ten registration fields from a caller's Bundle into the
 * request parameters for the register endpoint.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;

/**
 * A network transaction that registers the user with Play.
 * ----------------------------------------------------------------------------------------------------
 * Property
 * ----------------------------------------------------------------------------------------------------
 * email
 * username
 * password
 * firstname
 * lastname
 * birthday
 * lat
 * long
 * phone_number
 * image
 */

public class RegisterUserTransaction extends Transaction{

    /**
     * Despite its name, this holds the register endpoint, built from the base URL in Globals.
     */
    private static final String USERS_LOGIN_URL = HTTPS + Globals.sPlayUrlBase + "/users/register";

    public RegisterUserTransaction(Context context, JSONHandler handler, Bundle params) {
        // The JSON constructor adds the session parameters and the user_auth_hash before any field
        // below is appended.
        super(context,handler,USERS_LOGIN_URL);

        // A key missing from the Bundle is stored as null, and executePost then leaves that field
        // out of the form.
        appendString("email",params.getString("email"));
        appendString("username",params.getString("username"));
        appendString("password", params.getString("password"));
        appendString("firstname", params.getString("firstname"));
        appendString("lastname", params.getString("lastname"));
        appendString("birthday", params.getString("birthday"));
        appendString("lat",params.getString("lat"));
        appendString("long",params.getString("long"));
        appendString("phone_number",params.getString("phone_number"));
        // executePost sends the image as a binary part named "image" with type content/unknown.
        appendByteArray("image",params.getByteArray("image"));
    }
}
