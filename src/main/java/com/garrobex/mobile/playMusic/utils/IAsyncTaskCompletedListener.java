package com.garrobex.mobile.playMusic.utils;

/**
 * Callback for asynchronous work, such as loading station servers, that reports success or
 * failure.
 */
public interface IAsyncTaskCompletedListener
{
    /**
     * 
     * @param status
     *            -- true if success, else false
     */
    void onComplete(boolean status);
}
