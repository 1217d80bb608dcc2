/*
 * Checks the quaternion, frustum, rotation-vector and filter helpers against cases worked by hand.
 */
package com.pelnevex.hypertubefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quaternion, matrix and filter rules that the tunnel and the parallax rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibTest {

	@Test
	public void quaternionsFollowHamiltonAndTurnSections() {
		float[] out = new float[4];
		// i.j = k, j.i = -k
		QuatLib.product(out, new float[] { 0, 1, 0, 0 }, new float[] { 0, 0, 1, 0 });
		assertArrayEquals(new float[] { 0, 0, 0, 1 }, out, 1e-6f);
		QuatLib.product(out, new float[] { 0, 0, 1, 0 }, new float[] { 0, 1, 0, 0 });
		assertArrayEquals(new float[] { 0, 0, 0, -1 }, out, 1e-6f);
		// A quarter turn about y takes a ring's normal from z to x, and its point (2, 0, 0) to z = -2.
		float[] quat = new float[4];
		QuatLib.quatFromAxisAngle(quat, new float[] { 0, 1, 0 }, (float) Math.PI/2);
		Section section = SectionFactory.newInstance("circle", quat, 2.0f);
		// After the move of 1 on each axis, the turned point 0 at (0, 0, -2) becomes (1, 1, -1).
		section.move(new float[] { 1, 1, 1 });
		assertArrayEquals(new float[] { 1, 0, 0 }, section.getNorm(), 1e-6f);
		assertArrayEquals(new float[] { 0, 1, 0 }, section.getUp(), 1e-6f);
		assertArrayEquals(new float[] { 1, 1, -1 }, new float[] { section.getModel()[0], section.getModel()[1],
				section.getModel()[2] }, 1e-6f);
	}

	@Test
	public void frustumMatchesAndroids() {
		float[] mine = new float[18];
		float[] android = new float[18];
		// Offset 2 in an 18-long array also checks that both write 16 values from the offset and
		// leave the first two zeros alone.
		MatLib.frustumM(mine, 2, -1.5f, 0.5f, -1.2f, 0.8f, 5.0f, 105.0f);
		Matrix.frustumM(android, 2, -1.5f, 0.5f, -1.2f, 0.8f, 5.0f, 105.0f);
		assertArrayEquals(android, mine, 1e-6f);
	}

	@Test
	public void rotationVectorGivesItsQuaternion() {
		float[] q = new float[4];
		MatLib.getQuaternionFromVector(q, new float[] { 0.6f, 0, 0 });
		assertArrayEquals(new float[] { 0.8f, 0.6f, 0, 0 }, q, 1e-6f);
		// With four or more values w is v[3] as given, so -0.8 stays negative and the fifth value
		// is ignored.
		MatLib.getQuaternionFromVector(q, new float[] { 0, 0.6f, 0, -0.8f, 0 });
		assertArrayEquals(new float[] { -0.8f, 0, 0.6f, 0 }, q, 1e-6f);
		// Rounding past unit length gives w = 0.
		MatLib.getQuaternionFromVector(q, new float[] { 0.8f, 0.7f, 0 });
		// 0.64 + 0.49 = 1.13, so 1 - |v|² is negative and the square root is skipped.
		assertEquals(0.0f, q[0], 0.0f);
	}

	@Test
	public void filterSettlesTowardTheReading() {
		float[] last = { 1, 0, 0, 0 };
		float[] reading = { 0.8f, 0.6f, 0, 0 };
		// A dt of 0.1 s gives alpha = 1e8/6e8 = 1/6: x goes to 0.1 and w to about 0.967, and
		// normalising brings x to about 0.103.
		LowPassFilter.orientationFilter(last, reading, 100000000L);
		assertTrue(last[1] > 0.05f && last[1] < 0.3f);
		assertEquals(1.0f, last[0]*last[0] + last[1]*last[1], 1e-5f);
		// Each step keeps about 5/6 of the gap, so fifty more shrink it well under the 1e-3
		// tolerance.
		for(int i = 0; i < 50; i++)
			LowPassFilter.orientationFilter(last, reading, 100000000L);
		assertArrayEquals(reading, last, 1e-3f);
	}
}
