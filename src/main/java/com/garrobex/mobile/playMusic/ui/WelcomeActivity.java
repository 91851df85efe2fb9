/*
 * Greets the user by the name passed in EXTRA_USERNAME and offers either finding friends or going
 * to the app. The EXTRA_NETWORK value decides what finding friends does. For "fb" it first runs
 * AuthActivity for result and opens FollowFriendsActivity after a successful Facebook
 * authorisation. For any other value it opens FindFriendsActivity directly.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;

public class WelcomeActivity extends NoAuthMetricsActivity
{
    public static final String EXTRA_NETWORK = "com.garrobex.mobile.playMusic.ui.WelcomeActivity.NETWORK";
    public static final String EXTRA_USERNAME = "com.garrobex.mobile.playMusic.ui.WelcomeActivity.USERNAME";
    
    private ViewTitle mViewTitle;
    private String mNetwork;
    private String mUsername;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_welcome);
        mViewTitle = (ViewTitle) findViewById(R.id.welcome_title); 
        mViewTitle.setText(getString(R.string.welcome_title));
        
        mNetwork = getIntent().getStringExtra(EXTRA_NETWORK);
        mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
        
        TextView welcomePrompt = (TextView) findViewById(R.id.welcome_prompt);
        welcomePrompt.setText(String.format(getString(R.string.welcome_prompt), mUsername));
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The follow-up starts only for a RESULT_OK from the AUTH_LOGIN request whose NETWORK_ID
        // extra equals "fb", ignoring case. Any other result still reaches the finish call below.
        if (requestCode == Constants.AUTH_LOGIN && resultCode == RESULT_OK)
        {
            String networkId = data.getStringExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID");
            if (!StringUtil.isNullOrEmpty(networkId) && networkId.equalsIgnoreCase("fb"))
            {
                launchFollowFriendsActivity("fb");
            }
        }

        // This screen closes after every child result, whether or not FollowFriendsActivity was
        // started.
        finish();
    }
    
    public void handleFindFriends(View view)
    {
        // Putting the literal first sends a null mNetwork to the else branch instead of throwing.
        if("fb".equals(mNetwork))
        {
            Intent intent = new Intent(this, AuthActivity.class);
            intent.putExtra("com.garrobex.mobile.playMusic.extra.NETWORK_ID", mNetwork);
            startActivityForResult(intent, Constants.AUTH_LOGIN);
        }else
        {
            startActivity(new Intent(this, FindFriendsActivity.class));
            // This branch finishes right away, while the "fb" branch waits for onActivityResult to
            // finish.
            finish();
        }
    }
    
    private void launchFollowFriendsActivity(String network)
    {
        Intent intent = new Intent(WelcomeActivity.this, FollowFriendsActivity.class);
        // The network goes under the plain key "network", not under the NETWORK_ID extra used for
        // AuthActivity.
        intent.putExtra("network", network);
        startActivity(intent);
    }
    
    public void handleGoToApp(View view)
    {
        finish();
    }
    
}
