package com.pelnevex.hypertubefree;

public class LowPassFilter {

	// Time constant in nanoseconds: the filter follows a turn in about half a second.
	private static final float TIME_CONSTANT = 500000000.0f;

	/**
	 * Moves the filtered orientation last toward the reading update by a share that grows with
	 * dt, and keeps last a unit quaternion with w >= 0.
	 */
	public static void orientationFilter(float[] last, float[] update, long dt) {
		float alpha = dt/(TIME_CONSTANT + dt);
		float len = 0.0f;
		for(int i = 0; i < 4; i++){
			last[i] += alpha*(update[i] - last[i]);
			len += last[i]*last[i];
		}
		len = (float) Math.sqrt(len);
		if(last[0] < 0)
			len = -len;
		for(int i = 0; i < 4; i++)
			last[i] /= len;
	}
}
