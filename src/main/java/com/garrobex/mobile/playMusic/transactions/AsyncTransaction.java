package com.garrobex.mobile.playMusic.transactions;

import android.os.AsyncTask;

import com.garrobex.mobile.playMusic.io.JSONHandler;

import org.json.JSONException;

public class AsyncTransaction extends AsyncTask<Transaction, Void, Boolean> {

	private String mMethod;
	private OnTransactionCompletedListener mListener;
	private Exception mException;

	private Transaction mTransaction;


	/**
	 * Constructor
	 * @param method
	 */
	public AsyncTransaction(String method, OnTransactionCompletedListener listener) {
		super();

		// The listener may be null, in which case the result is dropped. The method must be
		// non-null, or doInBackground throws.
		mListener = listener;
		mMethod = method;
	}

	/**
	 * Executes either an HTTP GET or POST
	 * for API user transactions offloaded to AsyncTask.
	 *
	 * @param params an array of Transaction objects
	 * @return true if execution succeeded, false otherwise
	 */

	@Override
	protected Boolean doInBackground(Transaction... params) {

		// don't perform request if params are invalid
		if(params == null || params.length <= 0) {
			// An empty call is reported as success, with a null exception.
			return true;
		}

		// Only the first transaction is run; any further arguments are ignored.
		mTransaction = params[0];
		try {
			// The match is exact and case-sensitive, so anything other than "GET", including
			// "get", is sent as a POST.
			if(mMethod.equals("GET")) {
				mTransaction.executeGet();

			} else {
				mTransaction.executePost();
			}

		} catch (JSONHandler.HandlerException e) {
			mException = e;
			return false;

		} catch (JSONException e) {
			mException = e;
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// This runs on the UI thread. The exception stays null after a success.
		if(mListener != null) {
			mListener.onTransactionCompleted(result, mException);
		}
	}

	/**
	 * This interface defines a callback handler that allows
	 * The caller of an {@link AsyncTransaction} to handle the result
	 * in the UI thread after background execution of a transaction.
	 *
	 */
	public interface OnTransactionCompletedListener {
		public void onTransactionCompleted(boolean success, Exception exception);
	}



}
