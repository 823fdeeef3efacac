/*
 * Drives the classic CPU and RAM test under Robolectric. Each scenario launches the menu through
 * Phone, opens TestClassic, and polls with until, which sleeps and drains the main looper so the
 * real worker threads' reports reach the screen, the notification and the preferences. Failures
 * are injected by reaching the service's static worker array and one worker's handler through
 * reflection. Two scenarios instead run a WorkerThread directly, with a Handler that collects its
 * bundles.
 */
package com.obdelio.stability;

import static com.obdelio.stability.Phone.prefs;
import static com.obdelio.stability.Phone.text;
import static com.obdelio.stability.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
	@After
	public void stopTest() {
		// Runs after every test, passed or failed, so a CPU test started in one test is not still
		// running when the next one begins.
		StabilityService.stopCPUTest();
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the app_name string id, and the shadow returns null
		// once it has been cancelled, which the first test relies on at its end.
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	static boolean workersAlive() {
		// Scans every thread in the JVM, because the workers are held by the service rather than
		// by the test.
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> (t instanceof WorkerThread || t instanceof RamWorkerThread) && t.isAlive());
	}

	/** Opens TestClassic from the menu's button1. */
	static ActivityController<TestClassic> open(ActivityController<Run> menu) {
		menu.get().findViewById(R.id.button1).performClick();
		// getNextStartedActivity consumes the intent the click recorded, and setup takes the new
		// activity through create, start and resume.
		return Robolectric.buildActivity(TestClassic.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
	}

	@Test
	public void classicTestRunsPassesOnEveryCoreAndRam() throws Exception {
		ActivityController<Run> menu = Phone.launch();
		ActivityController<TestClassic> classic = open(menu);
		TestClassic activity = classic.get();
		View screen = activity.getWindow().getDecorView();
		int cores = StabilityService.getNumCores();
		assertEquals("Cores: " + cores, text(screen, R.id.Cores));
		assertEquals(cores < 4 ? View.GONE : View.VISIBLE, screen.findViewById(R.id.ProgressBar3).getVisibility());
		assertEquals("00:00:00 passed", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The [1-9]\d* pattern demands a nonzero count, so each of the first two cores and the RAM
		// worker must have finished at least one pass.
		until(() -> text(screen, R.id.PassesText0).matches("Passes core 1: [1-9]\\d*")
				&& text(screen, R.id.PassesText1).matches("Passes core 2: [1-9]\\d*")
				&& text(screen, R.id.PassesTextRam).matches("Passes RAM: [1-9]\\d*"));
		until(() -> ((ProgressBar) screen.findViewById(R.id.ProgressBar0)).getProgress() > 0);
		assertTrue(prefs().getInt("passes", 0) > 0 && prefs().getInt("passes2", 0) > 0 && prefs().getInt("rpasses", 0) > 0);

		// The service's 500 ms loop refreshes the notification every twenty-one ticks.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("00:00:(1\\d|2[01]) passed"));
		assertEquals("Runtime: 00:00:21", text(screen, R.id.Runtime));
		// Phone's sticky battery broadcast carries 315, which is shown here as 31.5°C and stored
		// unchanged in the temperature preference.
		assertEquals("Temperature: 31.5°C", text(screen, R.id.Temperature));
		assertEquals(315, prefs().getInt("temperature", 0));
		assertTrue(text(screen, R.id.Load).matches("Load: \\d+\\.\\d+"));
		assertEquals("00:00:21", prefs().getString("runtime", ""));
		// The failure flag stays true while a test runs; RunTest shows a later launch clearing it
		// and reporting the saved run.
		assertTrue(prefs().getBoolean("failure", false));
		assertEquals(cores, prefs().getInt("cores", 0));

		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(activity.getText(R.string.about_text).toString(),
				text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.TextView01));

		// Leaving the screen keeps the background test running; the menu stops it.
		classic.pause().stop();
		assertTrue(workersAlive());
		assertFalse(shadowOf(Run.stabilityService).isStoppedBySelf());
		// Resuming the menu is what stops the test, after which every worker thread ends and the
		// notification is cancelled.
		menu.pause().resume();
		until(() -> !workersAlive());
		assertNull(notification());
	}

	@Test
	public void workerFailureStopsTheTestAndShowsTheNumber() throws Exception {
		TestClassic activity = open(Phone.launch()).get();
		View screen = activity.getWindow().getDecorView();
		// Copies only as many label ids as there are cores, e.g. 2 cores keeps PassesText0 and
		// PassesText1.
		int[] labels = Arrays.copyOf(new int[] { R.id.PassesText0, R.id.PassesText1, R.id.PassesText2, R.id.PassesText3 },
				StabilityService.getNumCores());
		// Waits for the first report of every worker and of the RAM worker.
		until(() -> IntStream.concat(IntStream.of(labels), IntStream.of(R.id.PassesTextRam)).allMatch(id -> text(screen, id).matches(".* \\d+")));
		Field threads = StabilityService.class.getDeclaredField("workerThread");
		Field handler = WorkerThread.class.getDeclaredField("handler");
		threads.setAccessible(true);
		handler.setAccessible(true);
		// workerThread is a static array, hence get(null), and the message is obtained from worker
		// 0's own handler so sendToTarget delivers it to that handler.
		Message failed = ((Handler) handler.get(((WorkerThread[]) threads.get(null))[0])).obtainMessage();
		Bundle b = new Bundle();
		b.putInt("failed", 9);
		b.putString("failedpattern", "1-1-1-0");
		failed.setData(b);
		failed.sendToTarget();
		Phone.idle();

		assertEquals(R.drawable.notification_red, notification().icon);
		assertEquals("Failure!", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Calculation error at number\n1001\n\nInvalid pattern: 1-1-1-0\n\nYour device is probably not stable.",
				shadowOf(dialog).getMessage().toString());
		// A failure ends every worker without any further user action, and only then is the dialog
		// confirmed, which finishes the activity.
		until(() -> !workersAlive());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void workerReportsItsCoreAndStopsBetweenNumbers() throws Exception {
		List<Bundle> reports = new ArrayList<>();
		// This Handler runs on the main looper, so bundles are added only when until idles it, and
		// the list is touched only by the test thread.
		WorkerThread worker = new WorkerThread(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				reports.add(msg.getData());
			}
		}, 2);
		worker.start();
		until(() -> reports.stream().anyMatch(r -> r.getInt("passed", -1) == 1));
		assertEquals(0, reports.get(0).getInt("passed", -1));
		assertTrue(reports.stream().allMatch(r -> r.getInt("core") == 2));
		// Progress reaches 99 before the first pass is reported, and every report is tagged with
		// core 2, the number given to the constructor.
		assertTrue(reports.stream().anyMatch(r -> r.getInt("progress") == 99));
		worker.stopThread();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void workerReportsNativeAndJavaDisagreeing() throws Exception {
		List<Bundle> reports = new ArrayList<>();
		WorkerThread worker = new WorkerThread(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				reports.add(msg.getData());
			}
		}, 0) {
			public boolean checkPrime(int n) {
				// Making the Java check call 9 prime makes it disagree with the native result for
				// 9, which must end the worker on its own with a failure report.
				return n == 9 || super.checkPrime(n);
			}
		};
		worker.start();
		worker.join(5000);
		assertFalse(worker.isAlive());
		Phone.idle();
		assertEquals(9, reports.get(reports.size() - 1).getInt("failed"));
		assertEquals("0-1-0-1", reports.get(reports.size() - 1).getString("failedpattern"));
	}

	@Test
	public void activityStopFinalizesOnlyAForegroundTest() throws Exception {
		Phone.launch();
		boolean[] started = { false };
		StabilityService.startSimpleCPUTest(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				started[0] = true;
			}
		});
		until(() -> started[0]);
		// In the first scenario, stopping TestClassic left the service running; here a test
		// started without that screen makes the service stop itself.
		StabilityService.systemActivityStopped();
		assertTrue(shadowOf(Run.stabilityService).isStoppedBySelf());
		until(() -> !workersAlive());
	}
}
