/*
 * Cycles all four CPU cores through a chosen range of available frequencies, one step every
 * selectedDelaySeconds, until it is stopped. run() first saves cpu0's current max, min and
 * governor, picks an index range from the available-frequency list, switches every core to the
 * ondemand or userspace governor, then loops: it writes each frequency and shows a toast on the UI
 * thread. stopThread() sets a volatile flag that the wait loop polls. On a stop or an interrupt,
 * revertFrequencies() writes the saved values back, so it relies on run() having read them first.
 */
package com.obdelio.stability;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class ScalingThread extends Thread {

	private volatile boolean stopThread = false;
	/**
	 * Static, so every instance shares the activity passed to the most recent constructor; the
	 * toast runnables read it on the UI thread.
	 */
	private static Activity originActivity;
	/**
	 * Filled by run() from cpu0 before any write and written back to cores 0 to 3 by
	 * revertFrequencies(); they hold empty strings until then.
	 */
	private String maxFreqString = "", minFreqString = "", governorString = "";
	private boolean onDemandGovernor = true;
	private String selectedMaxFreqString="", selectedMinFreqString="";
	private int selectedDelaySeconds=5;
	
	public ScalingThread(	Activity sourceActivity, boolean ondemandGov,
							String selectedMinFreqString, String selectedMaxFreqString,
							int selectedDelaySeconds)
	{
		originActivity = sourceActivity;
		onDemandGovernor = ondemandGov;
		if (ondemandGov)
			Log.i("ScalingThread","created with ondemand governor");
		else
			Log.i("ScalingThread","created with userspace governor");
		
		this.selectedDelaySeconds = selectedDelaySeconds;
		this.selectedMinFreqString = selectedMinFreqString;
		this.selectedMaxFreqString = selectedMaxFreqString;
	}
	
	public void stopThread() {
		stopThread = true;
	}
	
	public void revertFrequencies() {
		Log.i("ScalingThread","reverting frequencies and governor ("+minFreqString+"-"+maxFreqString+", "+governorString+")");
		Run.executeRoot("echo "+maxFreqString+" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		Run.executeRoot("echo "+minFreqString+" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
		Run.executeRoot("echo "+governorString+" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");

		Run.executeRoot("echo "+maxFreqString+" > /sys/devices/system/cpu/cpu1/cpufreq/scaling_max_freq");
		Run.executeRoot("echo "+minFreqString+" > /sys/devices/system/cpu/cpu1/cpufreq/scaling_min_freq");
		Run.executeRoot("echo "+governorString+" > /sys/devices/system/cpu/cpu1/cpufreq/scaling_governor");

		Run.executeRoot("echo "+maxFreqString+" > /sys/devices/system/cpu/cpu2/cpufreq/scaling_max_freq");
		Run.executeRoot("echo "+minFreqString+" > /sys/devices/system/cpu/cpu2/cpufreq/scaling_min_freq");
		Run.executeRoot("echo "+governorString+" > /sys/devices/system/cpu/cpu2/cpufreq/scaling_governor");

		Run.executeRoot("echo "+maxFreqString+" > /sys/devices/system/cpu/cpu3/cpufreq/scaling_max_freq");
		Run.executeRoot("echo "+minFreqString+" > /sys/devices/system/cpu/cpu3/cpufreq/scaling_min_freq");
		Run.executeRoot("echo "+governorString+" > /sys/devices/system/cpu/cpu3/cpufreq/scaling_governor");
	}
	
	public void run() {
		Log.i("ScalingThread","start scaling thread ("+selectedDelaySeconds+" seconds delay)");
		
		maxFreqString = Run.executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		minFreqString = Run.executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
		governorString = Run.executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		String freqsStr = Run.executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
		String frequencies[] = freqsStr.split(" ");
		if (frequencies.length>0) {
			// The defaults cover the whole list: if a selected string matches no entry, its index
			// stays at 0 or at the last position.
			int minIndex = 0, maxIndex = frequencies.length-1;
			for (int f=0;f<frequencies.length;f++) {
				// matches() treats the selected value as a regular expression that must cover the
				// whole entry, and the first match wins.
				if (frequencies[f].matches(selectedMinFreqString)) {
					minIndex = f;
					break;
				}
			}
			for (int f=0;f<frequencies.length;f++) {
				if (frequencies[f].matches(selectedMaxFreqString)) {
					maxIndex = f;
					break;
				}
			}
			
			// If the max is found before the min, for example minIndex 5 and maxIndex 2, the range
			// is empty. Returning here happens before any governor is changed, so nothing needs
			// reverting.
			if (maxIndex - minIndex < 0) {
				Log.e("ScalingThread","Could not find any allowed frequencies for cpu scaling");
				return;
			}
			
			for (int f=minIndex;f<=maxIndex;f++) {
				Log.i("ScalingThread - frequency["+f+"]", frequencies[f]+"Hz");
			}
			
			// set to specific frequency mode
			if (onDemandGovernor) {
				// set governor to ondemand
				Run.executeRoot("echo ondemand > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
				Run.executeRoot("echo ondemand > /sys/devices/system/cpu/cpu1/cpufreq/scaling_governor");
				Run.executeRoot("echo ondemand > /sys/devices/system/cpu/cpu2/cpufreq/scaling_governor");
				Run.executeRoot("echo ondemand > /sys/devices/system/cpu/cpu3/cpufreq/scaling_governor");
			} else {
				// set governor to userspace
				Run.executeRoot("echo userspace > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
				Run.executeRoot("echo userspace > /sys/devices/system/cpu/cpu1/cpufreq/scaling_governor");
				Run.executeRoot("echo userspace > /sys/devices/system/cpu/cpu2/cpufreq/scaling_governor");
				Run.executeRoot("echo userspace > /sys/devices/system/cpu/cpu3/cpufreq/scaling_governor");
			}
			
			int nextFreqIndex = minIndex;
			
			while (true) {
				// Taken before the writes, so the time spent writing counts against the delay.
				long timeStarted = System.currentTimeMillis();
				// In ondemand mode a frequency is held by pinning both scaling_max_freq and
				// scaling_min_freq to it; in userspace mode it is written to scaling_setspeed.
				if (onDemandGovernor) {
					final String curFreq =frequencies[nextFreqIndex];
					originActivity.runOnUiThread(new Runnable() {
					    public void run() {
					      try {     
					    	  // The value is divided by 1000 as an integer, so "1512000" shows
					    	  // 1512 MHz. A parse failure is caught and printed so the UI thread
					    	  // keeps running.
					    	  Toast.makeText(originActivity, "Trying to set frequency to "+Math.round(Integer.valueOf(curFreq).intValue()/1000)+" MHz (ondemand governor)", Toast.LENGTH_SHORT).show();      
					      } catch (Exception e) {
					        e.printStackTrace();
					      }
					    }
					  });
					Log.i("ScalingThread","setting frequency to "+frequencies[nextFreqIndex]+" (ondemand)");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu1/cpufreq/scaling_max_freq");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu1/cpufreq/scaling_min_freq");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu2/cpufreq/scaling_max_freq");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu2/cpufreq/scaling_min_freq");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu3/cpufreq/scaling_max_freq");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu3/cpufreq/scaling_min_freq");
				} else {
					final String curFreq =frequencies[nextFreqIndex];
					originActivity.runOnUiThread(new Runnable() {
					    public void run() {
					      try {     
					    	  Toast.makeText(originActivity, "Trying to set frequency to "+Math.round(Integer.valueOf(curFreq).intValue()/1000)+" MHz (userspace governor)", Toast.LENGTH_SHORT).show();      
					      } catch (Exception e) {
					        e.printStackTrace();
					      }
					    }
					  });
					
					Log.i("ScalingThread","setting frequency to "+frequencies[nextFreqIndex]+" (userspace)");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu1/cpufreq/scaling_setspeed");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu2/cpufreq/scaling_setspeed");
					Run.executeRoot("echo "+frequencies[nextFreqIndex]+" > /sys/devices/system/cpu/cpu3/cpufreq/scaling_setspeed");
				}
				
				// wait the selected delay between each switch
				try {
					// Sleeps in 500 ms steps until the delay has passed and checks the flag after
					// each one, so a stop takes effect within about half a second. For example,
					// with 5 seconds and 300 ms of writes, ten sleeps run and the wait ends near
					// 5.3 seconds.
					while (Math.max(0,selectedDelaySeconds*1000 - (System.currentTimeMillis() - timeStarted)) > 0) {
						Thread.sleep(500);
						if (stopThread) {
							revertFrequencies();
							return;
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is handled like a stop: frequencies and governor are restored
					// before the thread ends.
					revertFrequencies();
					return;
				}
				
				// Needed when the delay has already passed before the wait loop, for example with
				// selectedDelaySeconds of 0, since then the loop body never runs.
				if (stopThread) {
					revertFrequencies();
					return;
				}
				
				// cycle to the next frequency, wrapping around to the lowest selected one
				nextFreqIndex++;
				// With minIndex 2 and maxIndex 4 the order is 2, 3, 4, 2, 3, and so on.
				if (nextFreqIndex > maxIndex)
					nextFreqIndex = minIndex;
			}
		} else {
			Log.e("ScalingThread","Could not find any frequencies for cpu scaling");
		}
	}
}
