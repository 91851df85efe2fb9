/*
 * Shows a full-screen tutorial overlay that closes when the image is tapped.
 * overridePendingTransition is called right after finish so the exit plays the zoom-out animation
 * with no entering animation, since 0 means none.
 */
package com.garrobex.mobile.playMusic.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.mobile.core.metrics.MetricsActivity;
import com.garrobex.mobile.playMusic.R;

public class TutorialActivity  extends MetricsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        final ImageView introOverlayImage = (ImageView)findViewById(R.id.intro_overlay_image);
        introOverlayImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    TutorialActivity.this.finish();
                    TutorialActivity.this.overridePendingTransition(0, R.anim.zoom_out);
                }               
            }
        );
    }
}
