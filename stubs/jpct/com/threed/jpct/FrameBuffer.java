/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

import javax.microedition.khronos.opengles.GL10;

/** Holds the w x h pixels: clear fills them, nothing is drawn into them. */
public class FrameBuffer {
	private final int[] pixels;

	public FrameBuffer(GL10 gl, int w, int h) {
		pixels = new int[w * h];
	}

	public void clear(RGBColor color) {
		java.util.Arrays.fill(pixels, color.getARGB());
	}

	public int[] getPixels() {
		return pixels.clone();
	}

	public void display() {
	}

	public void dispose() {
	}
}
