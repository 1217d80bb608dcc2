/*
 * Drives the tunnel animation on a GL thread and optionally shifts the view with the device's
 * rotation sensor. Each frame waits so frames are spaced by 80 minus the speed setting in
 * milliseconds. It then builds a look-at view from the tunnel's eye, normal and up, and offsets it
 * and an off-axis frustum by a parallax vector taken from mRot. After drawing, it steps the tunnel
 * and refills the vertex buffers for the next frame. onSensorChanged writes mRot under the object
 * lock. Preference or surface changes set updatedPrefs, so the next frame resets the camera and
 * rebuilds GLRenderer.
 */
package com.pelnevex.hypertubefree;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TunnelRenderer implements GLSurfaceView.Renderer, SensorEventListener {

	private static final String TAG = "TunnelRenderer";

	private final Context mContext;

	private GLRenderer mGLRenderer;

	/**
	 * Set from onSurfaceChanged or updatePrefs and consumed at the start of the next onDrawFrame.
	 */
	private boolean updatedPrefs = false;
	
	private long endTime;
	
	/**
	 * ref holds the vector part of the low-pass filtered orientation quaternion; eyepos, norm and
	 * parallax have four components so multiplyMV can use them with w = 1.
	 */
	private float[] ref, eyepos, up, norm, parallax;

	private String mTexture;

	private boolean mParallax;

	private float[] mVMatrix;

	private float[] mProjMatrix;

	private float[] mMVPMatrix;

	private float[] mTouchMatrix;

	/**
	 * Sensor rotation remapped to the current display rotation; stays identity while no sensor
	 * events arrive.
	 */
	private float[] mRot;

	private float[] mRot1;

	private float[] quat;
	
	private SensorManager mSensorManager;
	
	private Sensor mRotSensor;

	private WindowManager wm;
	/**
	 * Millisecond time of the previous frame start, used for frame pacing.
	 */
	private long startTime;
	/**
	 * Nanosecond timestamp of the previous sensor event, so dt in onSensorChanged is in
	 * nanoseconds.
	 */
	private long lastTime;

	private float ratio;

	private String mSection;

	private boolean mTranslucent;

	private int mCurvature;

	private int mSpeed;

	public TunnelRenderer(Context context, String texture, String section,
			boolean useParallax, boolean translucent, int curvature, int speed) {
		mContext = context;
		mTexture = texture;
		mSection = section;
		mParallax = useParallax;
		mTranslucent = translucent;
		mCurvature = curvature;
		mSpeed = speed;
		wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		ratio = (float) dm.widthPixels / dm.heightPixels;
		ref = new float[] { 0.0f, 0.0f, 0.0f };
		eyepos = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
		up = new float[] {0.0f, 1.0f, 0.0f};
		norm = new float[] {0.0f, 0.0f, 1.0f, 1.0f};
		parallax = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
		mVMatrix = new float[16];
		mProjMatrix = new float[16];
		mMVPMatrix = new float[16];
		mTouchMatrix = new float[16];
		Matrix.setIdentityM(mTouchMatrix, 0);
		mRot = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
		mRot1 = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
		quat = new float[] { 1.0f, 0.0f, 0.0f, 0.0f };
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mRotSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if(mParallax){
			// Sampling period in microseconds
			mSensorManager.registerListener(this,
			mRotSensor, 100);
		}
		startTime = System.currentTimeMillis();
		lastTime = System.nanoTime();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		endTime = System.currentTimeMillis();
		long dt = endTime - startTime;
		// With speed 30 the target spacing is 50 ms, so a frame reached 20 ms after the last one
		// sleeps 30 ms; speed 80 or more never sleeps.
		if(dt < (80 - mSpeed)){
			try {
				Thread.sleep((80 - mSpeed - dt));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		startTime = System.currentTimeMillis();
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if(updatedPrefs) {
			// The sensor callback writes ref, mRot and quat on the main thread, under the same lock.
			synchronized (this) {
				ref = new float[] { 0.0f, 0.0f, 0.0f };
				eyepos = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
				up = new float[] {0.0f, 1.0f, 0.0f};
				norm = new float[] {0.0f, 0.0f, 1.0f, 1.0f};
				parallax = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
				mVMatrix = new float[16];
				mProjMatrix = new float[16];
				mMVPMatrix = new float[16];
				mTouchMatrix = new float[16];
				Matrix.setIdentityM(mTouchMatrix, 0);
				mRot = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
						0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
				quat = new float[] { 1.0f, 0.0f, 0.0f, 0.0f };
			}
			// Rebuilt with the current ratio, so a surface resize takes effect here.
			mGLRenderer = new GLRenderer(mContext, mTexture, mSection, ratio, mTranslucent, mCurvature);
			updatedPrefs = false;
		}

		/*
		 * Setting viewing parameters
		 */
		Matrix.setLookAtM(mVMatrix, 0, eyepos[0], eyepos[1], eyepos[2],
				eyepos[0] + norm[0], eyepos[1] + norm[1], eyepos[2] + norm[2],
				up[0], up[1], up[2]);

		// norm is reused as the input (0,0,2,1): rotating it by mRot gives a parallax offset that
		// is zero in x and y when mRot is identity.
		norm[0] = 0.0f;
		norm[1] = 0.0f;
		norm[2] = 2.0f;
		synchronized (this) {
			Matrix.multiplyMV(parallax, 0, mRot, 0, norm, 0);
		}
		// Fixed depth of 5 serves as both the camera pull-back and the frustum near plane, with
		// the far plane 100 units beyond.
		parallax[2] = 5.0f;
		// Indices 12 to 14 are the translation column of the column-major view matrix.
		mVMatrix[12] -= parallax[0];
		mVMatrix[13] -= parallax[1];
		mVMatrix[14] -= parallax[2];

		/*
		 * Creating Frustum with dimensions properly scaled according to screen
		 * height
		 */
		MatLib.frustumM(mProjMatrix, 0, -ratio - parallax[0], ratio - parallax[0],
				-1 - parallax[1], 1 - parallax[1], parallax[2], parallax[2] + 100.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
		mGLRenderer.draw(mMVPMatrix, mVMatrix, eyepos);
		// Stepping after draw means the buffers refilled here are drawn in the next frame.
		mGLRenderer.vv.tunnel.update();
		mGLRenderer.vv.putPosSlices();
		mGLRenderer.vv.putTexSlices();
		// Only three components are copied, leaving w = 1 in the renderer's four-element arrays.
		System.arraycopy(mGLRenderer.vv.tunnel.norm, 0, norm, 0, 3);
		System.arraycopy(mGLRenderer.vv.tunnel.up, 0, up, 0, 3);
		System.arraycopy(mGLRenderer.vv.tunnel.eyepos, 0, eyepos, 0, 3);
		GLES20.glFlush();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// Adjust the viewport based on geometry changes,
		// such as screen rotation
		GLES20.glViewport(0, 0, width, height);

		ratio = (float) width / height;
		updatedPrefs = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Set the background frame color
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		mGLRenderer = new GLRenderer(mContext, mTexture, mSection, ratio, mTranslucent, mCurvature);
	}

	/**
	 * Returns the shader handle right after compiling.
	 */
	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public static void checkGlError(String glOperation) {
		int error;
		// Logs and throws on the first pending error, so the loop body runs at most once.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, glOperation + ": glError " + error);
			throw new RuntimeException(glOperation + ": glError " + error);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		/*
		 * Low-Pass noise filter and quaternion stuff
		 */
		long dt = event.timestamp - lastTime;
		float[] last = new float[4];
		float[] update = new float[4];
		MatLib.getQuaternionFromVector(update, event.values);
		// Rebuilds the previous filtered quaternion from its stored vector part.
		MatLib.getQuaternionFromVector(last, ref);
		LowPassFilter.orientationFilter(last, update, dt);
		ref[0] = last[1];
		ref[1] = last[2];
		ref[2] = last[3];
		// Multiplies the conjugate of the filtered orientation by the raw reading; if the reading
		// matches the filtered orientation, a unit quaternion gives the identity.
		QuatLib.product(quat, new float[] {last[0], -last[1], -last[2], -last[3]}, update);
		// Given only three values, the library derives the scalar part, and a 16-element output
		// yields a 4x4 matrix.
		SensorManager.getRotationMatrixFromVector(mRot1, new float[] {quat[1], quat[2], quat[3]});
		// Remaps axes so the matrix follows the screen orientation; ROTATION_0 needs no change.
		switch((wm.getDefaultDisplay()).getRotation()){
		case Surface.ROTATION_0:
			System.arraycopy(mRot1, 0, mRot, 0, 16);
			break;
		case Surface.ROTATION_90:
			SensorManager.remapCoordinateSystem(mRot1, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRot);
			break;
		case Surface.ROTATION_180:
			SensorManager.remapCoordinateSystem(mRot1, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRot);
			break;
		case Surface.ROTATION_270:
			SensorManager.remapCoordinateSystem(mRot1, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRot);
			break;
		}
		lastTime = event.timestamp;
	}

	public void updatePrefs(String texture, String section, boolean useParallax, boolean translucent, int curvature, int speed) {
		updatedPrefs = true;
		mTexture = texture;
		mSection = section;
		mSpeed = speed;
		// The current GLRenderer is updated in place only when curvature or translucency actually
		// changed.
		if((mCurvature != curvature) || (mTranslucent != translucent)){
			mCurvature = curvature;
			mTranslucent = translucent;
			mGLRenderer.updatePrefs(mTranslucent, mCurvature);
		}
		if(mParallax!= useParallax){
			mParallax = useParallax;
		}
		// Registration follows the new setting on every call.
		if(mParallax){
			mSensorManager.registerListener(this, mRotSensor, 100);
		}
		else{
			mSensorManager.unregisterListener(this);
		}
	}
}
