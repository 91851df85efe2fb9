/*
 * Records audio from the microphone, sends it to the Gracenote SDK for song recognition, and shows
 * the matched song. A ViewSwitcher holds two pages: a progress page that GNStatusChanged updates,
 * and a result page that GNResultReady fills before flipping forward to it. The inner
 * RecognizeFromMic is passed to GNOperations as both the result listener and the status listener.
 * Each retry, or Back press on the result page, creates a new one and flips back to the progress
 * page. From the result page the user can close, retry, or send the cover art bytes and the song,
 * artist and album text in a Bundle to the share screen, or to signup when not signed in.
 */
package com.garrobex.mobile.playMusic.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.ProfileManager;
import com.garrobex.mobile.playMusic.utils.Utils;
import com.gracenote.mmid.MobileSDK.GNConfig;
import com.gracenote.mmid.MobileSDK.GNOperationStatusChanged;
import com.gracenote.mmid.MobileSDK.GNOperations;
import com.gracenote.mmid.MobileSDK.GNSearchResponse;
import com.gracenote.mmid.MobileSDK.GNSearchResult;
import com.gracenote.mmid.MobileSDK.GNSearchResultReady;
import com.gracenote.mmid.MobileSDK.GNStatus;
import com.gracenote.mmid.MobileSDK.GNStatusEnum;

import java.io.ByteArrayInputStream;

/**
 * This screen listens to music through the microphone and shows the
 * recognized song
 */

public class GraceNoteActivity extends MetricsActivity
{
    /**
     * Set up in onCreate before the first recognition starts; the properties ask for contributor
     * images, reviews and biographies.
     */
    private GNConfig             mGNConfig;
    /**
     * Replaced each time recognition starts, so cancelOperation always targets the latest
     * operation.
     */
    private RecognizeFromMic     mTask;

    /**
     * Child 0 is the progress page and child 1 is the result page; showNext, showPrevious and
     * onKeyDown rely on this order.
     */
    private ViewSwitcher         mViewSwitcher;

    private TextView             mProgressLabel;
    private TextView             mProgressPercentage;

    private View                 mHasNoResultContainer;
    private View                 mHasResultContainer;
    private ImageView            mAlbumeImage;
    private TextView             mArtistName;
    private TextView             mSongName;
    private TextView             mAlbumName;
    
    /**
     * Raw cover art bytes from the last result, or null when that result had none; they are put
     * into the share Bundle unchanged.
     */
    private byte[]               mImageData;

    /**
     * Bundle keys used by the share button to pass the shown result.
     */
    public static final String   EXTRAS_DATA_BUNDLE  = "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extas.bundle";
    public static final String   EXTRAS_IMAGE_BYTES  = "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.imagebytes";
    public static final String   EXTRAS_SONG_NAME    = "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.songname";
    public static final String   EXTRAS_ARTIST_NAME  = "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.artistname";
    public static final String   EXTRAS_ALBUM_NAME   = "com.garrobex.mobile.playMusic.ui.GraceNoteActivity.extras.albumname";
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The views are built first, so the progress and result widgets exist before any
            // recognition callback updates them.
            createView();
            
