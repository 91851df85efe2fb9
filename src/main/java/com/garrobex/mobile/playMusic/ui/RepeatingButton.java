package com.garrobex.mobile.playMusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * A button that, once held past a long press, calls its RepeatListener every interval until it is
 * released, and once more with last set on release. A short press stays a normal click.
 */
public class RepeatingButton extends ImageButton {

    private RepeatListener mListener;
    private long mInterval = 500;
    private boolean mRepeating;

    public RepeatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    /**
     * Sets the listener and the time in ms between two repeats while the button is held.
     */
    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        // Returning true marks the long press as handled, so the release does not also click.
        mRepeating = true;
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mRepeater);
            if (mRepeating) {
                mRepeating = false;
                doRepeat(true);
            }
        }
        return super.onTouchEvent(event);
    }

    private Runnable mRepeater = new Runnable() {
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, mInterval);
            }
        }
    };

    private void doRepeat(boolean last) {
        if (mListener != null) {
            mListener.onRepeat(this, last);
        }
    }

    public interface RepeatListener {
        /**
         * Called every interval while the button is held, and once with last true on release.
         */
        void onRepeat(View v, boolean last);
    }
}
