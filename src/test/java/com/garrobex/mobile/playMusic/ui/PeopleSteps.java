package com.garrobex.mobile.playMusic.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.PlayApi;

/** Steps shared by the profile and people tests: reading shown text and list rows, asking the server. */
final class PeopleSteps {
	private PeopleSteps() {
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The view of a list's row at position, as the list would show it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of every shown text view under view, in order. */
	static String shownText(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(shownText(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** The settings that the server keeps for username. */
	static JSONObject settings(String username) {
		try {
			return new JSONObject(PlayApi.as(username, "/users/getSettings"))
					.getJSONObject("response").getJSONObject("data").getJSONObject("value");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user object that the server gives viewer for user id. */
	static JSONObject user(String viewer, String id) {
		try {
			return new JSONObject(PlayApi.as(viewer, "/users/getUserProfile", "user_id", id))
					.getJSONObject("response").getJSONObject("data").getJSONObject("user_data");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
