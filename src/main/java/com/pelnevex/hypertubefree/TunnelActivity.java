/*
 * Shows the tunnel in a GLSurfaceView whose renderer is built from the saved settings, and opens
 * the settings screen from its one menu item. onCreate writes defaults before reading. onResume
 * passes the current values to the same renderer, so changes made in the settings screen take
 * effect on return. The view's GL thread pauses and resumes with the activity.
 */
package com.pelnevex.hypertubefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

/** Shows the tunnel; its menu opens the settings. */
public class TunnelActivity extends Activity {

	private GLSurfaceView mView;

	private TunnelRenderer mRenderer;

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, only unset keys get their defaults, so saved choices stay; the
		// reads below pass null as their default and rely on this.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mRenderer = new TunnelRenderer(this, mPrefs.getString("texture", null), mPrefs.getString("section", null),
				mPrefs.getBoolean("parallax", false), mPrefs.getBoolean("translucent", false),
				Integer.parseInt(mPrefs.getString("curvature", null)), Integer.parseInt(mPrefs.getString("speed", null)));
		mView = new GLSurfaceView(this);
		// Requests an OpenGL ES 2.0 context for the GLES20 calls; this must come before
		// setRenderer.
		mView.setEGLContextClientVersion(2);
		mView.setRenderer(mRenderer);
		setContentView(mView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		// Back from the settings screen, the running renderer takes the saved settings.
		mRenderer.updatePrefs(mPrefs.getString("texture", null), mPrefs.getString("section", null),
				mPrefs.getBoolean("parallax", false), mPrefs.getBoolean("translucent", false),
				Integer.parseInt(mPrefs.getString("curvature", null)), Integer.parseInt(mPrefs.getString("speed", null)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, SettingsActivity.class));
		return true;
	}
}
