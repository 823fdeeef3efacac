/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

public class Config {
	public static boolean useVBO = true;
	public static boolean glDither = true;
	public static boolean internalMipmapCreation = false;
}
