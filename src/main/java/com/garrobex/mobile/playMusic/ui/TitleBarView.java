/*
 * Provides a reusable title bar that inflates its layout into itself and wires the back arrow and
 * logo to a shared up action. That action either finishes the hosting activity or restarts
 * PlayMainViewPagerActivity at a chosen tab, depending on the mode the last
 * showArrowWithScreenName call set. Other methods toggle the back controls, the download spinner
 * and an unread-alert flag kept in preferences and a global. The views come from title_bar, so
 * init must run, as both constructors do, before any of these methods.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.PreferenceStore;

public class TitleBarView extends LinearLayout {

    ImageView mBackArrow, mBackLogo;
    TextView mScreenName;
    Context mContext;
    private ProgressBar mSongDlProgressBar;
    /**
     * False by default, so the up action finishes the current activity until a
     * showArrowWithScreenName call sets it.
     */
    private boolean mGoToHome = false;
    /**
     * Sent as the default-tab extra; the three-argument overloads leave it unchanged, so an index
     * set earlier persists.
     */
    private int mHomeTabIndex = -1;

    private void init(Context ctx) {
        mContext = ctx;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.title_bar, this);
        mScreenName = (TextView) findViewById(R.id.screenName);

        mBackArrow = (ImageView) findViewById(R.id.backArrow);
        // The arrow and the logo share one action so tapping either behaves the same.
        mBackArrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleUpAction(v.getContext());
            }
        });

        mBackLogo = (ImageView) findViewById(R.id.backAppLogo);
        mBackLogo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleUpAction(v.getContext());
            }
        });

        mSongDlProgressBar = (ProgressBar) findViewById(R.id.song_dl_progress);
    }
    
    public TitleBarView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public void setSelectedTab() {
    }

    /**
     * In finish mode the context is cast to Activity, so the bar must sit in an activity's view
     * tree.
     */
    private void handleUpAction(Context ctx) {
        if (mGoToHome) {
            Intent goTohome = new Intent(ctx, PlayMainViewPagerActivity.class);
            goTohome.putExtra("com.garrobex.mobile.playMusic.ui.PlayMainViewPagerActivity.EXTRAS_DEFAULT_TAB",
                    mHomeTabIndex);
            // CLEAR_TOP removes any activities above an existing main pager instance instead of
            // stacking another one.
            goTohome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(goTohome);
        } else {
            Activity currentActivity = (Activity) ctx;
            currentActivity.finish();
        }
    }

    public void showBackLogoAndArrowOnTitleBar() {
        mBackArrow.setVisibility(View.VISIBLE);
        mBackLogo.setVisibility(View.VISIBLE);
    }
    
    public void hideBackLogoAndArrowOnTitleBar() {
        mBackArrow.setVisibility(View.GONE);
        mBackLogo.setVisibility(View.GONE);
    }

    /**
     * Puts the bar in back-navigation mode, running hideAllTabs first.
     */
    public void hideAllTabButtons() {

        hideAllTabs();
        showBackLogoAndArrowOnTitleBar();
    }

    public void hideAllTabs() {
    }

    public TitleBarView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public void showArrowWithScreenName(int id, int screenNameResId,
            boolean goToHome) {
        mGoToHome = goToHome;
        showBackLogo(id);
        // Takes a string resource id, unlike the String overloads.
        mScreenName.setText(screenNameResId);
    }

    public void showArrowWithScreenName(int id, String screenNameResId,
            boolean goToHome, int homeTabIndex) {
        mHomeTabIndex = homeTabIndex;
        showArrowWithScreenName(id, screenNameResId, goToHome);
    }

    public void showArrowWithScreenName(int id, String screenNameResId,
            boolean goToHome) {
        mGoToHome = goToHome;
        showBackLogo(id);
        mScreenName.setText(screenNameResId);
    }

    /**
     * Also makes the screen-name label visible, so each showArrowWithScreenName path shows it.
     */
    public void showBackLogo(int resId) {
        mBackArrow.setVisibility(View.VISIBLE);
        mBackLogo.setImageResource(resId);
        mBackLogo.setVisibility(View.VISIBLE);
        mScreenName.setVisibility(View.VISIBLE);
    }
    
    public void showSpinner() {
        mSongDlProgressBar.setVisibility(View.VISIBLE);
    }
    
    public void hideSpinner() {
        mSongDlProgressBar.setVisibility(View.GONE);
    }
    
   
    
    
    /**
     * Only stores state, the persisted unread flag and the process-wide Globals flag; no view in
     * this bar changes here.
     */
    public void showGoldAlert() {
        PreferenceStore.setHasUnreadAlert(mContext, true);
        if (!Globals.sIsGoldAlertState) {
            Globals.sIsGoldAlertState = true;
        }
    }
    
    /**
     * Clears both the persisted unread flag and the global flag.
     */
    public void hideGoldAlert() {
        PreferenceStore.setHasUnreadAlert(mContext, false);
        if (Globals.sIsGoldAlertState) {
            Globals.sIsGoldAlertState = false;
        }
    }
}
