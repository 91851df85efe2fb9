/*
 * Builds the news page lazily and keeps it in step with the service. Each selection runs a local
 * query and starts a service fetch. The fetch result returns through mReceiver into
 * onReceiveResult, which runs the query again, and each finished query reaches onQueryComplete,
 * which swaps the adapter's cursor. mNewsAdapter and mQueryHandler exist only after buildView, so
 * onViewSelected builds the view first when needed. NewsAdapter draws each row, comparing its date
 * with the previous row's to place day headers and loading pictures in the background.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Drives the news tab: shows the stored news rows at once, asks the service for the news feed each
 * time the page is selected, and shows the rows again when the fetch is done. A row opens its
 * link. The Context must be a PlayMainViewPagerActivity.
 */
public class NewsView implements NotifyingAsyncQueryHandler.AsyncQueryListener, DetachableResultReceiver.Receiver {

    private Context mContext;
    private View mNewsView;
    private ListView mNewsListView;
    private NewsAdapter mNewsAdapter;
    private NotifyingAsyncQueryHandler mQueryHandler;

    /**
     * Public and handed to the service, which reports the news fetch result through it.
     */
    public DetachableResultReceiver mReceiver;

    public NewsView(Context ctx) {
        mContext = ctx;
        // A Handler made with no arguments uses the current thread's Looper, so results arrive on
        // the thread that built this object.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
    }

    public View buildView() {
        // Repeat calls return the same view, so the pager can ask for it more than once.
        if (mNewsView != null) {
            return mNewsView;
        }

        mNewsView = LayoutInflater.from(mContext).inflate(R.layout.view_news, null);

        mNewsListView = (ListView) mNewsView.findViewById(android.R.id.list);
        // The empty view shows until a cursor with rows arrives, including before the first query
        // finishes, since the adapter starts with no cursor.
        mNewsListView.setEmptyView(mNewsView.findViewById(R.id.no_news));
        mNewsAdapter = new NewsAdapter(mContext);
        mNewsListView.setAdapter(mNewsAdapter);
        mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor, moved to the clicked row.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                String link = c.getString(c.getColumnIndex("link"));
                if (!StringUtil.isNullOrEmpty(link)) {
                    ((Activity) mContext).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }
        });

        // Created after the adapter, because onQueryComplete writes its cursor into mNewsAdapter.
        mQueryHandler = new NotifyingAsyncQueryHandler(mContext.getContentResolver(), this);

        return mNewsView;
    }

    public void onViewSelected() {
        if (mNewsView == null) {
            buildView();
        }

        // Attached again on each selection, so results still reach this view if the receiver was
        // cleared while the page was away.
        mReceiver.setReceiver(this);

        // Stored rows show right away; the fetch below replaces them.
        queryNews();

        // Its result comes back asynchronously to onReceiveResult through mReceiver.
        ServiceHelper.getServiceHelper(mContext).getNewsFeeds(mReceiver);
        ((PlayMainViewPagerActivity) mContext).showProgressIndicator();
    }

    private void queryNews() {
        // A null sort order keeps the feed's own order, in which the rows were inserted.
        mQueryHandler.startQuery(-1, Contract.News.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor leaves the rows already shown in place.
        if (cursor != null) {
            ((Activity) mContext).startManagingCursor(cursor);
            Cursor oldCursor = mNewsAdapter.getCursor();
            // changeCursor closes the old cursor, so the activity must stop managing it and not
            // touch it again.
            mNewsAdapter.changeCursor(cursor);
            ((Activity) mContext).stopManagingCursor(oldCursor);
        }
    }

    /**
     * Code 3 with method id 57 means the news rows were replaced. Code 2 is a failure.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
        case SyncService.STATUS_FINISHED:
            ((PlayMainViewPagerActivity) mContext).hideProgressIndicator();
            // Other requests that finish through this receiver only hide the progress indicator;
            // only the news fetch triggers a new query.
            if (resultData != null && resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID") == SyncService.GET_NEWS_FEEDS) {
                queryNews();
            }
            break;
        // Both branches hide the indicator, so it cannot keep spinning after a failed fetch.
        case SyncService.STATUS_ERROR: {
            ((PlayMainViewPagerActivity) mContext).hideProgressIndicator();
            String message = mContext.getResources().getString(R.string.error_performing_action);
            // Network failures get a message asking the user to check the connection; every other
            // failure gets the generic one.
            if (resultData.getBoolean("com.garrobex.mobile.playMusic.NETWORK_ERROR", false)) {
                message = mContext.getResources().getString(R.string.check_network_connection);
            }
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            break;
        }
        }
    }

    /**
     * Rows of the news table: the fetch date as a header on the first row of each day, the
     * picture and the description.
     */
    private static class NewsAdapter extends CursorAdapter {

        private final SimpleDateFormat mFormatter = new SimpleDateFormat("MMM d, yyyy");
        private LayoutInflater mInflater;

        NewsAdapter(Context context) {
            super(context, null);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.news_list_row, parent, false);
            NewsViewHolder holder = new NewsViewHolder();
            holder.mDateHeader = (TextView) view.findViewById(R.id.news_date_header);
            holder.mPhoto = (ImageView) view.findViewById(R.id.news_photo);
            holder.mDescription = (TextView) view.findViewById(R.id.news_description);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final NewsViewHolder holder = (NewsViewHolder) view.getTag();

            // Timestamps are in ms, the time the row was fetched.
            String date = mFormatter.format(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));
            // The first row has no previous row, so it always shows a header.
            boolean newDay = true;
            int position = cursor.getPosition();
            // Example: if rows 0 and 1 share a day and row 2 falls on the next day, only rows 0
            // and 2 show a header.
            if (cursor.moveToPrevious()) {
                newDay = !date.equals(mFormatter.format(new Date(cursor.getLong(cursor.getColumnIndex("timestamp")))));
            }
            // Moves back, because the rest of bindView and the adapter read the current row.
            cursor.moveToPosition(position);
            holder.mDateHeader.setText(date);
            holder.mDateHeader.setVisibility(newDay ? View.VISIBLE : View.GONE);

            String description = cursor.getString(cursor.getColumnIndex("description"));
            // Feed descriptions carry HTML markup.
            holder.mDescription.setText(description == null ? "" : Html.fromHtml(description));

            final String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
            // Records the URL this recycled view now wants, so the image listener can tell whether
            // its result is stale.
            holder.mImageUrl = imageUrl;
            // Clears the old bitmap so a reused row does not show the previous picture while the
            // new one loads.
            holder.mPhoto.setImageDrawable(null);
            if (StringUtil.isNullOrEmpty(imageUrl)) {
                holder.mPhoto.setVisibility(View.GONE);
            } else {
                holder.mPhoto.setVisibility(View.VISIBLE);
                ImageLoader.load(imageUrl, new ImageLoader.Listener() {
                    @Override
                    public void onResult(String url, Bitmap image) {
                        // Ignores results for a row that has since been bound to another image.
                        if (imageUrl.equalsIgnoreCase(holder.mImageUrl)) {
                            holder.mPhoto.setImageBitmap(image);
                        }
                    }
                });
            }
        }
    }

    /**
     * Filled once in newView, so bindView avoids a findViewById call on every bind.
     */
    private static class NewsViewHolder {
        TextView mDateHeader;
        ImageView mPhoto;
        TextView mDescription;
        String mImageUrl;
    }
}
