/*
 * Decodes HTML character references in text. unescapeHTML walks from a start index to each '&'
 * that has a later ';', passes that span to decode, and either appends the decoded text or keeps
 * the '&' and resumes one character on. decode parses numeric references as code points and looks
 * named ones up in a table filled once by the static block and never changed after.
 */
package com.garrobex.mobile.playMusic.utils;

import java.util.HashMap;

/**
 * Turns HTML character references, named (amp, quot, eacute, ...) or numeric (decimal or hex),
 * back into the characters they stand for. Unknown names are left as they are.
 */
public class UnescapeHTML
{
    /**
     * Keys include the '&' and ';' so decode can look up the exact span unescapeHTML cuts out.
     * Lookup is case-sensitive and the capital set is smaller, so "&Igrave;" stays undecoded while
     * "&igrave;" is decoded.
     */
    private static final HashMap<String, String> sEntities = new HashMap<String, String>();

    static
    {
        sEntities.put("&amp;", "&");
        sEntities.put("&lt;", "<");
        sEntities.put("&gt;", ">");
        sEntities.put("&quot;", "\"");
        sEntities.put("&apos;", "'");
        sEntities.put("&nbsp;", " ");
        sEntities.put("&copy;", "\u00a9");
        sEntities.put("&reg;", "\u00ae");
        sEntities.put("&trade;", "\u2122");
        sEntities.put("&hellip;", "\u2026");
        sEntities.put("&ndash;", "\u2013");
        sEntities.put("&mdash;", "\u2014");
        sEntities.put("&lsquo;", "\u2018");
        sEntities.put("&rsquo;", "\u2019");
        sEntities.put("&ldquo;", "\u201c");
        sEntities.put("&rdquo;", "\u201d");
        sEntities.put("&agrave;", "\u00e0");
        sEntities.put("&aacute;", "\u00e1");
        sEntities.put("&acirc;", "\u00e2");
        sEntities.put("&atilde;", "\u00e3");
        sEntities.put("&auml;", "\u00e4");
        sEntities.put("&aring;", "\u00e5");
        sEntities.put("&ccedil;", "\u00e7");
        sEntities.put("&egrave;", "\u00e8");
        sEntities.put("&eacute;", "\u00e9");
        sEntities.put("&ecirc;", "\u00ea");
        sEntities.put("&euml;", "\u00eb");
        sEntities.put("&igrave;", "\u00ec");
        sEntities.put("&iacute;", "\u00ed");
        sEntities.put("&icirc;", "\u00ee");
        sEntities.put("&iuml;", "\u00ef");
        sEntities.put("&ntilde;", "\u00f1");
        sEntities.put("&ograve;", "\u00f2");
        sEntities.put("&oacute;", "\u00f3");
        sEntities.put("&ocirc;", "\u00f4");
        sEntities.put("&otilde;", "\u00f5");
        sEntities.put("&ouml;", "\u00f6");
        sEntities.put("&oslash;", "\u00f8");
        sEntities.put("&ugrave;", "\u00f9");
        sEntities.put("&uacute;", "\u00fa");
        sEntities.put("&ucirc;", "\u00fb");
        sEntities.put("&uuml;", "\u00fc");
        sEntities.put("&yacute;", "\u00fd");
        sEntities.put("&yuml;", "\u00ff");
        sEntities.put("&szlig;", "\u00df");
        sEntities.put("&Agrave;", "\u00c0");
        sEntities.put("&Aacute;", "\u00c1");
        sEntities.put("&Acirc;", "\u00c2");
        sEntities.put("&Atilde;", "\u00c3");
        sEntities.put("&Auml;", "\u00c4");
        sEntities.put("&Aring;", "\u00c5");
        sEntities.put("&Ccedil;", "\u00c7");
        sEntities.put("&Egrave;", "\u00c8");
        sEntities.put("&Eacute;", "\u00c9");
        sEntities.put("&Ecirc;", "\u00ca");
        sEntities.put("&Euml;", "\u00cb");
        sEntities.put("&Iacute;", "\u00cd");
        sEntities.put("&Ntilde;", "\u00d1");
        sEntities.put("&Oacute;", "\u00d3");
        sEntities.put("&Ouml;", "\u00d6");
        sEntities.put("&Oslash;", "\u00d8");
        sEntities.put("&Uacute;", "\u00da");
        sEntities.put("&Uuml;", "\u00dc");
    }

    /**
     * Replaces every reference found from index start on, in one pass, so the text a reference
     * turns into is never read again. A null source gives null.
     */
    public static String unescapeHTML(String source, int start)
    {
        if (source == null)
        {
            return null;
        }

        // start must lie between 0 and the length, or substring throws
        // StringIndexOutOfBoundsException.
        StringBuilder result = new StringBuilder(source.substring(0, start));
        int i = start;
        while (i < source.length())
        {
            int amp = source.indexOf('&', i);
            // With no '&', or a '&' with no ';' after it, the rest is copied as is and the loop
            // ends, e.g. "a & b".
            int semi = amp == -1 ? -1 : source.indexOf(';', amp);
            if (semi == -1)
            {
                result.append(source.substring(i));
                break;
            }

            result.append(source.substring(i, amp));
            // The span runs from '&' to the first ';' after it, so "&amp x;" is looked up whole
            // and fails.
            String entity = source.substring(amp, semi + 1);
            String value = decode(entity);
            if (value != null)
            {
                result.append(value);
                i = semi + 1;
            }
            else
            {
                // Not a reference; the '&' is kept and the search goes on after it.
                result.append('&');
                // Moving just past the '&' lets a later '&' inside a failed span be tried: "&x
                // &amp;" first fails on the whole span, then decodes "&amp;" at index 3, giving
                // "&x &".
                i = amp + 1;
            }
        }

        return result.toString();
    }

    private static String decode(String entity)
    {
        if (entity.startsWith("&#"))
        {
            try
            {
                int codePoint;
                // "&#x41;" parses "41" in base 16 to 65. For "&#x;" the digits are empty and
                // parseInt throws.
                if (entity.length() > 3 && (entity.charAt(2) == 'x' || entity.charAt(2) == 'X'))
                {
                    codePoint = Integer.parseInt(entity.substring(3, entity.length() - 1), 16);
                }
                else
                {
                    // "&#65;" parses to 65; "&#;" leaves no digits and throws.
                    codePoint = Integer.parseInt(entity.substring(2, entity.length() - 1));
                }
                // Code points above 0xFFFF become two chars; a negative one, e.g. from "&#-1;",
                // makes toChars throw IllegalArgumentException.
                return new String(Character.toChars(codePoint));
            }
            catch (IllegalArgumentException e)
            {
                // NumberFormatException is an IllegalArgumentException, so bad digits and bad code
                // points both end here and the caller keeps the text.
                return null;
            }
        }

        // Null for an unknown name, which makes the caller keep the '&'.
        return sEntities.get(entity);
    }
}
