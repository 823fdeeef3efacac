/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the scene it is given; renderScene and draw draw nothing. */
public class World {
	private final Camera camera = new Camera();
	private final List<Object3D> objects = new ArrayList<Object3D>();
	private RGBColor ambient = new RGBColor(0, 0, 0);

	public void setAmbientLight(int r, int g, int b) {
		ambient = new RGBColor(r, g, b);
	}

	public Camera getCamera() {
		return camera;
	}

	public void addObjects(Object3D[] objs) {
		objects.addAll(Arrays.asList(objs));
	}

	public void renderScene(FrameBuffer fb) {
	}

	public void draw(FrameBuffer fb) {
	}
}
