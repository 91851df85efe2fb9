// Stand-in for the Android system's part under Robolectric: it starts the replacement servers, runs the
// services that the app starts (Robolectric only records them) and the push service's registration,
// connects bindService to the player service, follows the activities that the app starts, and lets the
// main looper and background work settle.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.mobile.playMusic.service.MediaPlaybackService;
import com.garrobex.mobile.playMusic.service.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

public final class Host {
	private static ServiceController<MediaPlaybackService> sPlayer;

	private Host() {
	}

	/** Starts the replacement servers and connects the player service, as the device would have them. */
	public static void boot() {
		try {
			Sites.registerAll();
			Servers.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		DevicePlayer.install();
		Application app = RuntimeEnvironment.getApplication();
		sPlayer = Robolectric.buildService(MediaPlaybackService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlaybackService.class), sPlayer.get().onBind(new Intent()));
		MediaStand.install(app);
	}

	public static MediaPlaybackService player() {
		return sPlayer.get();
	}

	/** Creates, starts and resumes the activity that intent names. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Follows the next activity the app started, or returns null when it started none. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) return null;
		try {
			return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next activity that from started, or null. */
	public static Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Runs what the app handed the system until nothing is left: started services, main-looper work and background tasks. */
	public static void settle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long quietSince = System.currentTimeMillis();
		long giveUp = quietSince + 20000; // work that never ends, such as an endless animation, is left running
		while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < giveUp) {
			boolean busy = false;
			Intent service;
			while ((service = app.getNextStartedService()) != null) {
				busy = true;
				runService(service);
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				busy = true;
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (busy) quietSince = System.currentTimeMillis();
			else sleep(20);
		}
	}

	private static void runService(Intent intent) {
		String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
		if (name.equals(SyncService.class.getName())) {
			IntentServiceController<SyncService> sync = Robolectric.buildIntentService(SyncService.class, intent).create();
			try {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(sync.get(), intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			} finally {
				// The service stops once its work is done, and its worker thread with it.
				sync.destroy();
			}
		} else if (name.equals(MediaPlaybackService.class.getName())) {
			Service player = sPlayer.get();
			player.onStartCommand(intent, 0, 1);
		} else if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
			// The push service: it registers the app that "app" names for "sender" and broadcasts the id it made.
			String app = ((PendingIntent) intent.getParcelableExtra("app")).getCreatorPackage();
			String id = app + ":" + Integer.toHexString((app + "/" + intent.getStringExtra("sender")).hashCode());
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
					.setPackage(app).addCategory(app).putExtra("registration_id", id));
		}
	}

	/** Lets ms of the main looper's clock pass, running what falls due, then settles. */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		settle();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
