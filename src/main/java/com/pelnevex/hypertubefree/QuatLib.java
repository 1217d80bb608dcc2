package com.pelnevex.hypertubefree;

/**
 * Quaternions are {w, x, y, z}; the identity is {1, 0, 0, 0}.
 */
public class QuatLib {

	/** q is the rotation by angle radians about the unit axis. */
	public static void quatFromAxisAngle(float[] q, float[] axis, float angle) {
		float s = (float) Math.sin(angle / 2);
		q[0] = (float) Math.cos(angle / 2);
		q[1] = axis[0] * s;
		q[2] = axis[1] * s;
		q[3] = axis[2] * s;
	}

	/** out = a.b (Hamilton product); out must be neither a nor b. */
	public static void product(float[] out, float[] a, float[] b) {
		out[0] = a[0]*b[0] - a[1]*b[1] - a[2]*b[2] - a[3]*b[3];
		out[1] = a[0]*b[1] + a[1]*b[0] + a[2]*b[3] - a[3]*b[2];
		out[2] = a[0]*b[2] - a[1]*b[3] + a[2]*b[0] + a[3]*b[1];
		out[3] = a[0]*b[3] + a[1]*b[2] - a[2]*b[1] + a[3]*b[0];
	}
}
