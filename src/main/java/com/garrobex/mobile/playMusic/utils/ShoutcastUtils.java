package com.garrobex.mobile.playMusic.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;

import java.util.ArrayList;

/**
 * Texts shown by the SHOUTcast browsing screens. Source types: 1 featured, 2 top 500, 3 genres,
 * 4 favorites, 5 recent.
 */
public class ShoutcastUtils
{
    /**
     * Short label for a stream MIME type, e.g. "MP3" for audio/mpeg. Unknown types are shown as
     * given, and a missing type as "".
     */
    public static String getMediaType(String mimeType)
    {
        if (mimeType == null)
        {
            return "";
        }

        if (mimeType.equalsIgnoreCase("audio/mpeg"))
        {
            return "MP3";
        }
        else if (mimeType.equalsIgnoreCase("audio/aacp"))
        {
            return "AAC+";
        }
        else if (mimeType.equalsIgnoreCase("audio/aac"))
        {
            return "AAC";
        }

        return mimeType;
    }

    /**
     * The explorer's entries, in source type order 1 to 5. ShoutcastExplorerActivity matches a
     * tapped entry against the same strings.
     */
    public static ArrayList<String> getCategoryList()
    {
        ArrayList<String> categories = Lists.newArrayList();
        categories.add(Globals.sRes.getString(R.string.shoutcast_browse_featured));
        categories.add(Globals.sRes.getString(R.string.shoutcast_browse_top_500));
        categories.add(Globals.sRes.getString(R.string.shoutcast_browse_genre));
        categories.add(Globals.sRes.getString(R.string.shoutcast_browse_favorite));
        categories.add(Globals.sRes.getString(R.string.shoutcast_browse_recent));
        return categories;
    }

    /**
     * The genre list (type 3) has its own title; the explorer (0, or no type) has the plain
     * SHOUTcast title.
     */
    public static String getCategoryTitle(int sourceType)
    {
        if (sourceType == 3)
        {
            return Globals.sRes.getString(R.string.shoutcast_browse_genre);
        }
        return Globals.sRes.getString(R.string.shoutcast);
    }

    /**
     * The "all stations" row heads its genre's sub-genres, so it is shown in bold.
     */
    public static CharSequence buildListAllHeader(String name)
    {
        SpannableString header = new SpannableString(name);
        header.setSpan(new StyleSpan(Typeface.BOLD), 0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return header;
    }
}
