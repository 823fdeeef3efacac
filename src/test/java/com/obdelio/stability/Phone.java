package com.obdelio.stability;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The phone's part, which Robolectric doesn't play: the system creates the started
 * StabilityService and hands its binder to the bind, and holds the sticky battery broadcast.
 */
class Phone {
	static ActivityController<Run> launch() {
		Application app = RuntimeEnvironment.getApplication();
		StabilityService service = Robolectric.buildService(StabilityService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StabilityService.class), service.onBind(null));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
		ActivityController<Run> run = Robolectric.buildActivity(Run.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		idle();
		return run;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads work, handling what they post to the main thread, until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
