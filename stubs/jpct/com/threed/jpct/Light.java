/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

public class Light {
	private SimpleVector position = new SimpleVector(0, 0, 0);
	private SimpleVector intensity = new SimpleVector(0, 0, 0);
	private boolean enabled = true;

	public Light(World world) {
	}

	public void setIntensity(float r, float g, float b) {
		intensity = new SimpleVector(r, g, b);
	}

	public void setPosition(SimpleVector position) {
		this.position = position;
	}

	public void enable() {
		enabled = true;
	}
}
