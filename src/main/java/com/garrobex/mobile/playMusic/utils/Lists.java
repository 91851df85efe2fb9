package com.garrobex.mobile.playMusic.utils;

import java.util.ArrayList;

/**
 * Creates lists whose element type is taken from the assignment, so callers need not repeat it.
 */
public class Lists
{
    public static <E> ArrayList<E> newArrayList()
    {
        return new ArrayList<E>();
    }
}
