package com.calretro.epvweb.shared;

/**
 * 4x4 matrix stored row by row; the last column holds the translation.
 */
public class Matrix4x4f {
	public float[] m = new float[16];

	/** Identity. */
	public Matrix4x4f() {
		m[0] = m[5] = m[10] = m[15] = 1.0f;
	}

	public Matrix4x4f(float[] values) {
		for (int i = 0; i < 16; i++)
			m[i] = values[i];
	}

	/** Rotation whose columns are the given axes (e.g. row direction, column direction, normal). */
	public Matrix4x4f(Vector3f xAxis, Vector3f yAxis, Vector3f zAxis) {
		this();
		m[0] = xAxis.x; m[4] = xAxis.y; m[8] = xAxis.z;
		m[1] = yAxis.x; m[5] = yAxis.y; m[9] = yAxis.z;
		m[2] = zAxis.x; m[6] = zAxis.y; m[10] = zAxis.z;
	}

	public Matrix4x4f multiply(Matrix4x4f b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				float s = 0;
				for (int k = 0; k < 4; k++)
					s += m[i * 4 + k] * b.m[k * 4 + j];
				r[i * 4 + j] = s;
			}
		return new Matrix4x4f(r);
	}

	/** Becomes the scaling by v. */
	public void SetLinScaler(Vector3f v) {
		for (int i = 0; i < 16; i++)
			m[i] = 0;
		m[0] = v.x;
		m[5] = v.y;
		m[10] = v.z;
		m[15] = 1.0f;
	}

	public void AddLinTranslate(Vector3f v) {
		m[3] += v.x;
		m[7] += v.y;
		m[11] += v.z;
	}

	/** Transforms a point (translation included). */
	public Vector3f tra(Vector3f v) {
		return new Vector3f(m[0] * v.x + m[1] * v.y + m[2] * v.z + m[3],
				m[4] * v.x + m[5] * v.y + m[6] * v.z + m[7],
				m[8] * v.x + m[9] * v.y + m[10] * v.z + m[11]);
	}

	public Vector3f GetColumn(int c) {
		return new Vector3f(m[c], m[4 + c], m[8 + c]);
	}
}
