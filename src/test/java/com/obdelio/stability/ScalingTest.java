/*
 * Runs the scaling CPU test against a cpufreq file tree whose root the CPU_SYSFS environment
 * variable names, and checks what the app writes into it. saveTree snapshots every regular file
 * before each test. restoreTree stops the test, waits for every ScalingThread to end, then writes
 * the snapshots back. selection launches a menu into the static menu field and opens the frequency
 * dialog. start reads that menu's next started activity, so selection must come first.
 */
package com.obdelio.stability;

import static com.obdelio.stability.Phone.text;
import static com.obdelio.stability.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Runs against the su stand-in's fake cpufreq tree, which each test leaves as it found it. */
@RunWith(RobolectricTestRunner.class)
public class ScalingTest {
	/**
	 * Read once when the class loads; the variable must be set, or Paths.get fails.
	 */
	static final Path TREE = Paths.get(System.getenv("CPU_SYSFS"));
	private final Map<Path, byte[]> saved = new HashMap<>();

	@Before
	public void saveTree() throws IOException {
		for (Path p : Files.walk(TREE).filter(Files::isRegularFile).collect(Collectors.toList()))
			saved.put(p, Files.readAllBytes(p));
	}

	@After
	public void restoreTree() throws Exception {
		StabilityService.stopCPUTest();
		// The wait comes before the restore, so no thread that is still running writes over the
		// restored files.
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ScalingThread));
		for (Map.Entry<Path, byte[]> e : saved.entrySet())
			Files.write(e.getKey(), e.getValue());
	}

	static String read(String cpu, String name) {
		try {
			return new String(Files.readAllBytes(TREE.resolve(cpu + "/cpufreq/" + name))).trim();
		} catch (IOException e) {
			// The IOException is rethrown unchecked as an AssertionError, so read can run inside
			// until's BooleanSupplier.
			throw new AssertionError(e);
		}
	}

	static void write(String name, String value) throws IOException {
		// Only cpu0's copy of a file is changed.
		Files.write(TREE.resolve("cpu0/cpufreq/" + name), value.getBytes());
	}

	static ActivityController<Run> menu;

	/** Opens the selection dialog from the menu's button3. */
	static Dialog selection() {
		menu = Phone.launch();
		menu.get().findViewById(R.id.button3).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static ActivityController<TestScaling> start(Dialog dialog) {
		dialog.findViewById(R.id.button2).performClick();
		return Robolectric.buildActivity(TestScaling.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
	}

	@Test
	public void scalingTestCyclesSelectedFrequenciesAndRestores() throws Exception {
		Dialog dialog = selection();
		// The tree's limits are 245760 and 1024000 kHz, shown in whole MHz, e.g. 245760 / 1000
		// gives 245.
		assertEquals("Minimum Frequency (245 MHz)", text(dialog.getWindow().getDecorView(), R.id.textView2));
		assertEquals("Maximum Frequency (1024 MHz)", text(dialog.getWindow().getDecorView(), R.id.textView3));
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(1);
		((SeekBar) dialog.findViewById(R.id.seekBar2)).setProgress(2);
		((SeekBar) dialog.findViewById(R.id.seekBar3)).setProgress(0);
		// Progress 1 and 2 select 384 and 768 MHz, and the third bar at 0 gives a 5 second delay.
		assertEquals("Minimum Frequency (384 MHz)", text(dialog.getWindow().getDecorView(), R.id.textView2));
		assertEquals("Maximum Frequency (768 MHz)", text(dialog.getWindow().getDecorView(), R.id.textView3));
		assertEquals("Frequency Switch Delay (5 sec)", text(dialog.getWindow().getDecorView(), R.id.textView4));

		ActivityController<TestScaling> scaling = start(dialog);
		Intent intent = scaling.getIntent();
		assertFalse(intent.getBooleanExtra("ondemand", true));
		// The intent carries the choices in kHz as strings, e.g. 384 MHz as 384000, and ondemand
		// false for the userspace path.
		assertEquals("384000", intent.getStringExtra("min"));
		assertEquals("768000", intent.getStringExtra("max"));
		assertEquals(5, intent.getIntExtra("delay", 0));

		// The waits follow the order the thread works in: the userspace governor and the minimum
		// first, then the toast, then the maximum on cpu0 and cpu1.
		until(() -> read("cpu0", "scaling_governor").equals("userspace") && read("cpu1", "scaling_setspeed").equals("384000"));
		until(() -> ShadowToast.showedToast("Trying to set frequency to 384 MHz (userspace governor)"));
		until(() -> read("cpu0", "scaling_setspeed").equals("768000") && read("cpu1", "scaling_setspeed").equals("768000"));
		assertTrue(text(scaling.get().getWindow().getDecorView(), R.id.PassesText0).matches("Passes core 1: \\d+"));

		shadowOf(scaling.get()).clickMenuItem(R.id.about);
		assertEquals(scaling.get().getString(R.string.about_text), text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.TextView01));

		scaling.pause().stop();
		// Resuming the menu stops the test; cpu3, the last core, is awaited before checking that
		// every core is back to ondemand with its original limits.
		menu.pause().resume();
		until(() -> read("cpu3", "scaling_governor").equals("ondemand"));
		for (String cpu : new String[] { "cpu0", "cpu1", "cpu2", "cpu3" }) {
			assertEquals("ondemand", read(cpu, "scaling_governor"));
			assertEquals("245760", read(cpu, "scaling_min_freq"));
			assertEquals("1024000", read(cpu, "scaling_max_freq"));
		}
	}

	@Test
	public void ondemandAlonePinsMinAndMax() throws Exception {
		// Leaving userspace out of the list makes the test take the ondemand path, which pins both
		// limits to the lowest frequency, 245760.
		write("scaling_available_governors", "ondemand performance \n");
		ActivityController<TestScaling> scaling = start(selection());
		assertTrue(scaling.getIntent().getBooleanExtra("ondemand", false));
		until(() -> read("cpu1", "scaling_max_freq").equals("245760") && read("cpu1", "scaling_min_freq").equals("245760"));
		until(() -> ShadowToast.showedToast("Trying to set frequency to 245 MHz (ondemand governor)"));
		// Resuming the menu restores the maximum to 1024000 on both cores.
		menu.pause().resume();
		until(() -> read("cpu0", "scaling_max_freq").equals("1024000") && read("cpu1", "scaling_max_freq").equals("1024000"));
	}

	@Test
	public void stopWhileReadingTheLimitsStillRestores() throws Exception {
		ScalingThread thread = new ScalingThread(Phone.launch().get(), false, "245760", "1024000", 5);
		thread.start();
		// Stops right after starting, possibly while the limits are still being read, and the
		// thread must still put the governor back within ten seconds.
		thread.stopThread();
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertEquals("ondemand", read("cpu0", "scaling_governor"));
	}

	@Test
	public void selectionRefusesOrExplains() throws Exception {
		Dialog dialog = selection();
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(3);
		((SeekBar) dialog.findViewById(R.id.seekBar2)).setProgress(0);
		// A minimum at progress 3 above a maximum at 0 is refused with a toast and no activity
		// start.
		dialog.findViewById(R.id.button2).performClick();
		assertEquals("Minimum scaling frequency muss be less or equal to the maximum scaling frequency.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu.get()).getNextStartedActivity());

		// Listing neither ondemand nor userspace brings an explanatory dialog that quotes the list
		// as written, trailing space included.
		write("scaling_available_governors", "performance powersave \n");
		menu.get().findViewById(R.id.button3).performClick();
		assertEquals("Scaling CPU Test requires a kernel with either \"ondemand\" or \"userspace\" CPU governor support!\n\n"
				+ "Supported by your kernel: performance powersave ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Path away = TREE.resolveSibling("cpu.away");
		// Moving the tree away makes the root check fail; finally puts it back even if the click
		// throws, so restoreTree still finds it.
		Files.move(TREE, away);
		try {
			menu.get().findViewById(R.id.button3).performClick();
		} finally {
			Files.move(away, TREE);
		}
		assertEquals("StabilityTest needs root to perform a scaling cpu test!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
