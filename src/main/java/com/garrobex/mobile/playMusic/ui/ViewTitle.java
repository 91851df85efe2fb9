/*
 * A title bar that inflates view_title into itself as a horizontal LinearLayout and exposes a
 * title text, an optional button, and a spacer that mirrors the button. Both constructors call
 * init, so the child views exist before any setter runs.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.R;

public class ViewTitle extends LinearLayout
{
    private TextView mTextView;
    private Button mButton;
    private TextView mSpacer;
    
    public ViewTitle(Context context)
    {
        super(context);
        init(context);
    }
    
    public ViewTitle (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public String getText()
    {
        return mTextView.getText().toString();
    }
    
    public void setText(String text)
    {
        mTextView.setText(text);
    }
    
    public void setButtonText(String text)
    {
        mButton.setText(text);
        // The spacer gets the same text so its width matches the button, which keeps the title
        // centred between them.
        mSpacer.setText(text);
        setButtonVisibility(View.VISIBLE);
    }
    
    public void setButtonVisibility(int buttonVisibility)
    {
        mButton.setVisibility(buttonVisibility);
        
        // Show an invisible spacer where the button would be, otherwise it looks left justified
        if (buttonVisibility == View.VISIBLE || buttonVisibility == View.INVISIBLE)
        {
            // The check matches both VISIBLE and INVISIBLE because in either state the button
            // keeps its width in the layout, and the spacer has to balance it.
            mSpacer.setVisibility(View.INVISIBLE);
        }else
        {
            // The button takes no space here, so the spacer takes none either.
            mSpacer.setVisibility(View.GONE);
        }
    }
    
    public void setButtonOnClickListener(View.OnClickListener onClickListener)
    {
        mButton.setOnClickListener(onClickListener);
    }
    
    private void init(Context context)
    {
        setOrientation(LinearLayout.HORIZONTAL);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the children directly to it, which is what
        // lets findViewById below find them.
        inflater.inflate(R.layout.view_title, this);
        
        mTextView = (TextView) findViewById(R.id.view_title_text);
        mButton = (Button) findViewById(R.id.view_title_button);
        mSpacer = (TextView) findViewById(R.id.view_title_spacer);
    }
}
