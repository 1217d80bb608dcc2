/*
 * Drives TunnelActivity through Robolectric, then calls the renderer's callbacks by hand with
 * TunnelRendererTest's helpers, since no GL thread runs. The shadows borrowed from
 * TunnelRendererTest record blending and the loaded texture's colour, so the settings' effect on
 * the running renderer can be asserted.
 */
package com.pelnevex.hypertubefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as its launcher would; the test then plays the GL thread's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TunnelRendererTest.ShadowGL.class, TunnelRendererTest.ShadowGLUtils.class })
public class TunnelActivityTest {

	@Test
	public void launchRunsTheTunnelWithTheSavedSettings() {
		// commit writes synchronously, so the value is saved before onCreate reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("section", "square").commit();
		TunnelActivity activity = Robolectric.buildActivity(TunnelActivity.class).setup().get();
		// mRenderer is private, so it is read by reflection.
		TunnelRenderer renderer = ReflectionHelpers.getField(activity, "mRenderer");
		TunnelRendererTest.play(renderer);
		// play already drew one frame; this second frame puts the eye two steps of 0.2 in.
		renderer.onDrawFrame(null);
		assertEquals(0.4f, TunnelRendererTest.vv(renderer).tunnel.eyepos[2], 1e-5f);
		// Point 3 of a square ring is its corner.
		assertEquals(1.0f, TunnelRendererTest.ring(renderer)[19], 1e-4f);
	}

	@Test
	public void settingsScreenChangesTheRunningRenderer() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		ActivityController<TunnelActivity> controller = Robolectric.buildActivity(TunnelActivity.class).setup();
		TunnelRenderer renderer = ReflectionHelpers.getField(controller.get(), "mRenderer");
		TunnelRendererTest.play(renderer);
		// With the default settings the renderer does not listen, though a rotation sensor is
		// present.
		assertFalse(shadowOf(sensors).hasListener(renderer));

		shadowOf(controller.get()).clickMenuItem(Menu.FIRST);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing before the settings screen starts follows the order Android uses when another
		// activity covers this one.
		controller.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((ListPreference) settings.findPreference("section")).setValue("square");
		((ListPreference) settings.findPreference("texture")).setValue("blue");
		((CheckBoxPreference) settings.findPreference("parallax")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("translucent")).setChecked(true);
		// The preferences save each new value, and resume runs onResume, which hands them to the
		// same renderer.
		controller.resume();

		renderer.onDrawFrame(null);
		assertEquals(1.0f, TunnelRendererTest.ring(renderer)[19], 1e-4f);
		// This colour is the centre pixel that the GLUtils shadow read from the newly loaded
		// texture.
		assertEquals(0xff2040e0, TunnelRendererTest.ShadowGLUtils.sColor);
		assertTrue(TunnelRendererTest.ShadowGL.sBlend);
		assertTrue(shadowOf(sensors).hasListener(renderer));
	}
}
