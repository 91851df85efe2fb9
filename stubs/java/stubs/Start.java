// The start: does the launcher's part under Robolectric (the host here). It starts the replacement
// servers, launches LauncherActivity as the launcher would, follows the splash to the main screen and
// prints what the screen shows. Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrobex.mobile.playMusic.ui.LauncherActivity;
import com.garrobex.mobile.playMusic.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MediaStand.sample();
		Activity screen = launch();
		System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
		if (screen != null) System.out.println("Page: " + ((android.support.v4.view.ViewPager) screen
				.findViewById(com.garrobex.mobile.playMusic.R.id.viewpager_play_main)).getCurrentItem() + " (2 is the play grid)");
		if (screen != null) print(screen.getWindow().getDecorView(), "");
	}

	/** Boots the host, launches the app from the launcher and returns the screen it ends on. */
	public static Activity launch() {
		Host.boot();
		LauncherActivity launcher = Host.launch(LauncherActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ShadowActivity.IntentForResult splash = shadowOf(launcher).getNextStartedActivityForResult();
		if (splash != null) {
			Activity shown = Host.launch(SplashActivity.class, splash.intent);
			Host.advance(3000);
			if (shown.isFinishing()) shadowOf(launcher).receiveResult(splash.intent, Activity.RESULT_OK, null);
			Host.settle();
		}
		return Host.next();
	}

	/** Prints the text of every shown view, indented by its depth. */
	public static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null)
			System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + ": "
					+ ((AdapterView<?>) view).getAdapter().getCount() + " items]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
