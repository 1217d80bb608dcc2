/*
 * Stands in for the GL thread: start builds a renderer, and play calls onSurfaceCreated,
 * onSurfaceChanged at 320 by 470 and one onDrawFrame, in that order. Two shadows replace parts of
 * GLES20 and GLUtils so that blending, the last matrix uploaded and a texture's centre colour can
 * be asserted. Their fields are static and carry over between renderers, so each test reads them
 * right after the call it checks. vv and ring reach the vertex buffer by reflection.
 */
package com.pelnevex.hypertubefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Plays the GL thread's part: the renderer's callbacks are called as it would call them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TunnelRendererTest.ShadowGL.class, TunnelRendererTest.ShadowGLUtils.class })
public class TunnelRendererTest {

	/** Keeps what the host's no-op GLES20 drops: blending and the last matrix. */
	@Implements(GLES20.class)
	public static class ShadowGL {
		static boolean sBlend;
		static float[] sMatrix = new float[16];

		@Implementation
		protected static void glEnable(int cap) {
			// sBlend turns true on glEnable(GL_BLEND) and false on glDisable(GL_BLEND); other caps
			// leave it as it is.
			sBlend |= cap == GLES20.GL_BLEND;
		}

		@Implementation
		protected static void glDisable(int cap) {
			sBlend &= cap != GLES20.GL_BLEND;
		}

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
			// Each upload overwrites sMatrix with 16 values from the offset, so it holds the last
			// matrix sent.
			System.arraycopy(value, offset, sMatrix, 0, 16);
		}
	}

	/** Keeps the centre colour of the last texture. */
	@Implements(GLUtils.class)
	public static class ShadowGLUtils {
		static int sColor;

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			// getPixel throws if (32, 32) lies outside the bitmap.
			sColor = bitmap.getPixel(32, 32);
		}
	}

	static TunnelRenderer start(String texture, String section, boolean parallax, boolean translucent, int curvature) {
		TunnelRenderer renderer = new TunnelRenderer(RuntimeEnvironment.getApplication(), texture, section, parallax,
				translucent, curvature, 80);
		play(renderer);
		return renderer;
	}

	static void play(TunnelRenderer renderer) {
		renderer.onSurfaceCreated(null, null);
		// 320 by 470 gives the x scale 320/470 that the ring checks use.
		renderer.onSurfaceChanged(null, 320, 470);
		renderer.onDrawFrame(null);
	}

	static TunnelVertices vv(TunnelRenderer renderer) {
		// mGLRenderer is private, so it is fetched by reflection; vv itself is public.
		return ReflectionHelpers.<GLRenderer>getField(renderer, "mGLRenderer").vv;
	}

	@Test
	public void frameMovesTheEyeAndRefillsTheBuffers() {
		TunnelRenderer renderer = start("red", "circle", false, false, 0);
		TunnelVertices vv = vv(renderer);
		// The one frame in play has already moved the eye one ring spacing.
		assertEquals(0.2f, vv.tunnel.eyepos[2], 1e-5f);
		// The newest strip reaches the new far ring.
		float far = vv.mVertices.get(5);
		renderer.onDrawFrame(null);
		assertEquals(0.4f, vv.tunnel.eyepos[2], 1e-5f);
		assertEquals(far + 0.2f, vv.mVertices.get(5), 1e-4f);
	}

	@Test
	public void curvatureBendsTheTunnel() {
		assertEquals(0.0f, farRingDepth(start("red", "circle", false, false, 0)), 1e-4f);
		assertTrue(farRingDepth(start("red", "circle", false, false, 100)) > 0.01f);
	}

	// How far the points of the newest ring spread along z after ten more frames
	private static float farRingDepth(TunnelRenderer renderer) {
		for(int i = 0; i < 10; i++)
			renderer.onDrawFrame(null);
		FloatBuffer v = vv(renderer).mVertices;
		float min = v.get(5), max = v.get(5);
		// Stride 6 visits the same side of each of the 25 pairs, so these are the z values of one
		// ring.
		for(int j = 1; j < 25; j++){
			min = Math.min(min, v.get(j*6 + 5));
			max = Math.max(max, v.get(j*6 + 5));
		}
		return max - min;
	}

	@Test
	public void sectionShapesTheRingsToTheScreen() {
		// Point 3 of a ring is at 45 degrees: on the ellipse, or the rectangle's corner.
		float ratio = 320.0f/470;
		// Vertices alternate between two rings, so a ring's point j starts at index 6j: 18 and 19
		// are point 3's x and y, and 144 is point 24.
		float[] circle = ring(start("red", "circle", false, false, 0));
		// cos 45° = sin 45° ≈ 0.7071; dividing both by that maximum puts the square's point at
		// (ratio, 1).
		assertArrayEquals(new float[] { ratio*0.7071f, 0.7071f }, new float[] { circle[18], circle[19] }, 1e-4f);
		float[] square = ring(start("red", "square", false, false, 0));
		assertArrayEquals(new float[] { ratio, 1.0f }, new float[] { square[18], square[19] }, 1e-4f);
		// The last point closes the ring.
		assertArrayEquals(new float[] { square[0], square[1] }, new float[] { square[144], square[145] }, 1e-5f);
	}

	static float[] ring(TunnelRenderer renderer) {
		float[] strip = new float[150];
		// duplicate has its own position, so reading leaves untouched the position of the buffer
		// the renderer draws from.
		vv(renderer).mVertices.duplicate().get(strip);
		return strip;
	}

	@Test
	public void eachTextureValueLoadsItsDrawable() {
		Set<Integer> colours = new HashSet<Integer>();
		String[] textures = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.textures);
		for(String texture : textures){
			start(texture, "circle", false, false, 0);
			colours.add(ShadowGLUtils.sColor);
		}
		// Distinct centre colours show that each texture value loads its own drawable.
		assertEquals(textures.length, colours.size());
		assertTrue(colours.contains(0xffe02020));
	}

	@Test
	public void translucentBlendsTheWalls() {
		start("red", "circle", false, true, 0);
		assertTrue(ShadowGL.sBlend);
		// This renderer's draw calls glDisable(GL_BLEND), clearing the flag the first one set.
		start("red", "circle", false, false, 0);
		assertFalse(ShadowGL.sBlend);
	}

	@Test
	public void speedSetsTheFrameTime() {
		TunnelRenderer renderer = new TunnelRenderer(RuntimeEnvironment.getApplication(), "red", "circle", false, false, 0, 30);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 320, 470);
		long start = System.currentTimeMillis();
		for(int i = 0; i < 3; i++)
			renderer.onDrawFrame(null);
		// The second and third frames each take at least 50 ms from the end of the first's sleep.
		assertTrue(System.currentTimeMillis() - start >= 100);
	}

	@Test
	public void parallaxShiftsTheViewWithTheRotationSensor() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(sensor);
		// The sensor is added before the renderers are built, and only the one with parallax on
		// registers for it.
		TunnelRenderer off = start("red", "circle", false, false, 0);
		TunnelRenderer on = start("red", "circle", true, false, 0);
		assertFalse(shadowOf(sensors).hasListener(off));
		assertTrue(shadowOf(sensors).hasListener(on));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 0.2f, 0.1f, 0.0f }).setTimestamp(System.nanoTime() + 100000000L).build());
		off.onDrawFrame(null);
		// A copy is kept because the next upload overwrites sMatrix.
		float[] straight = ShadowGL.sMatrix.clone();
		on.onDrawFrame(null);
		assertFalse(Arrays.equals(straight, ShadowGL.sMatrix));
	}

	@Test
	public void newSurfaceSizeRebuildsTheTunnel() {
		TunnelRenderer renderer = start("red", "circle", false, false, 0);
		renderer.onDrawFrame(null);
		// Swapping width and height restarts the tunnel: one frame later the eye is back at 0.2,
		// and point 0's x is the new ratio 470/320 times cos 0.
		renderer.onSurfaceChanged(null, 470, 320);
		renderer.onDrawFrame(null);
		assertEquals(0.2f, vv(renderer).tunnel.eyepos[2], 1e-5f);
		assertEquals(470.0f/320, ring(renderer)[0], 1e-4f);
	}
}
