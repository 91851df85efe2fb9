/*
 * Turns an alert type, a user name and an optional item name into a display sentence, using the
 * same templates and fallback as the alert list adapter but without touching views or cursors. The
 * template map is static and filled by the constructor, so an instance must be created before
 * getFormattedString is called.
 */
package com.garrobex.mobile.playMusic.ui;

import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;

public class AlertsUtils {

    /**
     * Shared by all instances; each construction replaces it with an identical map.
     */
    private static HashMap<String, String> requestType;

    public AlertsUtils() {
        setupRequestTypeHashMap();  
    }

    private static void setupRequestTypeHashMap()
    {
        requestType = new HashMap<String, String>();
        requestType.put("followed_user", "You are now following %s.");
        requestType.put("your_request_approved", " %s approved your request.");
        requestType.put("sent_request", "You sent %s a follow request.");
        requestType.put("you_approved_request", "you approved %s's request");
        requestType.put("received_request", "%s requested to follow you");
        requestType.put("like", "%s likes %s");
        requestType.put("comment", "%s commented on %s");
        requestType.put("tag", "%s tagged you in %s");
        requestType.put("comment_tag", "%s tagged you in the comments for %s");
        requestType.put("blocked_user", "you blocked %s");
        requestType.put("being_followed", "%s is now following you");
        requestType.put("station_comment", "%s commented on %s");
        requestType.put("station_like", "%s liked %s");
        requestType.put("station_tag", "%s tagged you in %s");
        requestType.put("station_comment_tag", "%s tagged you in the comments for %s");
    }

    /**
     * Item names are wrapped in double quotes. Unknown types fall back to the type followed by the
     * user name, so type "poke" with user "bob" yields "poke bob". When an item name is passed to
     * a one-slot template, the extra argument is ignored.
     */
    public String getFormattedString(String userName, String alertType, String itemName){
        
        String formattedStr = requestType.get(alertType);
        
        if (StringUtil.isNullOrEmpty(formattedStr)) {
            formattedStr = alertType + " %s";
        }

        if (itemName != null) {
            itemName = "\"" + itemName + "\"";
        }
        
        String requestTypeText;
        if (itemName == null) {
            requestTypeText = String.format(formattedStr, userName);
        } else {
            requestTypeText = String.format(formattedStr, userName, itemName);
        }

        return requestTypeText;
    }
}
