/*
 * A login chooser with Facebook, Twitter and Play account buttons, each started for result, that
 * passes whatever result comes back on to its own caller and then closes. The background shows one
 * poster picked at random. onCreate starts an async query through NotifyingAsyncQueryHandler,
 * onQueryComplete picks a random row, and ImageLoader sets that row's poster bitmap on the image
 * view. mSourceType chooses both the query built in startQueryToGetARandomImage and the column
 * read in onQueryComplete, so the two switches must stay in step. A long press on the logo opens a
 * code prompt that can enable test mode, which adds a settings menu.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.provider.Contract;
import com.garrobex.mobile.playMusic.utils.NotifyingAsyncQueryHandler;

public class WelcomeToPlay extends Activity implements NotifyingAsyncQueryHandler.AsyncQueryListener{
	
	public static final int TEST_CODE_PROMPT_DIALOG = 100;
	private TextView mFBLogin;
	private TextView mTwitterLogin;
	private TextView mPlayLogin;
	private ImageView mPlayLogo;
	private ImageView mBackArrow;
	private AlertDialog mTestCodePromptDialog;
	private EditText mTestCodeView;
	private ImageView mRandomAlbumArt;
	private NotifyingAsyncQueryHandler mQueryHandler;
	/**
	 * Chooses the background query: onCreate sets 5, which reads albums, while 3 and 4 read shows
	 * filtered by tag.
	 */
	private int mSourceType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcometo_play);
		mFBLogin = (TextView)findViewById(R.id.fbLogin);
		mTwitterLogin = (TextView)findViewById(R.id.twitterLogin);
		mPlayLogin = (TextView)findViewById(R.id.playLogin);
		mFBLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WelcomeToPlay.this, AuthActivity.class).putExtra("com.garrobex.mobile.playMusic.extra.LOGIN_WITH_FB", true).putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", "fb"), Constants.LOGIN_WITH_FACEBOOK);
			}
		});
		
		mTwitterLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Twitter also goes through AuthActivity, flagged by LOGIN_WITH_TWITTER and
				// NETWORK_ID "tw" under request code TWITTER_LOGIN.
				startActivityForResult(new Intent(WelcomeToPlay.this, AuthActivity.class).putExtra("com.garrobex.mobile.playMusic.extra.LOGIN_WITH_TWITTER", true).putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", "tw"), Constants.TWITTER_LOGIN);
			}
		});
		mPlayLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WelcomeToPlay.this, LoginActivity.class), Constants.LOGIN_ACTIVITY);
			}
		});
		
		mPlayLogo = (ImageView)findViewById(R.id.play_logo);
		
		mPlayLogo.setOnLongClickListener(new View.OnLongClickListener() {
	            
            @Override
            public boolean onLongClick(View v) 
            {
                showDialog(TEST_CODE_PROMPT_DIALOG);
                return true;
            }
        });
		
		mBackArrow = (ImageView)findViewById(R.id.back_arrow);
		mBackArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing here without setResult gives the caller RESULT_CANCELED.
				finish();
			}
		});
		
		//Set random album art as background image
		mRandomAlbumArt = (ImageView) findViewById(R.id.random_album_art);
		// This activity is the listener, so query results come back to onQueryComplete.
		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		// This must be set before the query starts, because both the query and its callback switch
		// on it.
		mSourceType = 5;
		startQueryToGetARandomImage();
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The switch only logs; every result code, success or not, is passed on below.
    	switch (resultCode) {
	        case RESULT_OK:
	          Log.d("AOLPLAY", "Successfull login");
	          break;
	        case RESULT_CANCELED:
	          Log.d("AOLPLAY", "Cancelled");
	        default:
	          break;
	        } 
    	
    	// Forwarding resultCode and data lets whatever started this chooser see the login outcome,
    	// and the screen closes after any child returns.
    	setResult(resultCode, data);
    	finish();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
        // Managed dialogs are built once per id and reused on later long presses, so mTestCodeView
        // keeps pointing at the first layout.
        case TEST_CODE_PROMPT_DIALOG:
            LayoutInflater factory = getLayoutInflater();
            final View layout = factory.inflate(R.layout.test_code_dialog, null);
            mTestCodeView = (EditText) layout.findViewById(R.id.testModeCode);
            mTestCodePromptDialog = new AlertDialog.Builder(this)
            .setTitle("")
            .setView(layout)
            .setPositiveButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            String code = mTestCodeView.getText().toString().trim();
                            // Test mode turns on only for an exact match after trimming
                            // whitespace; any other input just closes the dialog.
                            if(code.equals("play567"))
                            {
                                Globals.setTestModeEnabled(true);
                            }
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() 
                    {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
            dialog = mTestCodePromptDialog;
            break;
        default:
            dialog =  super.onCreateDialog(id);
            break;
        }   
        
        return dialog;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        if(Globals.isTestModeEnabled())
        {
            menu.clear();
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.settings_menu, menu);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId())
        {
        case R.id.settings:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        default:
            break;
        }
        return true;
    }

    private void startQueryToGetARandomImage(){
        String[] projection = null;
        Uri uri = null;
        String selection = null;
        String[] selectionArgs = null;
        String orderBy = null;

        switch (mSourceType){
            case 3:
                projection = ShowQuery.PROJECTION;
                uri = Contract.Show.CONTENT_URI;
                // The tag is passed as a bound argument. Cases 3 and 4 differ only in its value
                // and sort by album with localized collation.
                selection = "tag = ? ";
                selectionArgs = new String[]{"mp3otd"};
                orderBy = "album COLLATE LOCALIZED ASC";
                break;

            case 4:
                projection = ShowQuery.PROJECTION;
                uri = Contract.Show.CONTENT_URI;
                selection = "tag = ? ";
                selectionArgs = new String[]{"sxsw"};
                orderBy = "album COLLATE LOCALIZED ASC";
                break;

            // Albums are read without a selection, so every row is returned, sorted by title.
            case 5:
                projection = AlbumQuery.PROJECTION;
                uri = Contract.Album.CONTENT_URI;
                orderBy = "title";
                break;
            default:break;
        }

        // onQueryComplete does not check the -1 token; it relies on mSourceType to know which
        // query this was.
        mQueryHandler.startQuery(-1, uri, projection, selection, selectionArgs, orderBy);
    }

    @Override
    public void startManagingCursor (Cursor c) {
        // Managed cursors are used only below Honeycomb. From Honeycomb on, this override does
        // nothing and the explicit close in onQueryComplete releases the cursor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            super.startManagingCursor(c);
    }

    /**
     * Query result callback, used to make sure we have a good database cursor to work with.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor leaves the background as it was laid out.
        if (cursor != null) {
            startManagingCursor(cursor);

            //Pick a random item in the cursor
            int maxRows = cursor.getCount();

            if (maxRows != 0){
                // Math.random returns a value in [0, 1), so the truncated product is always a
                // valid row. For example, with 10 rows, 0.97 * 10 = 9.7 becomes 9, the last row.
                int randomPos = (int) (Math.random() * maxRows);
                cursor.moveToPosition(randomPos);
                String imageUrl = null;

                switch (mSourceType){
                    case 3:
                    case 4:
                        imageUrl = cursor.getString(ShowQuery.POSTER);
                        break;

                    case 5:
                        imageUrl = cursor.getString(AlbumQuery.POSTER);
                        break;
                }

                // A row with no poster URL, or a layout without the image view, skips the image
                // load entirely.
                if (imageUrl != null && mRandomAlbumArt != null)
                    ImageLoader.load(imageUrl, new ImageLoader.Listener() {
                        @Override
                        public void onResult(final String path, final Bitmap image) {
                            mRandomAlbumArt.setImageBitmap(image);
                        }
                    });

                // The cursor is unregistered before it is closed, so the activity never tries to
                // manage a closed cursor later.
                stopManagingCursor(cursor);
                cursor.close();
            }
        }
    }

    public interface AlbumQuery
    {
        /**
         * POSTER is the index of "poster" in PROJECTION, so reordering the columns means updating
         * it.
         */
        String[] PROJECTION = {"_id", "poster"};
        int POSTER = 1;
    }

    public interface ShowQuery
    {
        /**
         * This has the same column layout as AlbumQuery, so either query's poster is read from
         * index 1.
         */
        String[] PROJECTION = {"_id", "poster"};
        int POSTER = 1;
    }
}
