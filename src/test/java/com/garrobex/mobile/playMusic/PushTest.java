package com.garrobex.mobile.playMusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.garrobex.mobile.playMusic.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.PlayApi;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void explore() {
		PlayApi.reset();
		String ann = PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		String bob = PlayApi.addUser("bob", "pw", "Bob", "Ray", "bob@mail.example");
		Activity main = Start.launch();
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.signin_username)).setText("ann");
		((EditText) login.findViewById(R.id.signin_password)).setText("pw");
		login.handleLogin(null);
		Host.settle();
		Context app = RuntimeEnvironment.getApplication();
		new PlayC2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-123"));
		Host.settle();
		System.out.println("DEVICES " + PlayApi.devices("ann"));
		new PlayC2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("like", "bob:1300000000:f9:My Song"));
		Host.settle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("N " + n.tickerText + " / " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("  -> " + i + " " + i.getExtras());
		}
	}
}
