/*
 * Runs a CPU and RAM stress test as an Android service. startCPUTest gets the core count, starts
 * one WorkerThread per core plus a RamWorkerThread, and in scaling mode also a ScalingThread. It
 * then arms an EventLoop that ticks every 500 ms and, in background mode, rewrites a notification
 * with the elapsed time about every 21 ticks. All state sits in static fields shared by the static
 * methods and the one instance, so onCreate must have run before any test starts. stopCPUTest
 * stops the threads, clears the loop and cancels the notification, while helper methods read cpu0
 * frequencies and core counts through shell commands and sum linpack results into a handler
 * message.
 */
package com.obdelio.stability;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Because all test state is static, one test runs at a time per process; static methods reach the
 * service through instance, which onCreate sets.
 */
public class StabilityService extends Service {
	private static final boolean DEBUG = false;

	static PowerManager pm;
	static PowerManager.WakeLock wl;

	private static PendingIntent contentIntent;
	public static NotificationManager mNM;
	private static Notification notification;
	/**
	 * Counts EventLoop ticks since the last notification refresh; it is not reset when a new test
	 * starts, so the first refresh of a later test can come sooner than 21 ticks.
	 */
	private static int notificationAge = 0;
	private static StabilityService instance = null;
	private static EventLoop eventLoop;
	/**
	 * doNotify vibrates only while this is true.
	 */
	private static boolean activityStopped = false;
	static long startTime = 0;

	private static WorkerThread workerThread[];
	private static RamWorkerThread ramWorkerThread;
	private static ScalingThread scalingThread;

	/**
	 * Lock guarding totalkflops while the linpack threads add their results.
	 */
	static Object syncer = new Object();

	/* Performance prefs */
	private static String scalingMinFrequency;
	private static String scalingMaxFrequency;
	private static int scalingDelay;

	/* Tests status */
	private static boolean isTestRunning = false;
	static boolean backgroundTest = false;
	static boolean scalingTest = false;
	/**
	 * Also bounds the loop in stopCPUTest, which sets it to 0 so a second stop call skips the
	 * worker loop.
	 */
	static int numThreads = 1;
	static int totalkflops = 0;

	public class LocalBinder extends Binder {
		public StabilityService getService() {
			return StabilityService.this;
		}
	}

	/**
	 * Without a background test, stopping the activity ends the test and the service at once; with
	 * one, the threads keep running and the notification reports progress.
	 */
	public static void systemActivityStopped() {
		activityStopped = true;
		if (!backgroundTest)
			finalizeService();
	}

	public static void systemActivityResumed() {
		activityStopped = false;
	}

	/** Class handling the event loop * */
	public class EventLoop extends Handler {
		public void handleMessage(Message msg) {
			// With the 500 ms rescheduling below, the elapsed-time text refreshes about every 21
			// ticks, roughly 10.5 s.
			notificationAge += 1;

			if (notificationAge > 20) {
				notificationAge = 0;

				if (backgroundTest) {
					// For example, 3725 s gives h=1, m=2, s=5, shown as "01:02:05".
					long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
					int h = 0;
					while (seconds >= 3600) {
						h += 1;
						seconds -= 3600;
					}
					int m = 0;
					while (seconds >= 60) {
						m += 1;
						seconds -= 60;
					}
					int s = (int) seconds;
					String hstr = h < 10 ? "0" + h : "" + h;
					String mstr = m < 10 ? "0" + m : "" + m;
					String sstr = s < 10 ? "0" + s : "" + s;
					// Only the title differs by mode; the content intent built by doNotify at test
					// start is reused, so tapping opens the activity chosen then.
					if (!scalingTest) {
						notification
								.setLatestEventInfo(instance,
										"StabilityTest - Classic Test", hstr
												+ ":" + mstr + ":" + sstr
												+ " passed", contentIntent);
					} else {
						notification
								.setLatestEventInfo(instance,
										"StabilityTest - Scaling Test", hstr
												+ ":" + mstr + ":" + sstr
												+ " passed", contentIntent);
					}
					mNM.notify(R.string.app_name, notification);
				}
			}
			// Rescheduling on every message keeps the loop alive until stopCPUTest removes message
			// 0.
			eventLoop.sleep(500);
		}

