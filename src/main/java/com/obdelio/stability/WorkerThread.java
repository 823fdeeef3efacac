/*
 * Runs a prime-number check on one core until it is stopped or the results disagree. Each pass
 * walks the odd numbers below 100000 and tests each one four times, alternating Run.checkPrime
 * with the thread's own checkPrime. Progress, finished passes and any failure are posted to the
 * handler as bundles that carry this thread's core number.
 */
package com.obdelio.stability;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class WorkerThread extends Thread {
	/**
	 * volatile so the loop in run() sees a stop request made from another thread; the flag is
	 * checked after each number.
	 */
	private volatile boolean stopThread = false;
	private Handler handler;
	private int core = 0;
	  
	public WorkerThread(Handler handler, int core) {
		this.handler = handler;
		this.core = core;
	}

	public void stopThread() {
		stopThread = true;
	}

	/**
	 * Trial division by odd divisors from 3 to n/2; n=9 gives s=4 and stops at i=3, while n=7
	 * gives s=3 and returns true.
	 */
	public boolean checkPrime(int n) {
		int s = n/2;
		for (int i=3; i<=s; i=i+2) {
			if (n % i == 0)
				return false;
		}
		return true;
	}
	
	@Override
	public void run() {
		Log.i("StabilityTest", "start worker thread for core #"+core);
		int passes = 0;
		// Posts a pass count of 0 at once, so this core's label shows 0 before the first pass
		// finishes.
		Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("passed", passes);
        b.putInt("core", core);
        msg.setData(b);
        handler.sendMessage(msg);
		int c;
		int prog;
		boolean r1, r2, r3, r4;
		while(true) {
			c = 0;
			prog = 0;
			msg = handler.obtainMessage();
	        b = new Bundle();
	        b.putInt("progress", prog);
	        b.putInt("core", core);
	        msg.setData(b);
	        handler.sendMessage(msg);
	        
			// 49999 odd numbers per pass; one progress message every 501 numbers gives 99 steps,
			// so prog ends at 99.
			for (int n=3; n<100000; n=n+2) {
				c++;
				r1 = Run.checkPrime(n);
				r2 = this.checkPrime(n);
				r3 = Run.checkPrime(n);
				r4 = this.checkPrime(n);
				
				// When all four results agree this is false; any other pattern, such as 1-1-0-0 or
				// 1-0-1-0, makes it true.
				if (r1!=r2 || r2!=r3 || r3!=r4) {
					msg = handler.obtainMessage();
		            b = new Bundle();
		            b.putInt("failed", n);
		            int ir1=0, ir2=0, ir3=0, ir4=0;
		            if (r1) ir1=1;
		            if (r2) ir2=1;
		            if (r3) ir3=1;
		            if (r4) ir4=1;
		            b.putString("failedpattern", ir1+"-"+ir2+"-"+ir3+"-"+ir4);
		            b.putInt("core", core);
		            msg.setData(b);
		            handler.sendMessage(msg);
		            // After a failure the thread ends and sends no further messages.
		            return;
				}
				else {
					if (c>500) {
						prog++;
						msg = handler.obtainMessage();
				        b = new Bundle();
				        b.putInt("progress", prog);
				        b.putInt("core", core);
				        msg.setData(b);
				        handler.sendMessage(msg);
				        c = 0;
					}
				}
				//check for stop signal
				if (stopThread) 
					return;
			}
			passes++;
			msg = handler.obtainMessage();
	        b = new Bundle();
	        b.putInt("passed", passes);
	        b.putInt("core", core);
	        msg.setData(b);
	        handler.sendMessage(msg);
	        // Lets other threads run between passes.
	        yield();
      }
    }
}
