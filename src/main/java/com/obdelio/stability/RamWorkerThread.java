/*
 * Runs a repeating memory test on its own thread and reports to the given Handler through Bundles:
 * "rpassed" holds the number of finished passes and "rprogress" the step within the current pass.
 * The loop runs until stopThread() sets the volatile flag, which is read after each step.
 */
package com.obdelio.stability;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class RamWorkerThread extends Thread {
	private Handler handler;
	private volatile boolean stopThread = false;

	public RamWorkerThread(Handler handler) {
		this.handler = handler;
	}

	public void stopThread() {
		stopThread = true;
	}

	public boolean checkPrime(int n) {
		for (int i = 3; i <= n/2; i += 2)
			if (n % i == 0)
				return false;
		return true;
	}

	public void run() {
		Log.i("StabilityTest", "start ram worker thread");
		int passedCount = 0; 
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("rpassed", passedCount);
		msg.setData(b);
		handler.sendMessage(msg);

		
		while (true) {
			int progress = 0;
			msg = handler.obtainMessage();
			b = new Bundle();
			b.putInt("rprogress", progress);
			msg.setData(b);
			handler.sendMessage(msg);

			// Each pass makes ten calls with a random argument from 0 to 99, so progress is sent
			// as 0, 10, ..., 90 and never 100.
			for (int j=0;j < 100;j+=10) {
				Run.memcpyTest((int)(Math.random()*100));
				
				msg = handler.obtainMessage();
				b = new Bundle();
				progress = j;
				b.putInt("rprogress", progress);
				msg.setData(b);
				handler.sendMessage(msg);
				
				if (stopThread)
					return;
			}
			
			passedCount++;
			msg = handler.obtainMessage();
			b = new Bundle();
			b.putInt("rpassed", passedCount);
			msg.setData(b);
			handler.sendMessage(msg);
			
			yield();
		}
	}
}
