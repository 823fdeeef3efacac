/*
 * Drives the CPU+GPU test without a GL thread. proceed opens TestGPU from the menu's details
 * dialog, takes its private renderer by reflection and calls the surface callbacks on the test
 * thread. draw then keeps calling onDrawFrame inside until, so frames and main-looper work
 * alternate. Labels are found by their leading text through a recursive search. Static state is
 * reset before each test, and the CPU test is stopped after it.
 */
package com.obdelio.stability;

import static com.obdelio.stability.Phone.prefs;
import static com.obdelio.stability.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GpuTest {
	ActivityController<Run> menu;
	GLSurfaceView.Renderer renderer;

	/** Each test starts as a new process would: Back on the menu ends the process and these statics with it. */
	@Before
	public void newProcess() throws Exception {
		Field master = TestGPU.class.getDeclaredField("master");
		master.setAccessible(true);
		// master is static, so the receiver is null; clearing it and isLoaded is what lets each
		// test choose the detail level afresh.
		master.set(null, null);
		TestGPU.isLoaded = false;
	}

	@After
	public void stopTest() {
		StabilityService.stopCPUTest();
	}

	/** Opens the detail dialog from the menu's button2. */
	View details() {
		menu.get().findViewById(R.id.button2).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Proceeds, then does the GL thread's part: creates the surface. */
	ActivityController<TestGPU> proceed() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work on the main looper finish before the started activity is read.
		Phone.idle();
		ActivityController<TestGPU> gpu = Robolectric.buildActivity(TestGPU.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
		Field field = TestGPU.class.getDeclaredField("renderer");
		field.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) field.get(gpu.get());
		renderer.onSurfaceCreated(null, null);
		// The GL arguments are null and the surface is 80 by 60.
		renderer.onSurfaceChanged(null, 80, 60);
		Phone.idle();
		assertEquals("Preparing Scene. Please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		return gpu;
	}

	static String label(TestGPU gpu, String start) {
		return text(gpu.getWindow().getDecorView(), start);
	}

	/** The label that starts with the given text, as TestGPU builds its labels in code. */
	static String text(View view, String start) {
		// Searches depth first in child order: the first matching TextView wins, and null means no
		// label starts with the text.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start))
			return ((TextView) view).getText().toString();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String found = text(((ViewGroup) view).getChildAt(i), start);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Draws frames, as the GL thread would, until done holds. */
	void draw(BooleanSupplier done) throws InterruptedException {
		until(() -> {
			// Each poll draws one frame before checking, so a lap can complete between two
			// main-looper drains.
			renderer.onDrawFrame(null);
			return done.getAsBoolean();
		});
	}

	@Test
	public void gpuTestRendersLapsAndRunsTheCpuTest() throws Exception {
		menu = Phone.launch();
		View details = details();
		assertTrue(((RadioButton) details.findViewById(R.id.full_details)).isChecked());
		ActivityController<TestGPU> controller = proceed();
		TestGPU gpu = controller.get();
		assertFalse(TestGPU.lowDetails);

		draw(() -> label(gpu, "CPU passes:").matches("CPU passes: [1-9]\\d*") && label(gpu, "FPS:").matches("FPS: \\d+"));
		// The Preparing Scene dialog is gone once frames are being drawn.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		draw(() -> prefs().getInt("gpasses", 0) == 1);
		assertEquals("GPU passes: 1", label(gpu, "GPU passes:"));
		// Lap 2 compares its quarter-turn frames with those of lap 0.
		draw(() -> prefs().getInt("gpasses", 0) == 3);
		// After three laps gfailures is still 0, so the comparison found no mismatch.
		assertEquals(0, prefs().getInt("gfailures", -1));
		assertEquals("GPU errors: 0", label(gpu, "GPU errors:"));

		// Advances the main looper's clock by a minute, which the Runtime label then shows
		// exactly.
		shadowOf(gpu.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("Runtime: 00:01:00", label(gpu, "Runtime:"));
		assertTrue(prefs().getBoolean("failure", false));

		controller.pause();
		assertTrue(gpu.isFinishing());
		// Pausing finishes the GPU activity and clears the failure flag, which is true only while
		// the test runs.
		assertFalse(prefs().getBoolean("failure", true));
	}

	@Test
	public void lowDetailsLoadThumbnailsAndTheChoiceStaysUntilRestart() throws Exception {
		menu = Phone.launch();
		details().findViewById(R.id.low_details).performClick();
		TestGPU gpu = proceed().get();
		assertTrue(TestGPU.lowDetails);
		// With low details a zero count also matches; the check only waits for the label to
		// appear.
		draw(() -> label(gpu, "CPU passes:").matches("CPU passes: \\d+"));

		View details = details();
		assertTrue(((RadioButton) details.findViewById(R.id.low_details)).isChecked());
		// After a choice, both radio buttons are disabled and the restart notice is shown, because
		// the static state survives as long as the process does.
		assertFalse(details.findViewById(R.id.low_details).isEnabled());
		assertFalse(details.findViewById(R.id.full_details).isEnabled());
		assertEquals("* Please restart StabilityTest to change the detail level!", ((TextView) details.findViewById(R.id.text2)).getText().toString());

		Message outOfMemory = gpu.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("outofmemory", 1);
		outOfMemory.setData(b);
		// An outofmemory message on the activity's handler stores the flag for the next launch and
		// finishes the activity; RunTest shows the notice that launch gives.
		outOfMemory.sendToTarget();
		Phone.idle();
		assertTrue(prefs().getBoolean("outofmemory", false));
		assertTrue(gpu.isFinishing());
	}
}
