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
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.MediaStand;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MusicExploreTest {
	static ListView list(View root, Class<?> type) {
		if (root instanceof ListView && type.isInstance(((ListView) root).getAdapter())) return (ListView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView l = list(((ViewGroup) root).getChildAt(i), type);
				if (l != null) return l;
			}
		return null;
	}

	@Test
	public void explore() throws Exception {
		PlayApi.reset();
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		MediaStand.sample();
		Activity main = Start.launch();
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText("ann");
		((EditText) login.findViewById(R.id.signin_password)).setText("pw");
		login.handleLogin(null);
		Host.settle();
		main.findViewById(R.id.tabMusicSources).performClick();
		Host.settle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_play_main);
		ListView sources = (ListView) pager.findViewById(android.R.id.list);
		sources.performItemClick(null, 1, 1);
		Activity my = Host.next();
		my.findViewById(R.id.tabSong).performClick();
		Host.settle();
		ListView songs = list(my.getWindow().getDecorView(), SongListAdapter.class);
		System.out.println("songs " + songs.getAdapter().getCount());
		songs.performItemClick(null, 0, 0);
		Host.settle();
		System.out.println("---- after click");
		Start.print(my.findViewById(R.id.mymusic_banner), "");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("notifications " + shadowOf(nm).getAllNotifications().size());
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			View v = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
			Start.print(v, "N ");
		}
		System.out.println("playing " + Host.player().isPlaying() + " pos " + Host.player().position() + " dur " + Host.player().duration());
		Host.advance(10000);
		System.out.println("pos " + Host.player().position());
		System.out.println(PlayApi.as("ann", "/users/getUserProfile", "user_id", "u1"));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent np = shadowOf(n.contentIntent).getSavedIntent();
		NowPlayingActivity now = Host.launch(NowPlayingActivity.class, np);
		Start.print(now.getWindow().getDecorView(), "");
		now.findViewById(R.id.ffwd).performClick();
		Host.settle();
		System.out.println("---- after next");
		Start.print(now.findViewById(R.id.playing_song_name), "");
		System.out.println("track " + Host.player().getTrackName());
		Host.advance(250000);
		System.out.println("track after end " + Host.player().getTrackName() + " " + Host.player().isPlaying());
		Start.print(now.findViewById(R.id.playing_song_name), "");
	}
}
