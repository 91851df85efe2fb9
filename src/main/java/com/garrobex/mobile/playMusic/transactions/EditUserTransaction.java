/*
 * Sends profile edits taken from a Bundle, adding each text field only when it has a value, then
 * always location, then an image when one is present.
 */
package com.garrobex.mobile.playMusic.transactions;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.io.JSONHandler;
import com.garrobex.mobile.playMusic.utils.Utils;

public class EditUserTransaction extends Transaction {

    private static final String USERS_EDIT_URL = "https://"+Globals.sPlayUrlBase + "/users/edit";

	/**
	 * Constructor
	 * @param context
	 * @param jsonHandler
	 * @param userInfo
	 */

	public EditUserTransaction(Context context, JSONHandler jsonHandler, Bundle userInfo) {
		super(context, jsonHandler, USERS_EDIT_URL);

        // Utils.notNullAndNotEmpty filters email, username, password, firstname and lastname, so
        // absent keys are left out of the request.
        String email = userInfo.getString("email");
        if (Utils.notNullAndNotEmpty(email))
            appendString("email", email);

        String user = userInfo.getString("username");
        if (Utils.notNullAndNotEmpty(user))
            appendString("username", user);

        String password = userInfo.getString("password");
        if (Utils.notNullAndNotEmpty(password))
            appendString("password", password);

        String firstname = userInfo.getString("firstname");
        if (Utils.notNullAndNotEmpty(firstname))
            appendString("firstname", firstname);

        String lastname = userInfo.getString("lastname");
        if (Utils.notNullAndNotEmpty(lastname))
            appendString("lastname", lastname);


        // lat and long are appended without any check; Bundle.getString returns null for a missing
        // key, and that null is passed on to appendString.
        appendString("lat", userInfo.getString("lat"));
		appendString("long", userInfo.getString("long"));

        //byte array for image
		byte [] image = userInfo.getByteArray("image");
        // The image bytes are added only when the Bundle holds a byte array under "image".
        if(image != null)
            appendByteArray("image", userInfo.getByteArray("image"));
	}

}
