/*
 * Runs a stability test screen and shows live system readings while it runs. onCreate counts the
 * cores, hides the rows for cores that are not there, and calls start(). start() records the start
 * time, builds the EventLoop and runs update() once. It then passes a Handler to
 * StabilityService.startCPUTest, and that Handler turns incoming bundles into progress bars, pass
 * counters and a failure dialog. update() refreshes temperature, CPU speed, load and runtime,
 * saves them to the default SharedPreferences, and queues itself again through EventLoop every 500
 * ms; onPause stops this loop and onResume starts it again.
 */
package com.obdelio.stability;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class TestClassic extends Activity {

	/**
	 * Static handle to the live activity; every static method reaches views and context through
	 * it, so it must be set before start() or update() run.
	 */
	public static TestClassic self = null;
	
	/**
	 * Core count from StabilityService; it decides which rows stay visible and is saved as "cores"
	 * on each update.
	 */
	static int numThreads = 0;
	
	static EventLoop eventLoop;
	/**
	 * Base for the runtime clock; start() sets it before the first update(), so the display begins
	 * at 00:00:00.
	 */
	static long startTime = 0;
	
	/**
	 * Last temperature shown; update() rewrites the label and preference only when a new reading
	 * differs from it.
	 */
	static float lastBatteryTemperature = 0.0f;
	
	static {
		System.loadLibrary("stabilitytest");   
	}	
	
	/**
	 * eventLoop must exist before update() runs, because update() ends by scheduling the next tick
	 * on it.
	 */
	public static void start() {		
		startTime = SystemClock.elapsedRealtime();
		
		// EventLoop is an inner class, so it needs the activity instance as its outer object.
		eventLoop = self. new EventLoop();
		update();

		// Created on the thread that calls start() (onCreate's main thread), so every message
		// below runs where views may be touched.
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				// Keys are checked in this order, so a bundle holding "failed" is treated as a
				// failure whatever else it carries.
				if(msg.getData().containsKey("failed")) {
					StabilityService.stopCPUTest();
					
					StabilityService.doNotify(R.drawable.notification_red, "StabilityTest", "StabilityTest - Classic Test", "Failure!", true);
										
					// Dropping the pending tick halts update(), which freezes the runtime and
					// readings at the moment of failure.
					eventLoop.removeMessages(0);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					// The failure code is shown in binary; for example, 5 appears as "101".
					builder.setMessage(self.getText(R.string.failed) +"\n"+Integer.toBinaryString(msg.getData().getInt("failed"))+"\n\nInvalid pattern: "+msg.getData().getString("failedpattern")+"\n\nYour device is probably not stable.")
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
					// The core index picks one of four bars; any other value is ignored.
					switch(msg.getData().getInt("core")) {
					case 0:
						ProgressBar p0 = (ProgressBar) self.findViewById(R.id.ProgressBar0);
						p0.setProgress(msg.getData().getInt("progress"));
						break;
					case 1:
						ProgressBar p1 = (ProgressBar) self.findViewById(R.id.ProgressBar1);
						p1.setProgress(msg.getData().getInt("progress"));
						break;
					case 2:
						ProgressBar p2 = (ProgressBar) self.findViewById(R.id.ProgressBar2);
						p2.setProgress(msg.getData().getInt("progress"));
						break;
					case 3: 
						ProgressBar p3 = (ProgressBar) self.findViewById(R.id.ProgressBar3);
						p3.setProgress(msg.getData().getInt("progress"));
						break;
					}				
				}
				else if(msg.getData().containsKey("passed")) {
					switch(msg.getData().getInt("core")) {
					case 0:
						TextView tv0 = (TextView) self.findViewById(R.id.PassesText0);
						tv0.setText(self.getText(R.string.passes_text_0) +" " + msg.getData().getInt("passed"));
						// Each core's pass count goes under its own key: passes, passes2, passes3,
						// passes4.
						SharedPreferences.Editor p0 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
						p0.putInt("passes", msg.getData().getInt("passed"));
						p0.commit();
						break;
					case 1:
						TextView tv1 = (TextView) self.findViewById(R.id.PassesText1);
						tv1.setText(self.getText(R.string.passes_text_1) +" " + msg.getData().getInt("passed"));
						SharedPreferences.Editor p1 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
						p1.putInt("passes2", msg.getData().getInt("passed"));
						p1.commit();
						break;
					case 2:
						TextView tv2 = (TextView) self.findViewById(R.id.PassesText2);
						tv2.setText(self.getText(R.string.passes_text_2) +" " + msg.getData().getInt("passed"));
						SharedPreferences.Editor p2 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
						p2.putInt("passes3", msg.getData().getInt("passed"));
						p2.commit();
						break;
					case 3: 
						TextView tv3 = (TextView) self.findViewById(R.id.PassesText3);
						tv3.setText(self.getText(R.string.passes_text_3) +" " + msg.getData().getInt("passed"));
						SharedPreferences.Editor p3 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
						p3.putInt("passes4", msg.getData().getInt("passed"));
						p3.commit();
						break;
					}
				}
				else if (msg.getData().containsKey("rprogress")) {	
					ProgressBar pr = (ProgressBar) self.findViewById(R.id.ProgressBarRam);
					pr.setProgress(msg.getData().getInt("rprogress"));
				}
				else if(msg.getData().containsKey("rpassed")) {
					TextView tvr = (TextView) self.findViewById(R.id.PassesTextRam);
					tvr.setText(self.getText(R.string.passes_text_ram) +" " + msg.getData().getInt("rpassed"));
					// The RAM pass count is stored under "rpasses", apart from the per-core keys.
					SharedPreferences.Editor p3 = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
					p3.putInt("rpasses", msg.getData().getInt("rpassed"));
					p3.commit();
				}
			}
		};
		
		try {
			StabilityService.startCPUTest(h, false, true, false, self);
		} catch (NullPointerException npe) {
			// A NullPointerException from starting the test is recorded as "backgroundkilled"
			// before the process exits.
			SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			pref.putBoolean("backgroundkilled", true);
			pref.commit();
			System.exit(0);
		}
	}
	
	private static boolean shownKillDialog = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before anything else, because start() and update() depend on self.
        self = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_classic);

        numThreads = StabilityService.getNumCores();
        
		TextView tvc = (TextView) self.findViewById(R.id.Cores);
		tvc.setText(self.getText(R.string.cores_text) +" " + numThreads);
		
		// Rows beyond the core count are hidden; with 2 cores, rows 2 and 3 disappear.
		if(numThreads<2)
			self.findViewById(R.id.PassesText1).setVisibility(View.GONE);
		if (numThreads<3)
			self.findViewById(R.id.PassesText2).setVisibility(View.GONE);
		if (numThreads<4)
			self.findViewById(R.id.PassesText3).setVisibility(View.GONE);

		if(numThreads<2)
			self.findViewById(R.id.ProgressBar1).setVisibility(View.GONE);
		if (numThreads<3)
			self.findViewById(R.id.ProgressBar2).setVisibility(View.GONE);
		if (numThreads<4)
			self.findViewById(R.id.ProgressBar3).setVisibility(View.GONE);
        
        // Reset so the first reading normally differs and the temperature label gets filled in.
        lastBatteryTemperature = -1.0f;
        start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.about:
        	LayoutInflater li = LayoutInflater.from(this);
        	
        	View view = li.inflate(R.layout.about, null);
        	TextView tvAbout = (TextView) view.findViewById(R.id.TextView01);
        	tvAbout.setMovementMethod(LinkMovementMethod.getInstance());
        	tvAbout.setText(R.string.about_text);
        	
        	// About dialog; its button and cancel listeners add nothing to the default dismiss.
        	final AlertDialog.Builder ad = new AlertDialog.Builder(this) {};
        	ad.setIcon(R.drawable.icon);
        	ad.setTitle(this.getString(R.string.menu_about));
        	ad.setView(view);
        	ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					
				}
        		
        	});
        	ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
        		
        	});
        	ad.show();   
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Collects readings, writes them to the screen and preferences, then reschedules itself; it
     * runs on the main thread through EventLoop.
     */
    public static void update() {
    	// get temperature
        float curTemp = getBatteryTemperature();
        if (curTemp!=lastBatteryTemperature) {
        	lastBatteryTemperature = curTemp;
			TextView tv = (TextView) self.findViewById(R.id.Temperature);
			tv.setText(self.getText(R.string.temperature_text) +" " + lastBatteryTemperature + "°C");
			SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			// Stored as tenths of a degree in an int; 36.5 becomes 365.
			pref.putInt("temperature", (int) (lastBatteryTemperature*10));
			pref.commit();
			Log.i("TestClassic", "temp changed = "+lastBatteryTemperature+" C°");
        }
        
        // get CPU frequency/bogomips
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
        
		// One editor gathers every value in this pass and is committed once, near the end.
		int frequency = StabilityService.getFrequencyCore0();
		if(frequency>0) {
			// A reading of 1200000 is shown as 1200 mhz; "frequency" and "bogomips" are kept
			// mutually exclusive.
			frequency = frequency / 1000;
			
			pref.putString("frequency", frequency+" mhz");
			pref.remove("bogomips");
			TextView tvFreq = (TextView) self.findViewById(R.id.CPU);
			tvFreq.setText(self.getText(R.string.cpu_text_mhz) + " " + frequency+" mhz");
		}
		else {
	        Process p;
	        try {
	           	p = Runtime.getRuntime().exec("cat proc/cpuinfo");
				InputStream is = p.getInputStream();
	            StringBuffer sb = new StringBuffer(512);
	            int ch;
	            while((ch = is.read()) != -1) {
	                sb.append((char)ch);
	            }
	            String cpuinfo = sb.toString();
	            p.destroy();
	            // The +11 skips "BogoMIPS" and the three characters that follow it, up to the end
	            // of that line. A missing BogoMIPS line or any parse error falls into the catch
	            // below, and the label stays unchanged.
	            if (cpuinfo.indexOf("BogoMIPS") < 0)
	            	throw new Exception("no BogoMIPS line");
	            cpuinfo = cpuinfo.substring(cpuinfo.indexOf("BogoMIPS") + 11, cpuinfo.indexOf("\n", cpuinfo.indexOf("BogoMIPS")));
	
		    	TextView tvCpu = (TextView) self.findViewById(R.id.CPU);
		    	tvCpu.setText(self.getText(R.string.cpu_text) + " " + cpuinfo);
		    	
			    pref.putString("bogomips", cpuinfo);
			    pref.remove("frequency");
	        } 
	        catch (IOException e) {
	            Log.v("StabilityTest", e.toString());
	        }
	        catch (Exception e) {
	        }
		}
        
        // get system load
        Process p;
        try {
           	p = Runtime.getRuntime().exec("cat proc/loadavg");
			InputStream is = p.getInputStream();
            StringBuffer sb = new StringBuffer(512);
            int ch;
            while((ch = is.read()) != -1) {
                sb.append((char)ch);
            }
            String loadavg = sb.toString();
            p.destroy();
            // Keeps the text up to the first space; "0.52 0.48 0.40 1/123 456" gives "0.52". If
            // there is no space, substring throws, the empty catch swallows it, and the label
            // stays as it was.
            loadavg = loadavg.substring(0, loadavg.indexOf(" "));
            
	    	TextView tvLoad = (TextView) self.findViewById(R.id.Load);
	    	tvLoad.setText(self.getText(R.string.load_text) + " " + loadavg);
	    	
		    pref.putString("load", loadavg);
        } 
        catch (IOException e) {
            Log.v("StabilityTest", e.toString());
        }
        catch (Exception e) {
        } 
        
        // get system runtime
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        // Milliseconds become whole seconds, then hours and minutes are peeled off; 3725 s gives 1
        // h, 2 min, 5 s, or "01:02:05".
        elapsed /= 1000;
        int hours = 0;
        int minutes = 0;
        
        while(elapsed>=3600) {
        	hours++;
        	elapsed -= 3600;
        }
        
        while(elapsed>=60) {
        	minutes++;
        	elapsed -= 60;
        }
        
        int seconds = (int) elapsed;
        
        String hstr = "";
        String mstr = "";
        String sstr = "";
        
        // Each part is padded to two digits; hours of 100 or more show every digit.
        if(hours>=10)
        	hstr = ""+hours;
        else 
        	hstr = "0"+hours;
        	
        if(minutes>=10)
        	mstr = ""+minutes;
        else
        	mstr = "0"+minutes;
        	
        if(seconds>=10)
        	sstr = ""+seconds;
        else
        	sstr = "0"+seconds;

        TextView tvRuntime = (TextView) self.findViewById(R.id.Runtime);
		tvRuntime.setText(self.getText(R.string.runtime_text) + " " + hstr + ":" + mstr + ":" + sstr);
	    	
		pref.putString("runtime", hstr + ":" + mstr + ":" + sstr);
		
		// set a couple of preferences...
		pref.putBoolean("failure", true);
		// "failure" is set true on every tick, and onDestroy sets it back to false.
		pref.putInt("cores", numThreads);
		pref.commit();
        		
       	/* automatically reschedule after half a second */
       	eventLoop.sleep(500);
    }
    
	@Override
	public void onPause() {
		super.onPause();
       	// Cancels the queued tick so no updates run while paused; onResume queues a new one.
       	if(eventLoop!=null)
       		eventLoop.removeMessages(0); 
       	StabilityService.systemActivityStopped();
    }
	
	@Override
    public void onDestroy(){
		super.onDestroy();
		
		// Uses self, which is still this instance unless a newer activity has replaced it.
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
		pref.putBoolean("failure", false);
		pref.commit();
	}
    
    /**
     * Each message 0 calls update(), and update() calls sleep(), which keeps a loop going every
     * half second.
     */
    public class EventLoop extends Handler {
        public void handleMessage(Message msg) {
        	TestClassic.update();   
        }
        
        public void sleep(long delay) {
            // Clearing any pending tick first keeps at most one queued, so calls from both
            // update() and onResume don't double the rate.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		StabilityService.systemActivityResumed();
       	// onResume also runs right after onCreate; sleep() replaces the tick update() queued
       	// there, so only one remains.
       	eventLoop.sleep(500);   	
    }
	
	private static float getBatteryTemperature() {
		// Registering a null receiver returns the sticky battery intent; the temperature extra is
		// in tenths of a degree, so 315 becomes 31.5, and a missing extra gives 0.0.
		Intent b = self.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		return temp/10.0f;
	}
}
