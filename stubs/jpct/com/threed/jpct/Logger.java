/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

import android.util.Log;

public class Logger {
	public static void log(String msg) {
		Log.i("jPCT-AE", msg);
	}

	public static void log(Throwable t, int level) {
		Log.e("jPCT-AE", t.toString(), t);
	}
}
