package com.garrobex.mobile.playMusic.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helpers shared by the transactions and response handlers.
 */
public class ParserUtils
{
    /**
     * Server ids are stored and compared as the server sends them, so only surrounding white
     * space is removed. A null id stays null.
     */
    public static String sanitizeId(String input)
    {
        return input == null ? null : input.trim();
    }

    /**
     * Reads the whole stream as UTF-8 text. Line breaks become "\n". The stream is left open.
     */
    public static String convertStreamToString(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * The parser is not namespace aware, so prefixed names such as "itunes:image" reach the
     * handlers whole through getName(). The encoding is taken from the document.
     */
    public static XmlPullParser newPullParser(InputStream input) throws XmlPullParserException
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(input, null);
        return parser;
    }
}
