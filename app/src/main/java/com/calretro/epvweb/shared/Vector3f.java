/*
 * Float vector used by Matrix4x4f and JVolume for points, voxel spacing and axes.
 */
package com.calretro.epvweb.shared;

/**
 * 3D vector. add, sub, mul and cross return new vectors; scl scales in place.
 */
public class Vector3f {
	public float x, y, z;

	public Vector3f() {
	}

	public Vector3f(float _x, float _y, float _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	public Vector3f cpy() {
		return new Vector3f(x, y, z);
	}

	public Vector3f add(Vector3f v) {
		return new Vector3f(x + v.x, y + v.y, z + v.z);
	}

	public Vector3f sub(Vector3f v) {
		return new Vector3f(x - v.x, y - v.y, z - v.z);
	}

	public Vector3f mul(float f) {
		return new Vector3f(x * f, y * f, z * f);
	}

	/**
	 * Changes this vector and returns it, so every holder of the same object sees the new values.
	 */
	public Vector3f scl(float f) {
		x *= f;
		y *= f;
		z *= f;
		return this;
	}

	public float dot(Vector3f v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * Right-handed: (1,0,0) cross (0,1,0) gives (0,0,1).
	 */
	public Vector3f cross(Vector3f v) {
		return new Vector3f(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public float len() {
		return (float)Math.sqrt(dot(this));
	}
}
