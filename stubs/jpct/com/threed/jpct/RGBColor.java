/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

public class RGBColor {
	private final int argb;

	public RGBColor(int r, int g, int b) {
		argb = 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
	}

	int getARGB() {
		return argb;
	}
}
