package com.pelnevex.hypertubefree;

/**
 * One ring of 25 points (the last equals the first), turned by the quaternion it was made with.
 */
public class Section {

	private float[] mModel = new float[75];

	private float[] mNorm;

	private float[] mUp;

	/** outline holds the 25 points in the x-y plane. */
	public Section(float[] outline, float[] quat) {
		for(int j = 0; j < 75; j += 3)
			System.arraycopy(rotate(quat, outline[j], outline[j + 1], outline[j + 2]), 0, mModel, j, 3);
		mNorm = rotate(quat, 0.0f, 0.0f, 1.0f);
		mUp = rotate(quat, 0.0f, 1.0f, 0.0f);
	}

	// q.v.q*
	private static float[] rotate(float[] q, float x, float y, float z) {
		float[] t = new float[4];
		float[] r = new float[4];
		QuatLib.product(t, q, new float[] { 0.0f, x, y, z });
		QuatLib.product(r, t, new float[] { q[0], -q[1], -q[2], -q[3] });
		return new float[] { r[1], r[2], r[3] };
	}

	public void move(float[] dep) {
		for(int i = 0; i < 75; i++)
			mModel[i] += dep[i % 3];
	}

	public float[] getNorm() {
		return mNorm;
	}

	public float[] getUp() {
		return mUp;
	}

	public float[] getModel() {
		return mModel;
	}
}
