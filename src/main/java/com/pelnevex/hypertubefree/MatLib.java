package com.pelnevex.hypertubefree;

import java.util.Arrays;

public class MatLib {

	/** The OpenGL perspective frustum matrix, column-major like android.opengl.Matrix. */
	public static void frustumM(float[] m, int offset, float left, float right, float bottom,
			float top, float near, float far) {
		Arrays.fill(m, offset, offset + 16, 0.0f);
		m[offset] = 2.0f*near/(right - left);
		m[offset + 5] = 2.0f*near/(top - bottom);
		m[offset + 8] = (right + left)/(right - left);
		m[offset + 9] = (top + bottom)/(top - bottom);
		m[offset + 10] = -(far + near)/(far - near);
		m[offset + 11] = -1.0f;
		m[offset + 14] = -2.0f*far*near/(far - near);
	}

	/**
	 * The unit quaternion {w, x, y, z} of a rotation vector. w is v[3] when given, else it comes
	 * from unit length.
	 */
	public static void getQuaternionFromVector(float[] q, float[] v) {
		q[1] = v[0];
		q[2] = v[1];
		q[3] = v[2];
		if(v.length >= 4){
			q[0] = v[3];
		}
		else{
			float w = 1.0f - v[0]*v[0] - v[1]*v[1] - v[2]*v[2];
			q[0] = w > 0 ? (float) Math.sqrt(w) : 0.0f;
		}
	}
}
