/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

public class Object3D {
	private final String name;
	private int transparency = -1;

	Object3D(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}

	public void build(boolean hasTextures) {
	}

	public void compile() {
	}
}
