package com.pelnevex.hypertubefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Built on the GL thread: the shader program, the wall texture and the tunnel's buffers. Draws
 * each strip with the walls fading to the black clear colour toward the far end.
 */
public class GLRenderer {

	// Rings 0.2 apart, so the tunnel is 20 long.
	private static final int NB_SECTION = 100;

	private static final String VERTEX_SHADER =
		"uniform mat4 uMVPMatrix;" +
		"uniform vec3 uEye;" +
		"attribute vec4 aPosition;" +
		"attribute vec2 aTex;" +
		"varying vec2 vTex;" +
		"varying float vFade;" +
		"void main() {" +
		"  gl_Position = uMVPMatrix * aPosition;" +
		"  vTex = aTex;" +
		"  vFade = clamp(1.0 - distance(aPosition.xyz, uEye) / 20.0, 0.0, 1.0);" +
		"}";

	private static final String FRAGMENT_SHADER =
		"precision mediump float;" +
		"uniform sampler2D uTexture;" +
		"uniform float uAlpha;" +
		"varying vec2 vTex;" +
		"varying float vFade;" +
		"void main() {" +
		"  gl_FragColor = vec4(texture2D(uTexture, vTex).rgb * vFade, uAlpha);" +
		"}";

	public TunnelVertices vv;

	private final int mProgram;

	private boolean mTranslucent;

	public GLRenderer(Context context, String texture, String section, float ratio,
			boolean translucent, int curvature) {
		mTranslucent = translucent;
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, TunnelRenderer.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, TunnelRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		TunnelRenderer.checkGlError("glLinkProgram");

		// The texture is the drawable of that name, repeating since u runs 0..4 and v 0..10.
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources()
				.getIdentifier(texture, "drawable", context.getPackageName()));
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		TunnelRenderer.checkGlError("texImage2D");

		vv = new TunnelVertices(section, ratio, NB_SECTION, curvature);
		// Each frame draws what the previous one filled, so the first is filled here.
		vv.putPosSlices();
		vv.putTexSlices();
	}

	public void draw(float[] mvpMatrix, float[] vMatrix, float[] eyepos) {
		GLES20.glUseProgram(mProgram);
		if(mTranslucent){
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		else{
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int tex = GLES20.glGetAttribLocation(mProgram, "aTex");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vv.mVertices);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 0, vv.mTex);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glUniform3fv(GLES20.glGetUniformLocation(mProgram, "uEye"), 1, eyepos, 0);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uAlpha"), mTranslucent ? 0.5f : 1.0f);
		// Each strip is 25 pairs of points, one from each of its two rings.
		for(int i = 0; i < NB_SECTION - 1; i++)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i*50, 50);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(tex);
		TunnelRenderer.checkGlError("glDrawArrays");
	}

	public void updatePrefs(boolean translucent, int curvature) {
		mTranslucent = translucent;
		vv.updatePrefs(curvature);
	}
}