            /* Configure the Gracenote lookup */
            mGNConfig = GNConfig.init("YOUR_GRACENOTE_CLIENT_ID", getApplicationContext());
            mGNConfig.setProperty("Content.contributor.images", "1");
            mGNConfig.setProperty("Content.review", "1");
            mGNConfig.setProperty("Content.contributor.biography", "1");
        }
        catch (Exception ex)
        {
        }
        
        // Recognition starts as soon as the screen is created, with no user action.
        recognizedFromMic();
    }
    
    private void recognizedFromMic()
    {
        mTask = new RecognizeFromMic();
        mTask.doFingerprint();
    }
    private void createView()
    {
        mViewSwitcher = new ViewSwitcher(getApplicationContext());
        // The order in which pages are added sets their child indexes (progress 0, result 1).
        mViewSwitcher.addView(createPrimaryView());
        mViewSwitcher.addView(createSecondaryView());
        
        setContentView(mViewSwitcher);
        
    }
    
    private View createPrimaryView()
    {
        View view = getLayoutInflater().inflate(R.layout.activity_gracenote, null);
        /* Grab views */
        mProgressLabel = (TextView) view.findViewById(R.id.progress_label);
        mProgressPercentage = (TextView) view.findViewById(R.id.progress_percentage);
        Button cancel = (Button) view.findViewById(R.id.gracenote_cancel);

        /* Add listeners */
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops the running recognition before closing the screen.
                mTask.cancelOperation();
                finish();
            }
        });
        
        return view;
    }
    
    private View createSecondaryView()
    {
        View view = getLayoutInflater().inflate(R.layout.gracenote_result_info, null);
        
        /* Handle closing the overlay */
        Button cancel = (Button) view.findViewById(R.id.gn_result_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        /* Handle retrying */
        Button retry = (Button) view.findViewById(R.id.gn_result_retry);
        retry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new recognition starts before the switch back to the progress page, which then
                // shows its status updates.
                recognizedFromMic();
                mViewSwitcher.showPrevious();
            }
        });
        
        /* Handle sharing */
        Button share = (Button) view.findViewById(R.id.gn_share_button);
        share.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Values are read from the result page views, so they reflect whatever the last
            	// result put there.
            	Bundle data = new Bundle();
            	data.putByteArray(EXTRAS_IMAGE_BYTES, mImageData); //put in bytes here
            	data.putString(EXTRAS_SONG_NAME, mSongName.getText().toString()); //pass song name
            	data.putString(EXTRAS_ARTIST_NAME, mArtistName.getText().toString());// pass artist name
            	data.putString(EXTRAS_ALBUM_NAME, mAlbumName.getText().toString());// pass album name
            	
                finish();
                
                // Signed-in users go straight to sharing; everyone else goes to signup with
                // ShareActivity as the next screen and the same Bundle.
                if(ProfileManager.get(GraceNoteActivity.this).isAuthenticated())
            	{
                    Utils.goToShareView(GraceNoteActivity.this, data);
            	}
                else    //Not signed in bring them to signup
                {
                    Utils.launchSignupActivity(GraceNoteActivity.this, ShareActivity.class, data);
                }
            }
        });
        
        mHasResultContainer = view.findViewById(R.id.gn_has_result_container);
        mHasNoResultContainer = view.findViewById(R.id.gn_has_no_result_container);
        mAlbumeImage = (ImageView) view.findViewById(R.id.gn_album_image);
        mSongName = (TextView) view.findViewById(R.id.gn_song_name);
        mArtistName = (TextView) view.findViewById(R.id.gn_artist_name);
        mAlbumName = (TextView) view.findViewById(R.id.gn_album_name);
        
        return view;
    }

    /**
     * With clearStatus true, the label is replaced; with false, the text is appended after a
     * space, for example "Listening..." plus "done" gives "Listening... done". Every caller here
     * passes true.
     */
    private void updateStatus(final String status, boolean clearStatus)
    {
        mProgressLabel.setVisibility(View.VISIBLE);
        
        if (clearStatus)
        {
            mProgressLabel.setText(status);
        }
        else
        {
            mProgressLabel.setText(mProgressLabel.getText().toString() + " " + status);
        }

    }

    /**
     * Only bestResponse affects the output; the two flags are not read. A null response shows the
     * no-result container.
     */
    private void updateMetaDataFields(GNSearchResponse bestResponse, boolean displayNoCoverArtAvailable, boolean fromTxtOrLyricSearch)
    {
        // Both containers are hidden first, so exactly one of them ends up visible.
        mHasResultContainer.setVisibility(View.GONE);
        mHasNoResultContainer.setVisibility(View.GONE);

        if (bestResponse == null)
        {
            mHasNoResultContainer.setVisibility(View.VISIBLE);
        }
        else {
            mHasResultContainer.setVisibility(View.VISIBLE);
            // Cleared so that a previous result's cover art does not remain when the new result
            // has none.
            mImageData = null;
            mAlbumeImage.setImageDrawable(null);
            if (bestResponse.getCoverArt() != null) {
                mImageData = bestResponse.getCoverArt().getData();
                // Decodes the cover art bytes into a drawable; "src" is only the source name given
                // to the decoder.
                Drawable imageDrawable = Drawable.createFromStream(new ByteArrayInputStream(mImageData), "src");
                mAlbumeImage.setImageDrawable(imageDrawable);
            }
            mAlbumName.setText(bestResponse.getAlbumTitle());
            mArtistName.setText(bestResponse.getArtist());
            mSongName.setText(bestResponse.getTrackTitle());
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // On the result page, Back starts a new recognition and returns to the progress page
        // instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mViewSwitcher.getDisplayedChild() > 0)
        {
            recognizedFromMic();
            mViewSwitcher.showPrevious();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // On the progress page, Back cancels the running recognition and then lets the default
            // handling close the screen.
            mTask.cancelOperation();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    class RecognizeFromMic implements GNSearchResultReady, GNOperationStatusChanged
    {
        void cancelOperation()
        {
            GNOperations.cancel(this);
        }

        void doFingerprint()
        {
            GNOperations.recognizeMIDStreamFromMic(this, mGNConfig);
        }

        @Override
        public void GNResultReady(GNSearchResult result)
        {
            // On failure, the label shows the error code in brackets followed by the message, and
            // the page does not flip, so the user stays on the progress page.
            if (result.isFailure())
            {
                String msg = String.format("[%d] %s", result.getErrCode(), result.getErrMessage());
                updateStatus(msg, true);
            }
            else
            {
                // A no-match search is not a failure; it flips to the result page and shows the
                // no-result container.
                if (result.isFingerprintSearchNoMatchStatus())
                {
                    updateMetaDataFields(null, true, false);
                }
                else
                {
                    GNSearchResponse bestResponse = result.getBestResponse();
                    updateMetaDataFields(bestResponse, true, false);
                }
                
                // Runs for both a match and a no-match, moving from the progress page to the
                // result page.
                mViewSwitcher.showNext();
            }
        }

        @Override
        public void GNStatusChanged(GNStatus status)
        {
            // The percentage is updated only while recording; for example, 40 percent done is
            // shown as "40%".
            if (status.getStatus() == GNStatusEnum.RECORDING)
            {
                String percentDone = String.format( "%d%s", status.getPercentDone(), "%");
                
                updateStatus("Listening...", true);
                mProgressPercentage.setText(percentDone);
            }
            else if (status.getStatus() == GNStatusEnum.WEBSERVICES)
            {
                // The web-service stage and the fingerprinting stage both show the same
                // "Searching..." label.
                updateStatus("Searching...", true);
            }
            else if (status.getStatus() == GNStatusEnum.FINGERPRINTING)
            {
                updateStatus("Searching...", true);
            }
            else
            {
                // Any other status shows the message supplied by the SDK.
                updateStatus(status.getMessage(), true);
            }
        }
    }

}
