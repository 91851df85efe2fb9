/*
 * Lists apps from the local MoreApps table and opens a row's "link" value with ACTION_VIEW when
 * the row is tapped. onCreate shows the stored rows at once with an async query and also asks the
 * service for a fresh list. When the service reports STATUS_FINISHED for GET_MORE_APPS, the table
 * is queried again so the list shows the new rows. The result receiver lives in State, which is
 * carried across configuration changes.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.service.ServiceHelper;
import com.garrobex.mobile.playMusic.service.SyncService;
import com.garrobex.mobile.playMusic.utils.DetachableResultReceiver;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;

public class MoreAppsActivity extends PlayMetricsActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	
	private static class State {
		public DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	}
	
	private ServiceHelper mServiceHelper;
	private NotifyingAsyncQueryHandler mQueryHandler;
	private CursorAdapter mAdapter;
	private ListView mListView;
	private TitleBarView mTitleBarView;
	private State mState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_apps);

		mListView = (ListView) findViewById(android.R.id.list);
		 
		mAdapter = new MoreAppsAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
		
		mServiceHelper = ServiceHelper.getServiceHelper(getApplicationContext());
		
		mState = (State) getLastNonConfigurationInstance();
		
		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);		
		
		mTitleBarView = (TitleBarView) findViewById(R.id.more_apps_titlebar);
		mTitleBarView.hideAllTabs();
		mTitleBarView.showArrowWithScreenName(R.drawable.icon_header_profile, R.string.more_apps, false);
			
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
								
				Intent searchMarketIntent = new Intent(Intent.ACTION_VIEW);
				// The adapter's item is its cursor moved to the tapped row, so the link is read
				// from that row's "link" column.
				Cursor c = (Cursor) adapter.getItemAtPosition(position);   		        
				String marketLink = c.getString(c.getColumnIndex("link"));                                                   
				searchMarketIntent.setData(Uri.parse(marketLink));           	        
				startActivity(searchMarketIntent);
			}
		});
			
		queryApps();		
		// First launch builds a new receiver; after a configuration change the retained one is
		// attached to this instance.
		if (mState == null) {			
			resetState();
		} else {				
			mState.mReceiver.setReceiver(this);
		}
		
		// Runs on every onCreate, including after rotation, so each new instance asks for a
		// refresh.
		mServiceHelper.getMoreApps(mState.mReceiver);
	}

	@Override
	protected void onDestroy() {
		if (mState != null) {
			// Detaches this activity so replies that arrive after it is destroyed are not
			// delivered to it.
			mState.mReceiver.clearReceiver();
		}
		super.onDestroy();
	}
	
	private void resetState() {
		mState = new State();		
		mState.mReceiver.setReceiver(this);
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor c) {
		// A null cursor is ignored; changeCursor closes the previous cursor, which is no longer
		// managed.
		if(c != null){
			// The new cursor is managed by the activity, and the old one is released from
			// management because changeCursor closes it.
			startManagingCursor(c);
			Cursor oldCursor = mAdapter.getCursor();
			mAdapter.changeCursor(c);
			stopManagingCursor(oldCursor);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		if(mState != null && mState.mReceiver != null){
			mState.mReceiver.clearReceiver();
		}
		return mState;
	}
	
	private void queryApps(){
		// Token -1 with no projection, selection or sort order reads all columns of all rows;
		// onQueryComplete does not look at the token.
		mQueryHandler.startQuery(-1, Contract.MoreApps.CONTENT_URI, null, null, null, null);
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		switch (resultCode) {

		case SyncService.STATUS_FINISHED:
			if(resultData!=null){
				// The method id tells which service call finished; only GET_MORE_APPS triggers a
				// new query.
				int id = resultData.getInt("com.garrobex.mobile.playMusic.METHOD_ID");
				switch (id) {
				case SyncService.GET_MORE_APPS:
					 queryApps();		 
					break;
				default:
					break;
				}
			}
			break;
		}
	}

}
