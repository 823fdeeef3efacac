/*
 * Runs a CPU and RAM stability test screen. onCreate sizes the layout to at most four cores and
 * calls start(). start() records the start time, runs the first update() and hands the service a
 * Handler that turns the worker messages into progress bars, pass counts and a failure dialog.
 * update() refreshes the temperature, CPU, load and runtime labels, saves them to the default
 * shared preferences, and then schedules itself again through the EventLoop every 500 ms. onPause
 * cancels that pending refresh and onResume schedules it again.
 */
package com.obdelio.stability;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Most members are static and go through self, so onCreate must set self before start() or
 * update() runs.
 */
public class TestScaling extends Activity {
	
	/**
	 * Set in onCreate to the most recent instance; the static methods and the handlers reach the
	 * views and preferences through it.
	 */
	public static TestScaling self;
	static EventLoop eventLoop;
	static int numThreads = 0;
	static long startTime=0;
	/**
	 * Holds the last reading shown; update() rewrites the label and the stored value only when a
	 * new reading differs from it.
	 */
	static float lastBatteryTemperature = 0.0f;
	
	/**
	 * Must be called after self is set, because it builds the EventLoop on self and reads self's
	 * intent extras.
	 */
	static public void start() {
		startTime = SystemClock.elapsedRealtime();
		eventLoop = self.new EventLoop();
		update();
		
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The keys are checked in a fixed order and the first match wins, so a failure
				// bundle is handled as a failure even though it also carries "core".
				if (msg.getData().containsKey("failed")) {
					//stop background task and alarm dialog
					StabilityService.stopCPUTest();
					StabilityService.doNotify(R.drawable.notification_red, "StabilityTest", "StabilityTest - Scaling Test", "Failure!", true);
					
					// Cancels the queued refresh, so the labels freeze at their last values while
					// the dialog is shown.
					eventLoop.removeMessages(0);
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					// Shows the failing number in binary, for example 9 as "1001", followed by the
					// four-result pattern from the worker, such as "1-0-1-0".
					builder.setMessage(self.getText(R.string.failed)+"\n" + Integer.toBinaryString(msg.getData().getInt("failed")) + "\n\nInvalid pattern: "+ msg.getData().getString("failedpattern")+"\n\nYour device is probably not stable.")
				       .setCancelable(false)
				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    	   public void onClick(DialogInterface dialog, int id) {
				    		   dialog.cancel();
				    		   self.finish();
				    	   }
				       });
					AlertDialog alert = builder.create();
					alert.show();
				}
				else if (msg.getData().containsKey("progress")) {
					// Only cores 0 to 3 have a bar; any other core number is ignored.
					switch (msg.getData().getInt("core")) {
						case 0:
							ProgressBar tmp = (ProgressBar) self.findViewById(R.id.ProgressBar0);
							tmp.setProgress(msg.getData().getInt("progress"));
							break;
						case 1:
							tmp = (ProgressBar) self.findViewById(R.id.ProgressBar1);
							tmp.setProgress(msg.getData().getInt("progress"));
							break;
						case 2:
							tmp = (ProgressBar) self.findViewById(R.id.ProgressBar2);
							tmp.setProgress(msg.getData().getInt("progress"));
							break;
						case 3:
							tmp = (ProgressBar) self.findViewById(R.id.ProgressBar3);
							tmp.setProgress(msg.getData().getInt("progress"));
							break;
					} 
				}
				else if (msg.getData().containsKey("passed")) {
					TextView tmp;
					
					switch (msg.getData().getInt("core")) {
						case 0:
							tmp = (TextView) self.findViewById(R.id.PassesText0);
							tmp.setText(self.getText(R.string.passes_text_0)+ " " + msg.getData().getInt("passed"));
							// Each core's pass count goes under its own preference key: "passes",
							// "passes2", "passes3" or "passes4".
							Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
							editor.putInt("passes", msg.getData().getInt("passed"));
							editor.commit();
							break;
						case 1:
							tmp = (TextView) self.findViewById(R.id.PassesText1);
							tmp.setText(self.getText(R.string.passes_text_1)+ " " + msg.getData().getInt("passed"));
							Editor editor2 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
							editor2.putInt("passes2", msg.getData().getInt("passed"));
							editor2.commit();
							break;
						case 2:
							tmp = (TextView) self.findViewById(R.id.PassesText2);
							tmp.setText(self.getText(R.string.passes_text_2)+ " " + msg.getData().getInt("passed"));
							Editor editor3 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
							editor3.putInt("passes3", msg.getData().getInt("passed"));
							editor3.commit();
							break;
						case 3:
							tmp = (TextView) self.findViewById(R.id.PassesText3);
							tmp.setText(self.getText(R.string.passes_text_3)+ " " + msg.getData().getInt("passed"));
							Editor editor4 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
							editor4.putInt("passes4", msg.getData().getInt("passed"));
							editor4.commit();
							break;
					}
				}
				else if (msg.getData().containsKey("rprogress")) { //ram test
					ProgressBar tmp = (ProgressBar) self.findViewById(R.id.ProgressBarRam);
					tmp.setProgress(msg.getData().getInt("rprogress"));
				}
				else if (msg.getData().containsKey("rpassed")) {
					TextView tmp = (TextView) self.findViewById(R.id.PassesTextRam);
					tmp.setText(self.getText(R.string.passes_text_ram)+ " " + msg.getData().getInt("rpassed"));
					Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
					editor.putInt("rpasses", msg.getData().getInt("rpassed"));
					editor.commit();
				}
			}
		};
		// getExtras() returns null when the activity was started without extras, and the chained
		// calls then throw NullPointerException.
		try {
			StabilityService.setScalingPreferences(self.getIntent().getExtras().getString("min"), self.getIntent().getExtras().getString("max"), self.getIntent().getExtras().getInt("delay"));
			StabilityService.startCPUTest(handler, true, true, self.getIntent().getExtras().getBoolean("ondemand"), self);
		}
		catch (NullPointerException npe) {
			// Records the flag "backgroundkilledscaling" and ends the whole process instead of
			// running without its settings.
			Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			editor.putBoolean("backgroundkilledscaling", true);
			editor.commit();
			System.exit(0);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		self = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_classic);
		
		// Capped at four because the layout has only four progress bars and pass labels.
		numThreads = Math.min(StabilityService.getNumCores(), 4);
	    
		TextView tmp = (TextView) self.findViewById(R.id.Cores);
    	tmp.setText(self.getText(R.string.cores_text)+" " + numThreads);
    	
		// Hides the rows of cores that will not run; core 0's row always stays visible.
		if (numThreads < 2)
    		self.findViewById(R.id.PassesText1).setVisibility(View.GONE);
    	if (numThreads < 3)
    		self.findViewById(R.id.PassesText2).setVisibility(View.GONE);
    	if (numThreads < 4)
    		self.findViewById(R.id.PassesText3).setVisibility(View.GONE);
    	
    	if (numThreads < 2)
    		self.findViewById(R.id.ProgressBar1).setVisibility(View.GONE);
    	if (numThreads < 3)
    		self.findViewById(R.id.ProgressBar2).setVisibility(View.GONE);
    	if (numThreads < 4)
    		self.findViewById(R.id.ProgressBar3).setVisibility(View.GONE);
    	
    	// Starts from -1 so that the first update() almost surely sees a different reading and
    	// writes the temperature.
    	lastBatteryTemperature = -1;
		start();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
	    
		switch(item.getItemId()) {
	        case R.id.about:
			     	View content = View.inflate(this, R.layout.about, null);

			     	TextView tmp = (TextView)content.findViewById(R.id.TextView01); 
			     	tmp.setMovementMethod(LinkMovementMethod.getInstance());
			     	tmp.setText(R.string.about_text);
				 		
			     	// The Close button and cancel listener do nothing, so the dialog simply
			     	// closes.
			     	AlertDialog.Builder ad = new AlertDialog.Builder(this) {};
			       	ad.setIcon(R.drawable.icon);
				       	ad.setTitle(getString(R.string.menu_about));
				       	ad.setView(content);
				       	ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				       		public void onClick(DialogInterface dialog, int arg1) {
				       	    	
				       	    }
				       	});
				       	ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				       		public void onCancel(DialogInterface arg0) {
				       	    	
				       	    }
				       	});
			       	ad.show();        
	            break;
	          
	        default:
	            retValue = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return retValue;
	}
	
	/**
	 * Runs on the main thread, first from start() and then from EventLoop; each run ends by
	 * queueing the next one.
	 */
	static public void update() {
		float curTemp = getBatteryTemperature();
    	if (curTemp != lastBatteryTemperature) {
    		lastBatteryTemperature = curTemp;
    		TextView tmp = (TextView) self.findViewById(R.id.Temperature);
        	tmp.setText(self.getText(R.string.temperature_text)+" " + lastBatteryTemperature+"°C");
        	Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
	   		// Stored in tenths of a degree, so 31.5 °C becomes 315.
	   		editor.putInt("temperature", (int)(lastBatteryTemperature*10));
	   		editor.commit();
    		Log.i("TestScaling", "temp changed = "+lastBatteryTemperature+" C°");
    	}
 	   	
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
		
 	   	// A positive value is treated as kHz; 0 or below falls back to the BogoMIPS figure from
 	   	// cpuinfo.
 	   	int frequency = StabilityService.getFrequencyCore0();
 	   	
    	if (frequency > 0) {
			// Integer division, so 1512000 becomes 1512 mhz.
			frequency /= 1000;
    		editor.putString("frequency", frequency+" mhz");
    		// Only one of "frequency" and "bogomips" is kept, so a reader can tell which one the
    		// label shows.
    		editor.remove("bogomips");
    		TextView tmp = (TextView) self.findViewById(R.id.CPU);
        	tmp.setText(self.getText(R.string.cpu_text_mhz)+ " " + frequency + " mhz");
    	} 
    	else {
    		try {
    			Process p = Runtime.getRuntime().exec("cat proc/cpuinfo");
    			InputStream in = p.getInputStream();
    			StringBuffer sb = new StringBuffer(512);
    			// Reads the whole command output, one byte at a time, until end of stream.
    			for(;;) {
    				int ch = in.read();

    				if (ch < 0)
    					break;
    				sb.append((char) ch);
    			}
    			String cpuinfo = sb.toString();
    			p.destroy();
    			// The +11 skips "BogoMIPS" and the three characters after it, so "BogoMIPS\t:
    			// 38.40" yields "38.40". If there is no such line, the throw below and the catch
    			// leave the label unchanged.
    			if (cpuinfo.indexOf("BogoMIPS") < 0)
    				throw new Exception("no BogoMIPS line");
    			// Ends at the first newline after the match, so only the first core's BogoMIPS
    			// line is used.
    			cpuinfo = cpuinfo.substring(cpuinfo.indexOf("BogoMIPS") + 11, cpuinfo.indexOf("\n", cpuinfo.indexOf("BogoMIPS")));
    			TextView tmp = (TextView) self.findViewById(R.id.CPU);
    			tmp.setText(self.getText(R.string.cpu_text)+ " " + cpuinfo);
    			editor.putString("bogomips", cpuinfo);
    			editor.remove("frequency");
    		} 
    		catch (IOException e) {
    			Log.v("StabilityTest", e.toString());
    		}
    		catch (Exception e) {
    		}
	    }
	   	
    	try {
    		Process p = Runtime.getRuntime().exec("cat proc/loadavg");
        	InputStream in = p.getInputStream();
        	
    		StringBuffer sb = new StringBuffer(512);
    		for(;;) {
    			int ch = in.read();
    			if (ch < 0)
    				break;
    			sb.append((char) ch);
        	}
    		String loadavg = sb.toString();
    		p.destroy();
    		// Keeps the first field, the one-minute load, so "0.52 0.40 0.33 1/200 1234" gives
    		// "0.52"; if there is no space, substring throws and the catch below skips the update.
    		loadavg = loadavg.substring(0, loadavg.indexOf(" "));
	   		TextView tmp = (TextView) self.findViewById(R.id.Load);
	   		tmp.setText(self.getText(R.string.load_text)+ " " + loadavg);
	   		editor.putString("load", loadavg);
		} 
		catch (IOException e) {
			Log.v("StabilityTest", e.toString());
		}
		catch (Exception e) {
		}
	   		
    	// Whole seconds; 3725 is shown as 01:02:05.
    	long seconds = (SystemClock.elapsedRealtime() - startTime)/1000;
    	int h = 0;
	   	int m = 0;
	   	String hstr, mstr, sstr;
    	// Takes whole hours out first, then whole minutes, leaving the seconds.
    	while (seconds>=3600) { h++; seconds-=3600; }
    	while (seconds>=60) { m++; seconds-=60; }
    	int s = (int) seconds;
    	if (h>=10) hstr = h+""; else hstr = "0"+h;
    	if (m>=10) mstr = m+""; else mstr = "0"+m;
    	if (s>=10) sstr = s+""; else sstr = "0"+s;
	   	TextView tmp = (TextView) self.findViewById(R.id.Runtime);
	   	tmp.setText(self.getText(R.string.runtime_text)+ " " + hstr + ":" + mstr + ":" + sstr);
	   	editor.putString("runtime", hstr + ":" + mstr + ":" + sstr);
	   	// Set to true on every refresh; onDestroy sets it back to false.
	   	editor.putBoolean("failure", true);
	   	editor.putInt("cores", numThreads);
	   	editor.commit();
	   		
    	// Replaces any queued refresh, so only one update() is pending at any time.
    	eventLoop.sleep(500);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    // Without this the refresh loop would keep updating views while the activity is paused.
	    if (eventLoop!=null) 
	    	eventLoop.removeMessages(0);
	    StabilityService.systemActivityStopped();
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	final Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
	   	editor.putBoolean("failure", false);
    	editor.commit();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		StabilityService.systemActivityResumed();
		// Relies on onCreate having run start(), because eventLoop is used here without a null
		// check.
		eventLoop.sleep(500);
	}
	
	/**
	 * Carries one message type, what 0; each message received triggers one update().
	 */
	public class EventLoop extends Handler {
		@Override
	    public void handleMessage(Message msg) {
			TestScaling.update();
	    }
		
	    public void sleep(long delayMillis) {
	          // Dropping the pending message first means repeated calls push the next refresh back
	          // instead of adding more.
	          this.removeMessages(0);
	          sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	}
	
	static {
		  // Loaded once when the class is first used, before onCreate runs.
		  System.loadLibrary("stabilitytest");
	}
	
	private static float getBatteryTemperature() {
		// With a null receiver, registerReceiver only returns the last sticky battery broadcast
		// and registers nothing.
		Intent batteryInfo = self.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryRawTemperature = batteryInfo.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The extra is in tenths of a degree Celsius, so 315 gives 31.5; if the extra is absent
        // the default 0 gives 0.0.
        return batteryRawTemperature / 10.0f;
	}
}
