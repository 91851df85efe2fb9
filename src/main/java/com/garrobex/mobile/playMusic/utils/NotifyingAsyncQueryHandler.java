package com.garrobex.mobile.playMusic.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * An AsyncQueryHandler that hands each finished query to an AsyncQueryListener. The token is
 * passed through unchanged; the short startQuery forms use token -1 and no selection.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler
{
    private AsyncQueryListener mListener;

    public interface AsyncQueryListener
    {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener)
    {
        super(resolver);
        mListener = listener;
    }

    public void startQuery(Uri uri, String[] projection)
    {
        startQuery(-1, null, uri, projection, null, null, null);
    }

    public void startQuery(Uri uri, String[] projection, String sortOrder)
    {
        startQuery(-1, null, uri, projection, null, null, sortOrder);
    }

    public void startQuery(int token, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy)
    {
        startQuery(token, null, uri, projection, selection, selectionArgs, orderBy);
    }

    /**
     * The listener owns the cursor from here on and must close it.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
        mListener.onQueryComplete(token, cookie, cursor);
    }
}
