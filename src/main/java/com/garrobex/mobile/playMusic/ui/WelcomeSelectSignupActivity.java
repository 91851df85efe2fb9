/*
 * Lets the user choose sign-up, login, AOL or Facebook, and runs each choice as a child activity
 * for result. The intent can name a class to open afterwards and a bundle of launch parameters.
 * The class changes only the prompt text here and is passed on after a successful login. When any
 * of the four requests returns RESULT_OK, a pre-signup activity stored in Globals takes priority:
 * it is cleared and the share view is opened on it with the saved parameters. Otherwise Utils
 * launches the post-signup class. A long press on the logo opens a code prompt that can switch on
 * test mode, which adds a settings menu.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.Globals;
import com.garrobex.mobile.playMusic.R;
import com.garrobex.mobile.playMusic.utils.Utils;

/**
 * 
 * An activity to select a FB, AOL, or Play login 
 *
 */
public class WelcomeSelectSignupActivity extends NoAuthMetricsActivity 
{
    private static final String TAG = "PLAY:WelcomeSelectSignupActivity";
    /**
     * Null when the intent has no extras or no such entry; in that case the prompt uses the
     * generic proceed text.
     */
    private Class<?> mPostSignupClassToLaunch;
    private Bundle mParamsForLaunch;
    public static final String EXTRA_POST_SIGNUP_CLASS_TO_LAUNCH = "com.garrobex.mobile.playMusic.ui.postSignupClassToLaunch";
    public static final String EXTRA_PARAMS_FOR_LAUNCH = "com.garrobex.mobile.playMusic.ui.paramsForLaunch";
    private TextView mPlayLogo;
    
    public static final int TEST_CODE_PROMPT_DIALOG = 100;
    
    private AlertDialog mTestCodePromptDialog;
    private EditText mTestCodeView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate called");
        setContentView(R.layout.activity_welcome_select_signup);
        if(getIntent().getExtras() != null)
        {
            // The class travels as a Serializable extra; java.lang.Class implements Serializable,
            // so the cast gets it back.
            mPostSignupClassToLaunch =  (Class<?>) (getIntent().getExtras().getSerializable(EXTRA_POST_SIGNUP_CLASS_TO_LAUNCH));
            mParamsForLaunch = getIntent().getExtras().getBundle(EXTRA_PARAMS_FOR_LAUNCH);
        }
        
        String playText = getResources().getString(R.string.signin_prompt);
        String txt;
        // Class objects are compared by identity, and each known destination picks a phrase for
        // the signin_prompt format. For example, FeedActivity fills it with view_feeds, and an
        // unknown or null class falls through to proceed.
        if(mPostSignupClassToLaunch == FeedActivity.class)
        {
            txt = String.format(playText, getString(R.string.view_feeds));
        }else if(mPostSignupClassToLaunch == AlertsListActivity.class)
        {
            txt = String.format(playText, getString(R.string.view_alerts));
        }else if(mPostSignupClassToLaunch == ShareActivity.class)
        {
            txt = String.format(playText, getString(R.string.share_small));
        }else if(mPostSignupClassToLaunch == ProfileActivity.class)
        {
            txt = String.format(playText, getString(R.string.view_profile));
        }else
        {
            txt = String.format(playText, getString(R.string.proceed));
        }
        mPlayLogo = (TextView) findViewById(R.id.sign_up_logo);
        mPlayLogo.setText(txt);
        mPlayLogo.setOnLongClickListener(new View.OnLongClickListener() 
        {
            @Override
            public boolean onLongClick(View v) 
            {
                showDialog(TEST_CODE_PROMPT_DIALOG);
                // Returning true consumes the long press, so no ordinary click is delivered after
                // it.
                return true;
            }
        });
    }
  
    public void handleSignUp(View view)
    {
        startActivityForResult(new Intent(this, SignUpActivity.class), Constants.PICK_USER_ACTIVITY);
    }
    
    public void handleLogIn(View view)
    {
        startActivityForResult(new Intent(this, LoginActivity.class), Constants.LOGIN_ACTIVITY);
    }
    
    public void handlerAOLConnect(View view)
    {
        // AOL and Facebook both go through AuthActivity: the boolean extra picks the provider and
        // NETWORK_ID labels it.
        startActivityForResult(new Intent(this, AuthActivity.class)
            .putExtra("com.garrobex.mobile.playMusic.extra.LOGIN_WITH_AOL", true)
            .putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", "aol"), Constants.LOGIN_WITH_AOL);
    }
    
    public void handlerFbConnect(View view)
    {
        startActivityForResult(new Intent(this, AuthActivity.class)
        .putExtra("com.garrobex.mobile.playMusic.extra.LOGIN_WITH_FB", true)
        .putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", "fb"), Constants.LOGIN_WITH_FACEBOOK);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled or failed logins are ignored, so this chooser stays open for another try.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case Constants.LOGIN_ACTIVITY:
                case Constants.PICK_USER_ACTIVITY:
                case Constants.LOGIN_WITH_FACEBOOK:
                case Constants.LOGIN_WITH_AOL:
                	// All four login routes share one continuation.
                	Activity preSignupActivity = Globals.getPreSignupActivity();
                	if(preSignupActivity != null){
                		// The global is cleared first so the saved activity is used only once.
                		// This chooser then finishes, and the share view is opened from the saved
                		// activity with mParamsForLaunch.
                		Globals.setPreSignupActivity(null);
                		finish();
                		Utils.goToShareView(preSignupActivity, mParamsForLaunch); 
                	}else{
                		// Without a saved activity, the destination read from the intent is
                		// launched; it is null when the intent named none.
                		Utils.launchPostSignupActivity(this, mPostSignupClassToLaunch);	
                	}
                	break;
                
                default:
                    break;
            }   
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
        // Managed dialogs are created once per id, so this layout and mTestCodeView are built on
        // the first long press and reused on later ones.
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
                            // whitespace. A wrong code closes the dialog without any message, and
                            // nothing here turns test mode off.
                            if(code.equals("play567"))
                            {
                                Globals.setTestModeEnabled(true);
                            }
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() 
                    {
                // Cancel only dismisses the dialog.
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
        // This runs each time the menu is about to be shown. Once test mode is on, the menu is
        // replaced by settings_menu; without test mode it is left unchanged.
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
        // Returns true for every item, including unknown ones, so no selection reaches the default
        // handling.
        return true;
    }
}
