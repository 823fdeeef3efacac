/*
 * Checks the main menu, Run, as Phone launches it. It covers the startup notices chosen from saved
 * preferences and the crash report built from a failed run's saved numbers, then mailed. It also
 * covers the info and about dialogs, the store buttons, the native library calls and the two
 * MFLOPS measurements. Each scenario seeds preferences before launching, because Run reads them
 * while starting. It then inspects the latest dialog, toast or started intent through
 * Robolectric's shadows.
 */
package com.obdelio.stability;

import static com.obdelio.stability.Phone.prefs;
import static com.obdelio.stability.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogText() {
		return text(shadowOf(dialog()).getView(), R.id.TextView01);
	}

	@Test
	public void mainMenuShowsNativeArchitecture() {
		// firstrun false skips the welcome notice, and the preset failure flag must be cleared by
		// this launch.
		prefs().edit().putBoolean("failure", true).putBoolean("firstrun", false).putBoolean("backgroundkilled", true).commit();
		Run run = Phone.launch().get();
		assertEquals("[native library: " + Run.getArch() + "]", text(run.findViewById(android.R.id.content), R.id.textView1sub));
		assertTrue(Run.getArch().matches("INTEL X86.*|ARM.*|MIPS"));
		assertFalse(prefs().getBoolean("failure", true));
		assertEquals(StabilityService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The launch both starts the service and binds it through the binder Phone registered.
		assertTrue(Run.stabilityService != null && Run.isServiceBound);
		TextView title = run.findViewById(R.id.textView1);
		assertEquals("StabilityTest", title.getText().toString());
		assertEquals("font/impact.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void nativeCheckPrimeAgreesWithWorkerThread() {
		WorkerThread worker = new WorkerThread(null, 0);
		// Java and native checkPrime must agree for every n from 1 to 19999; the worker thread is
		// never started, and only its checkPrime is called.
		for (int n = 1; n < 20000; n++)
			assertEquals("n=" + n, worker.checkPrime(n), Run.checkPrime(n));
		assertTrue(Run.memcpyTest(0));
		assertTrue(Run.memcpyTest(3));
	}

	@Test
	public void outOfMemoryNoticeShowsOnce() {
		// The flag makes the first launch show the toast and clear the flag, so the second launch
		// shows none; resetting the toasts is what makes that null check meaningful.
		prefs().edit().putBoolean("outofmemory", true).commit();
		Phone.launch();
		assertEquals("OutOfMemoryError in OpenGL thread - please restart StabilityTest and retry with low details!",
				ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("outofmemory", true));
		ShadowToast.reset();
		Phone.launch();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void marketButtonsOpenTheirLinksOrDoNothing() {
		Run run = Phone.launch().get();
		run.findViewById(R.id.button6).performClick();
		Intent intent = shadowOf(run).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.obdelio.stability", intent.getDataString());
		run.findViewById(R.id.button7).performClick();
		assertEquals("market://search?q=pub:samplepublisher", shadowOf(run).getNextStartedActivity().getDataString());

		// From here on, an activity start that resolves nowhere throws ActivityNotFoundException,
		// so the clicks must handle it and start nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		run.findViewById(R.id.button6).performClick();
		run.findViewById(R.id.button7).performClick();
		assertNull(shadowOf(run).getNextStartedActivity());
	}

	@Test
	public void infoButtonsExplainEachTest() {
		Run run = Phone.launch().get();
		// The three arrays run in parallel, one entry per info button, and texts are matched as
		// prefixes of the dialog body.
		int[] buttons = { R.id.infobutton1, R.id.infobutton2, R.id.infobutton3, R.id.infobutton4, R.id.infobutton5 };
		String[] titles = { "Classic Stability Test", "CPU+GPU Stability Test", "Scaling Stability Test", "Raw CPU MFLOPS",
				"Raw CPU MFLOPS (all cores)" };
		String[] texts = { "This is the classic stability test", "This test can be used to stresstest both CPU and GPU",
				"This is an advanced stability test which requires root", "This runs linpackc natively", "This runs linpackc natively" };
		for (int i = 0; i < buttons.length; i++) {
			run.findViewById(buttons[i]).performClick();
			assertEquals(titles[i], shadowOf(dialog()).getTitle());
			assertTrue(dialogText().startsWith(texts[i]));
		}
	}

	@Test
	public void aboutMenuShowsAboutText() {
		Run run = Phone.launch().get();
		shadowOf(run).clickMenuItem(R.id.about);
		assertEquals("About", shadowOf(dialog()).getTitle());
		assertEquals(run.getString(R.string.about_text), dialogText());
	}

	@Test
	public void startupNoticesShowOnePerLaunchInOrder() {
		prefs().edit().putBoolean("backgroundkilled", true).putBoolean("backgroundkilledscaling", true).commit();
		// A fresh install's first launch shows Welcome and records firstrun, so the two other
		// flags wait for later launches.
		Phone.launch();
		assertEquals("Welcome", shadowOf(dialog()).getTitle());
		assertFalse(prefs().getBoolean("firstrun", true));

		// Each later launch shows one notice and clears its flag: backgroundkilled first, without
		// the governor warning, then backgroundkilledscaling, with it.
		Phone.launch();
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("StabilityTest was killed"));
		assertFalse(shadowOf(dialog()).getMessage().toString().contains("Warning"));
		assertFalse(prefs().getBoolean("backgroundkilled", true));

		Phone.launch();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Warning: Check your governor"));
		assertFalse(prefs().getBoolean("backgroundkilledscaling", true));

		// Reset so that a null latest dialog proves the fourth launch showed nothing.
		ShadowAlertDialog.reset();
		Phone.launch();
		assertNull(dialog());
	}

	static String crashReport(int cores, String bogomips, int gpasses) {
		prefs().edit().putBoolean("firstrun", false).putBoolean("failure", true).putInt("cores", cores)
				.putString("bogomips", bogomips).putString("frequency", "1024 mhz").putInt("gpasses", gpasses)
				.putInt("passes", 7).putInt("passes2", 8).putInt("passes4", 9).putInt("rpasses", 5).putInt("temperature", 315)
				.putString("runtime", "01:02:03").commit();
		// A negative gpasses removes the key instead of storing it; the runs below pair this with
		// one, two or four cores, and pair 0 cores and gpasses 3 with the GPU lines.
		if (gpasses < 0)
			prefs().edit().remove("gpasses").commit();
		// The launch reads the committed values and shows the Last test failed dialog, and as the
		// first run asserts, it removes gpasses.
		Phone.launch();
		assertEquals("Last test failed", shadowOf(dialog()).getTitle());
		return dialogText();
	}

	@Test
	public void crashReportShowsTheSavedRunAndSystemLog() {
		// Logged before the report so the system log section must contain it.
		Log.e("StabilityTest", "error before the crash");
		String gpu = crashReport(0, "0", 3);
		assertTrue(gpu.contains("frequency: 1024 mhz\n"));
		assertTrue(gpu.contains("temperature: 31.5°C\n\n# passed test runs (cpu): 7\n# passed test runs (gpu): 3\n# gpu errors: 0\nruntime: 01:02:03"));
		assertTrue(gpu.contains("system log:\n\n") && gpu.contains("E/StabilityTest: error before the crash"));
		assertEquals(-1, prefs().getInt("gpasses", -1));

		String oneCore = crashReport(1, "123.4", -1);
		assertTrue(oneCore.contains("bogomips: 123.4\n"));
		assertTrue(oneCore.contains("# passed test runs (core 1): 7\n# passed test runs (ram): 5\n"));
		// passes3 is never stored, so core 3 shows 0, while core 4 takes passes4, which is 9.
		assertTrue(crashReport(4, "0", -1).contains("(core 2): 8\n# passed test runs (core 3): 0\n# passed test runs (core 4): 9\n# passed test runs (ram): 5"));
		String twoCores = crashReport(2, "0", -1);
		assertTrue(twoCores.contains("(core 1): 7\n# passed test runs (core 2): 8\n# passed test runs (ram): 5"));

		// Confirming the report of the last launch, the two-core one, starts a chooser wrapping an
		// ACTION_SEND whose text is exactly that report.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(twoCores, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void backFinishesTheMenuAndEndsTheProcess() {
		Run run = Phone.launch().get();
		assertTrue(run.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(run.isFinishing());
		// Back returns true, finishes the menu and kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	static void mflops(int button, String title) throws InterruptedException {
		Run run = Phone.launch().get();
		run.findViewById(button).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Calculating (up to 60 secs)...", shadowOf(progress).getMessage().toString());
		// until drains the looper until the result dialog's title starts with the expected prefix.
		// The rest of the title must then parse as a positive float, e.g. "CPU MFLOPS (1 core):
		// 12.5" leaves 12.5.
		Phone.until(() -> shadowOf(dialog()).getTitle().toString().startsWith(title));
		assertTrue(Float.parseFloat(shadowOf(dialog()).getTitle().toString().substring(title.length())) > 0);
		assertFalse(progress.isShowing());
	}

	@Test
	public void mflopsOnOneCore() throws InterruptedException {
		mflops(R.id.button4, "CPU MFLOPS (1 core): ");
	}

	@Test
	public void mflopsOnAllCores() throws InterruptedException {
		mflops(R.id.button5, "CPU MFLOPS (" + StabilityService.getNumCores() + " cores): ");
	}
}