		public void sleep(long delayMillis) {
			// Removing any pending message 0 first keeps a single tick queued, so repeated calls
			// do not speed up the loop.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	@Override
	public void onCreate() {
		// The static methods use instance as the Context for intents, notifications and
		// preferences, so none of them may run before this.
		instance = this;
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"StabilityService");
		mNM = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// If the app was closed, the service is recreated but with
			// a null intent
			this.stopSelf();
		}
		// START_STICKY asks the system to recreate the service after it is killed; that restart
		// brings a null intent and is stopped above.
		return START_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Every notify call here uses the app_name id, so this one cancel clears the progress
		// notification.
		mNM.cancel(R.string.app_name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Stops any running test before stopping the service; instance must be non-null.
	 */
	public static void finalizeService() {
		if (isTestRunning)
			stopCPUTest();
		instance.stopSelf();
	}

	/**
	 * Runs cat on cpu0's current scaling frequency file and parses the first output line as an
	 * int; non-numeric output or an IO failure gives -1.
	 */
	public static int getFrequencyCore0() {
		try {
			String result = "";
			ProcessBuilder cmd;
			InputStream in;

			String[] args = {
					"/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq" };
			cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			in = process.getInputStream();
			byte[] re = new byte[1024];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();
			process.destroy();

			// Only the text before the first newline is parsed.
			String[] resultlines = result.split("\n");
			try {
				return Integer.parseInt(resultlines[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * Same steps as getFrequencyCore0 but for the minimum scaling frequency, with -1 on any
	 * failure.
	 */
	public static int getMinimumFrequencyCore0() {
		try {
			String result = "";
			ProcessBuilder cmd;
			InputStream in;

			String[] args = {
					"/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq" };
			cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			in = process.getInputStream();
			byte[] re = new byte[1024];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();

			String[] resultlines = result.split("\n");
			try {
				return Integer.parseInt(resultlines[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * Reads cpu0's available frequencies through Run.executeRoot and returns the raw
	 * space-separated tokens, e.g. "300000 600000" gives two entries.
	 */
	public static String[] getAvailableFrequencies() {
		String str = Run
				.executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
		String[] frequencies = str.split(" ");

		if (frequencies.length <= 0) {
			Log.e("StabilityService",
					"Could not find any frequencies for cpu scaling");
			frequencies = null;
		}
		return frequencies;
	}

	/**
	 * Four or more reported processors return 4 directly; otherwise sysfs and then /proc/cpuinfo
	 * are probed, so the result is always between 1 and 4.
	 */
	public static int getNumCores() {
		int cores;
		if (Runtime.getRuntime().availableProcessors() < 4) {
			String result = "";
			ProcessBuilder cmd;
			InputStream in;

			// Check for quad-core devices
			try {
				String[] args = { "/system/bin/ls", "/sys/devices/system/cpu/" };
				cmd = new ProcessBuilder(args);
				Process process = cmd.start();
				in = process.getInputStream();
				byte[] re = new byte[1024];
				while (in.read(re) != -1) {
					result = result + new String(re);
				}
				in.close();

				String[] resultlines = result.split("\n");
				// A cpu3 entry means 4 cores and is checked before cpu1 so a quad-core is not
				// reported as 2; entries cpu0 and cpu1 alone give 2.
				for (int t = 0; t < resultlines.length; t++) {
					if (resultlines[t].startsWith("cpu3")) {
						cores = 4;
						return cores;
					}
				}
				for (int t = 0; t < resultlines.length; t++) {
					if (resultlines[t].startsWith("cpu1")) {
						cores = 2;
						return cores;
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			// Check for dual-core devices
			result = "";
			try {
				String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
				cmd = new ProcessBuilder(args);
				Process process = cmd.start();
				in = process.getInputStream();
				byte[] re = new byte[1024];
				while (in.read(re) != -1) {
					result = result + new String(re);
				}
				in.close();

				String[] resultlines = result.split("\n");
				// A "processor : 1" line in /proc/cpuinfo yields 2. The reported processor count is
				// used only when both probes find nothing or fail.
				for (int t = 0; t < resultlines.length; t++) {
					if (resultlines[t].matches("processor\\s*:\\s*1")) {
						cores = 2;
						return cores;
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			cores = Runtime.getRuntime().availableProcessors();
		} else {
			cores = 4;
		}
		return cores;
	}

	/**
	 * Dumps error-level logcat lines and stores them as one string under the "lastlog" default
	 * preference, replacing the earlier value; an IO error leaves the old value.
	 */
	public static void captureLogCat() {
		BufferedReader reader = null;
		try {
			Process mLogcatProc = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "*:E" });

			reader = new BufferedReader(new InputStreamReader(
					mLogcatProc.getInputStream()), 8192);
			String line;
			StringBuilder log = new StringBuilder();
			String separator = System.getProperty("line.separator");

			// readLine strips line ends, so the platform separator is appended to rebuild the
			// text.
			while ((line = reader.readLine()) != null) {
				log.append(line);
				log.append(separator);
			}

			SharedPreferences LCPreferences = PreferenceManager
					.getDefaultSharedPreferences(instance.getBaseContext());
			SharedPreferences.Editor editor = LCPreferences.edit();
			editor.putString("lastlog", log.toString());
			editor.commit();
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * startCPUTest reads these only in scaling mode, so they must be set before that call.
	 */
	public static void setScalingPreferences(String minimumFreq,
			String maximumFreq, int delay) {
		scalingMinFrequency = minimumFreq;
		scalingMaxFrequency = maximumFreq;
		scalingDelay = delay;
	}

	/**
	 * mode selects the scaling test, background keeps the test running with a notification after
	 * the activity stops, and governor and activity go only to ScalingThread; any running test is
	 * stopped first.
	 */
	public static void startCPUTest(Handler callbackHandler, boolean mode,
			boolean background, boolean governor, Activity activity) {
		if (isTestRunning)
			stopCPUTest();

		backgroundTest = background;
		scalingTest = mode;

		numThreads = getNumCores();
		workerThread = new WorkerThread[numThreads];
		for (int t = 0; t < numThreads; t++) {
			Log.i("StabilityTest", "setup worker thread for core #" + t);
			workerThread[t] = new WorkerThread(callbackHandler, t);
			workerThread[t].start();
		}

		ramWorkerThread = new RamWorkerThread(callbackHandler);
		ramWorkerThread.start();

		if (mode) {
			scalingThread = new ScalingThread(activity, governor,
					scalingMinFrequency, scalingMaxFrequency, scalingDelay);
			scalingThread.start();
		}

		// A Handler made with no Looper binds to the calling thread's Looper, so this must be
		// called from a thread that has one, such as the UI thread.
		eventLoop = instance.new EventLoop();
		eventLoop.sleep(500);

		// Taken after the threads start; the notification timer counts from here.
		startTime = SystemClock.elapsedRealtime();
		isTestRunning = true;

		if (backgroundTest) {
			if (!scalingTest)
				doNotify(R.drawable.notification_green, "StabilityTest",
						"StabilityTest - Classic Test", "00:00:00 passed",
						false);
			else
				doNotify(R.drawable.notification_green, "StabilityTest",
						"StabilityTest - Scaling Test", "00:00:00 passed",
						false);
		}
	}

	/**
	 * Starts one worker thread with no RAM thread, no scaling thread and no notification.
	 */
	public static void startSimpleCPUTest(Handler callbackHandler) {
		if (isTestRunning)
			stopCPUTest();

		backgroundTest = false; // don't send the results in the background
		scalingTest = false; // no frequency scaling functionality
		numThreads = 1; // we won't use multiple cpu cores for the test

		workerThread = new WorkerThread[numThreads];
		for (int t = 0; t < numThreads; t++) {
			Log.i("StabilityTest", "setup worker thread for core #" + t);
			workerThread[t] = new WorkerThread(callbackHandler, t);
			workerThread[t].start();
		}

		eventLoop = instance.new EventLoop();
		// The first tick comes after 5 s instead of 500 ms; later ticks still use 500 ms from
		// handleMessage.
		eventLoop.sleep(5000);

		startTime = SystemClock.elapsedRealtime();
		isTestRunning = true;
	}

	/**
	 * Each stop has its own try, so a null or earlier thread, e.g. ramWorkerThread after
	 * startSimpleCPUTest, does not block the rest.
	 */
	public static void stopCPUTest() {
		for (int t = 0; t < numThreads; t++) {
			try {
				workerThread[t].stopThread();
			} catch (Exception e) {
			}
		}

		try {
			ramWorkerThread.stopThread();
		} catch (Exception e) {
		}

		try {
			// Matches startCPUTest, which creates scalingThread only in scaling mode.
			if (scalingTest)
				scalingThread.stopThread();
		} catch (Exception e) {
		}

		try {
			eventLoop.removeMessages(0);
			numThreads = 0;
			isTestRunning = false;
			mNM.cancel(R.string.app_name);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a new notification whose tap opens TestClassic or TestScaling depending on
	 * scalingTest and posts it under the shared id, replacing any earlier one. The notification
	 * and intent are kept in static fields so the EventLoop can update the text later.
	 */
	static void doNotify(int icon, String updateTitle, String header,
			String message, boolean vibrate) {
		notification = new Notification(icon, updateTitle,
				System.currentTimeMillis());

		Intent intent;
		if (!scalingTest) {
			intent = new Intent(instance, TestClassic.class);
		} else {
			intent = new Intent(instance, TestScaling.class);
		}
		intent.setAction(Intent.ACTION_MAIN);
		contentIntent = PendingIntent.getActivity(instance, 0, intent, 0);

		notification.setLatestEventInfo(instance, header, message,
				contentIntent);

		// Vibration needs both the caller's flag and a stopped activity; the preference counts as
		// on when unset.
		if (vibrate && activityStopped) {
			SharedPreferences getPrefs = PreferenceManager
					.getDefaultSharedPreferences(Run.context);
			if (getPrefs.getBoolean("preferences_vibration", true)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.vibrate = new long[] { 200 };
			}
		}

		mNM.notify(R.string.app_name, notification);
	}

	/**
	 * Returns at once; a new thread starts fNumCores threads, each running Run.linpackc and adding
	 * its kflops to totalkflops.
	 */
	static void linpackTest(Handler handler, boolean multicore) {
		final int fNumCores;
		if (multicore) {
			fNumCores = getNumCores();
		} else {
			fNumCores = 1;
		}

		// Run the benchmark on a separate thread
		new Thread(new Runnable() {
			public void run() {
				// Reset before the threads start so the sum covers only this run.
				totalkflops = 0;
				Thread thread[] = new Thread[fNumCores];

				for (int t = 0; t < fNumCores; t++) {
					thread[t] = new Thread(new Runnable() {
						public void run() {
							int kflops = Run.linpackc();
							synchronized (syncer) {
								totalkflops += kflops;
							}
						}
					});
				}
				for (int t = 0; t < fNumCores; t++)
					thread[t].start();
				try {
					// Joining every thread before reading totalkflops makes the message carry the
					// full sum; two cores reporting 50000 each give arg2 = 100000 and log "Total
					// MFlops: 100".
					for (int t = 0; t < fNumCores; t++)
						thread[t].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Send values to the update handler
				Message msg = handler.obtainMessage();
				msg.arg1 = fNumCores;
				msg.arg2 = totalkflops;

				handler.sendMessage(msg);
				Log.i("Run", "Total MFlops: " + (totalkflops / 1000));
			}
		}).start();
	}

	/**
	 * Returned from onBind so bound clients can call getService to reach this instance.
	 */
	private final IBinder mBinder = new LocalBinder();
}
