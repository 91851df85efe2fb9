package com.garrobex.mobile.playMusic.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.garrobex.mobile.playMusic.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

/** What the music tests do on several screens: opening My Music, reading and tapping list rows. */
final class MusicSteps {
	private MusicSteps() {
	}

	static void signIn(String username, String password) {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText(username);
		((EditText) login.findViewById(R.id.signin_password)).setText(password);
		login.handleLogin(null);
		Host.settle();
	}

	/** The music sources list of the main screen, after a tap on its tab. */
	static ListView sources(Activity main) {
		main.findViewById(R.id.tabMusicSources).performClick();
		Host.settle();
		return (ListView) ((ViewPager) main.findViewById(R.id.viewpager_play_main)).findViewById(android.R.id.list);
	}

	/** Taps "My Music" among the sources and opens My Music on its artists page. */
	static MyMusicViewPagerActivity openMyMusic(Activity main) {
		tap(sources(main), R.id.source_name, "My Music");
		return Host.next();
	}

	/** The list on screen whose rows come from an adapter of that type. */
	static ListView list(View root, Class<?> adapterType) {
		if (root instanceof ListView) {
			ListAdapter adapter = ((ListView) root).getAdapter();
			if (adapter instanceof WrapperListAdapter) adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
			if (adapterType.isInstance(adapter)) return (ListView) root;
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView found = list(((ViewGroup) root).getChildAt(i), adapterType);
				if (found != null) return found;
			}
		return null;
	}

	static ListView list(Activity screen, Class<?> adapterType) {
		return list(screen.getWindow().getDecorView(), adapterType);
	}

	/** The page of the pager (or the screen) that holds this view. */
	static View page(View view) {
		while (view.getParent() instanceof View && !(view.getParent() instanceof ViewPager))
			view = (View) view.getParent();
		return view;
	}

	/** The row at position as the list shows it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The text each row shows in the view with that id (rows without it, such as repeated artists, are left out). */
	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			TextView view = (TextView) row(list, i).findViewById(id);
			if (view != null) texts.add(view.getText().toString());
		}
		return texts;
	}

	/** Taps the first row showing text in the view with that id. */
	static void tap(ListView list, int id, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			TextView view = (TextView) row(list, i).findViewById(id);
			if (view != null && text.equals(view.getText().toString())) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The player's notification in the status bar, or null. */
	static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1);
	}

	/** The text the notification shows in the view with that id. */
	static String text(Notification notification, int id) {
		Context app = RuntimeEnvironment.getApplication();
		return text(notification.contentView.apply(app, new FrameLayout(app)), id);
	}
}
