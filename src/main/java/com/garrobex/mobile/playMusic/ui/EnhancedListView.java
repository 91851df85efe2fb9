/*
 * A list view with one footer row, a spinner followed by a text, used to show a loading or
 * not-found message. The footer is attached in init, so the list starts out showing the loading
 * text. showFooter attaches or detaches the footer. footerAdded keeps track of whether it is
 * attached, so it is never added twice or removed when absent.
 */
package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.R;

public class EnhancedListView extends ListView
{

	private LinearLayout mFooter;
	private TextView mFooterText;
	private ProgressBar mProgressBar;
	/**
	 * Mirrors whether mFooter is currently attached to the list; showFooter checks it before
	 * adding or removing.
	 */
	private boolean footerAdded;
	
	public EnhancedListView(Context context){
		super(context);
		init(context);
	}
	
	public EnhancedListView(Context context, AttributeSet attrs) {
		// The two-argument constructor uses the platform's white list-view style as its default
		// style.
		super(context, attrs, android.R.attr.listViewWhiteStyle);
		init(context);
	}
	
	public EnhancedListView(Context context, AttributeSet attrs,int defStyle) {
	             super(context, attrs, defStyle);
	             init(context);
	}
	
	public void showProgressFooter(boolean show)
	{
		// Shows the loading message with the spinner visible.
		showFooter(true, show, R.string.loading_);
	}

	public void showNotFound(boolean show)
	{
		// Shows the default not-found message with the spinner hidden.
		showFooter(false, show, R.string.no_users_found);
	}
	
	public void showNotFound(boolean show, String msg)
	{
		// Falls back to the default message when msg is null or empty.
		if(StringUtil.isNullOrEmpty(msg))
			showFooter(false, show, R.string.no_users_found);
		else
			showFooter(false, show, msg);
	}

	private void showFooter(boolean showProgessIndicator, boolean show, int strId)
	{
		String msg = getContext().getResources().getString(strId);
		showFooter(showProgessIndicator, show, msg);
	}
	
	private void showFooter(boolean showProgessIndicator, boolean show, String msg)
	{
		// The text is updated even when the footer is already attached. Hiding detaches the whole
		// footer rather than hiding its views.
		if(show)
		{
			mFooterText.setText(msg);
			if(!footerAdded)
			{
				// Passing false makes the footer row not selectable.
				addFooterView(mFooter, null, false);
				footerAdded = true;
			}
			if(showProgessIndicator)
				mProgressBar.setVisibility(View.VISIBLE);
			else
				mProgressBar.setVisibility(View.GONE);
		}
		else
		{
			if(footerAdded)
			{
				removeFooterView(mFooter);
				footerAdded = false;
			}
		}
	}
	
	private void init(Context context)
	{
		
		setBackgroundColor(getResources().getColor(R.color.appbackground));
		setCacheColorHint(getResources().getColor(R.color.appbackground));
		setFooterDividersEnabled(true);
		
		mFooter = new LinearLayout(context);
		mFooter.setOrientation(LinearLayout.HORIZONTAL);
		mFooter.setPadding(4, 14, 4, 10);
		mFooter.setGravity(Gravity.CENTER);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mFooter.setLayoutParams(layoutParams);
		mFooter.setClickable(false);
		mFooter.setLongClickable(false);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns mFooter itself, so the progress bar is looked up
		// inside the footer.
		View progressView = inflater.inflate(R.layout.custom_progressbar, mFooter, true);
		mProgressBar = (ProgressBar) progressView.findViewById(R.id.custom_progressbar);
		
		mFooterText = new TextView(context, null, android.R.attr.textAppearanceMediumInverse);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER;
		mFooterText.setLayoutParams(textParams);
		mFooterText.setText(R.string.loading_);
		mFooterText.setPadding(10, 0, 0, 0);
		// The text is added after the inflated progress view, so it appears to the right of the
		// spinner.
		mFooter.addView(mFooterText);
		// Attached at construction, so footerAdded starts as true.
		addFooterView(mFooter, null, false);
		footerAdded = true;
	}

}
