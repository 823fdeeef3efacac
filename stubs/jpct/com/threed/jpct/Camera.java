/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

public class Camera {
	private SimpleVector position = new SimpleVector(0, 0, 0);
	private SimpleVector direction = new SimpleVector(0, 0, 1);
	private SimpleVector up = new SimpleVector(0, 1, 0);

	public void setPosition(float x, float y, float z) {
		position = new SimpleVector(x, y, z);
	}

	public void lookAt(SimpleVector target) {
		direction = new SimpleVector(target.x - position.x, target.y - position.y, target.z - position.z);
	}

	public void setOrientation(SimpleVector dir, SimpleVector up) {
		direction = dir;
		this.up = up;
	}

	/**
	 * Does nothing in this stub, unlike jPCT, which rotates the camera; rotateAxis below is empty
	 * too.
	 */
	public void rotateZ(float angle) {
	}

	public void rotateAxis(SimpleVector axis, float angle) {
	}

	public SimpleVector getYAxis() {
		return up;
	}

	public SimpleVector getXAxis() {
		return new SimpleVector(up.y * direction.z - up.z * direction.y, up.z * direction.x - up.x * direction.z,
				up.x * direction.y - up.y * direction.x);
	}
}
