/*
 * Renders alert rows from a cursor. Each bind looks up the alert's user through the content
 * resolver to get a name and photo URL, fills a per-type sentence template with that name and an
 * optional quoted item name, styles the name, and sets a relative "time ago" label. A view holder
 * created in newView and stored as the row's tag carries the values that the click listener and
 * the async image callback read back later. Tapping a row opens either a feed detail screen or a
 * user profile, depending on the alert type. isNewGroup lets a caller place date headers by
 * comparing the calendar-day strings of neighbouring rows.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.ProfileManager;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AlertsListAdapter extends CursorAdapter {

    /**
     * Per-row state stored as the view tag. Besides widget references it holds the alert type,
     * feed id, user id and image URL from the most recent bind, which the click listener and image
     * callback read instead of keeping their own copies of cursor values.
     */
    class AlertViewHolder
    {
        TextView    alertTimeAgo;
        TextView    userActionText;
        ImageView   userPhoto;
        String      userId;
        String      imageUrl;
        TextView    header;
        ImageView   chevron;
        String      alertType;
        String      feedId;
    }

    /**
     * Static, so all adapter instances share one map, and every constructor call replaces it with
     * a fresh map holding the same entries. Keys are alert type strings from the cursor, and
     * values are String.format templates with one or two %s slots: the first takes the user name
     * and the second takes the quoted item name.
     */
    private static HashMap<String, String> requestType;

    private LayoutInflater  mInflater;
    private Context         mContext;
    private Format          mFormatter;
    private String          mLoggedUserId;

    /**
     * Starts with no cursor; a cursor is supplied later through changeCursor. The logged-in user
     * id is read once here, so row clicks compare against the id as it was when the adapter was
     * built.
     */
    public AlertsListAdapter(Context context)
    {
        super(context, null);

        mContext = context;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setupRequestTypeHashMap();

        //Datestamp formatter
        mFormatter = new SimpleDateFormat("MMM d, yyyy");

        ProfileManager pm = ProfileManager.get(mContext);
        mLoggedUserId = pm.getUserId();
    }

    private void setupRequestTypeHashMap()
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
    
    @Override
    public void bindView(final View view, Context context, Cursor cursor)
    {
        AlertViewHolder holder = (AlertViewHolder) view.getTag();
        if( holder != null)
        {       
            final String posterUrl;
            // The user's name and photo URL come from a separate content-provider query keyed on
            // the alert's user id. This query runs on every bind, and the lookup cursor is closed
            // before the row is filled.
            final String id = cursor.getString(AlertsListActivity.AlertQuery.USER_ID);
            Cursor c = mContext.getContentResolver().query(Contract.User.buildUri(id), null, null, null, null);
            c.moveToFirst();
            String userName = c.getString(c.getColumnIndex("username"));
            posterUrl = c.getString(c.getColumnIndex("image"));
            c.close();

            holder.alertType = cursor.getString(AlertsListActivity.AlertQuery.ALERT_TYPE);
            
            // An alert type with no template falls back to the raw type followed by the user name.
            // For example, type "poke" with user "bob" gives "poke bob".
            String requestTypeFormatStr = requestType.get(holder.alertType);

            holder.feedId = cursor.getString(AlertsListActivity.AlertQuery.ITEM_ID);
            
            if (StringUtil.isNullOrEmpty(requestTypeFormatStr)) {
                requestTypeFormatStr = holder.alertType + " %s";
            }
            
            String itemName = cursor.getString(AlertsListActivity.AlertQuery.ITEM_NAME);

            // Quoting here means a "like" alert for user bob on item Song reads: bob likes "Song".
            if (itemName != null) {
                itemName = "\"" + itemName + "\"";
            }
            
            // The argument count follows whether an item name exists. When a second argument is
            // passed to a one-slot template, String.format ignores it.
            String requestTypeText;
            if (itemName == null) {
                requestTypeText = String.format(requestTypeFormatStr, userName);
            } else {
                requestTypeText = String.format(requestTypeFormatStr, userName, itemName);
            }
            
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(requestTypeText);
            
            // Only the first occurrence of the user name gets the style. For "You are now
            // following bob." the span covers characters 22 to 25.
            int start = requestTypeText.indexOf(userName);
            int end = start + userName.length();           
            ssb.setSpan(new TextAppearanceSpan(context, R.style.userNameStyle), start, end, 0);
            
            holder.userActionText.setText(ssb);
            // The placeholder is set before loading so that a recycled row does not keep the
            // previous user's photo while the new one is fetched.
            holder.userPhoto.setImageResource(R.color.placeholderbuddycolor);
            
            // Stored before the load starts, so the callback can tell whether this row has since
            // been rebound to a different URL.
            holder.imageUrl = posterUrl;
            
            if (!StringUtil.isNullOrEmpty(posterUrl)) {
                
                final View holderView = view;
                
                ImageLoader.load(posterUrl,new ImageLoader.Listener() {
                    @Override
                    public void onResult(String url, Bitmap image) {
                        // Applies only the image requested by the latest bind of this row. The
                        // holder is re-read from the view tag when the result arrives.
                        if(!StringUtil.isNullOrEmpty(url) && url.equalsIgnoreCase(posterUrl))
                        {
                            AlertViewHolder h = (AlertViewHolder) holderView.getTag();
                            if (h != null && url.equalsIgnoreCase(h.imageUrl)) {
                                h.userPhoto.setImageBitmap(image);
                            }
                        }
                    }
                });
            }
            
            holder.userId = id;
            // A new listener is attached on every bind, but it reads the alert data from the view
            // tag at click time, so it acts on the row's latest bind. The launches cast mContext
            // to Activity, so the adapter must be built with an Activity, which then receives the
            // results.
            view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    AlertViewHolder alertHolder = (AlertViewHolder) v.getTag();
                    String alertType = alertHolder.alertType;
                    
                    // These eight types refer to a feed item, so they open its detail screen with
                    // the stored feed id and a refresh flag. Every other type refers to a user.
                    if (alertType.equals("comment")
                            || alertType.equals("like")
                            || alertType.equals("tag")
                            || alertType.equals("comment_tag")
                            || alertType.equals("station_tag")
                            || alertType.equals("station_comment_tag")
                            || alertType.equals("station_comment")
                            || alertType.equals("station_like")) {
                        Intent i = new Intent(mContext, FeedDetailActivity.class);
                        i.putExtra("com.garrobex.mobile.playMusic.ui.FeedDetailActivity.extras.refres_required", true);
                        i.putExtra("com.garrobex.mobile.playMusic.ui.feed_id", alertHolder.feedId);
                        ((Activity) mContext).startActivityForResult(i, Constants.FEED_DETAIL_ACTIVITY);
                    } else {
                        
                        // A click on an alert whose user id matches the logged-in user does
                        // nothing, so no profile screen opens for the user themself from here.
                        if(!alertHolder.userId.equalsIgnoreCase(mLoggedUserId)) {
                            Intent i = new Intent(mContext, UserProfileActivity.class);
                            i.putExtra("com.garrobex.mobile.playMusic.ui.UserProfileActivity.userId", alertHolder.userId);
                            ((Activity) mContext).startActivityForResult(i, Constants.USER_PROFILE_ACTIVITY);
                        }
                    }
                }
            });

            // The header is hidden on every bind; this adapter never shows it.
            holder.header.setVisibility(View.GONE);
            // CREATED_ON holds seconds since the epoch; getTimeStampString scales it to
            // milliseconds.
            long timestamp = cursor.getLong(AlertsListActivity.AlertQuery.CREATED_ON);
            holder.alertTimeAgo.setText(getTimeStampString(timestamp));
       }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // attachToRoot is false because the ListView attaches the row itself.
        View result = mInflater.inflate(R.layout.new_list_row_with_header, parent, false);
        
        AlertViewHolder holder = new AlertViewHolder();
        holder.alertTimeAgo = (TextView) result.findViewById(R.id.alert_time_ago);
        holder.userActionText = (TextView) result.findViewById(R.id.alert_user_action_text);
        holder.userPhoto =  (ImageView) result.findViewById(R.id.alert_user_photo);
        holder.header = (TextView)result.findViewById(R.id.alert_date_header);
        holder.header.setVisibility(View.GONE);
        holder.alertType = null;
        // alertType and feedId stay null until the first bindView fills them.
        holder.feedId = null;
        result.setTag(holder);
        
        return result;
    }
    
    /**
     * Returns true when the row at position falls on a different calendar day, as formatted by
     * mFormatter, from the row before it, and true for position 0. The cursor must already sit at
     * position. It is moved to position - 1 to read the previous timestamp and then moved back, so
     * the caller's cursor position is unchanged. Two rows ten minutes apart on either side of
     * midnight format differently and so start a new group.
     */
    public boolean isNewGroup(Cursor cursor, int position){
        
        boolean result = true; // default value for 0th alert in alerts list
        if (position != 0) {
            long actionTimestampOfCurrentCursor = cursor.getLong(AlertsListActivity.AlertQuery.CREATED_ON);
            cursor.moveToPosition(position - 1);
            long actionTimestampOfPreviousCursor = cursor.getLong(AlertsListActivity.AlertQuery.CREATED_ON);
            // if dateStrings are equals, means list_header already present for
            // it.
            String strOfCurrentCursor = getDateString(actionTimestampOfCurrentCursor);
            String strOfPreviousCursor = getDateString(actionTimestampOfPreviousCursor);
            cursor.moveToPosition(position);
            if (strOfCurrentCursor.equalsIgnoreCase(strOfPreviousCursor)) {
                result = false;
            }
        }
        return result;
    }
    
    private String getDateString(long timestamp)
    {
        // Seconds are multiplied by 1000 for Date, and the result is formatted as a month
        // abbreviation, day and year in the default locale and time zone.
        Date date = new Date(timestamp * 1000);
        return mFormatter.format(date);
    }
    
    /**
     * Converts an epoch-seconds timestamp into a relative label by truncating integer division in
     * steps: seconds to minutes, minutes to hours, hours to days, and days to 30-day months. For
     * example, 7,500 seconds ago is 125 minutes, which is 2 hours, giving "2 " followed by the
     * hours-ago string. 45 days gives month 1 and the single-month string, and 400 days gives
     * month 13 and the more-than-a-year string. A future timestamp gives a negative difference and
     * so the less-than-a-minute string.
     */
    private String getTimeStampString(long timestamp)
    {
    Resources   res = mContext.getResources();
    Date        activityDate = new Date(timestamp * 1000);
    Date        now = new Date();
    long        diff = now.getTime() - activityDate.getTime();
    long        diffSecs = diff / 1000;
    String      outStr = "";
    
    if (diffSecs < 60)
        outStr = res.getString(R.string.alerts_less_than_a_min);
    else
        {
        int minutes = (int)(diffSecs / 60);
        if (minutes == 1)
            outStr = res.getString(R.string.alerts_a_minute_ago);
        else if (minutes < 60)
            outStr = minutes + " " + res.getString(R.string.alerts_minutes_ago);
        else
            {
            int hours = (int)(minutes / 60);
            if (hours == 1)
                outStr = res.getString(R.string.alerts_an_hour_ago);
            else if (hours < 24)
                outStr = hours + " " + res.getString(R.string.alerts_hours_ago);
            else
                {
                int days = (int)(hours / 24);
                if (days == 1)
                    outStr = res.getString(R.string.alerts_a_day_ago);
                else if (days < 30)
                    outStr = days + " " + res.getString(R.string.alerts_days_ago);
                else
                    {
                    // Months are fixed 30-day blocks, so 360 to 364 days already gives 12 months
                    // and the more-than-a-year string.
                    int month = (int)(days / 30);
                    if (month == 1)
                        outStr = res.getString(R.string.alerts_a_month_ago);
                    else if (month < 12)
                        outStr = month + " " + res.getString(R.string.alerts_months_ago);
                    else
                        outStr = res.getString(R.string.alerts_more_than_a_year_ago);
                }
            }
        }
    }
    
    return outStr;
    }
}
