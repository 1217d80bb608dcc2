/*
 * Keeps direct native-order float buffers of the tunnel's position and texture slices for GL. Each
 * call to putPosSlices or putTexSlices flattens the matching slice list of the owned Tunnel into
 * its buffer in list order, then rewinds it to position 0 for drawing.
 */
package com.pelnevex.hypertubefree;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Iterator;

public class TunnelVertices {
	public FloatBuffer mVertices; 

	public FloatBuffer mTex;
	private int nbSection;

	public Tunnel tunnel;

	public TunnelVertices(String typeSection, float ratio, int nbSection, int curvature) {
		this.nbSection = nbSection;
		tunnel = new Tunnel(typeSection, ratio, nbSection, curvature);
		// 150 floats of 4 bytes give 600 bytes per slice; texture slices take 100 floats, or 400
		// bytes.
		mVertices = ByteBuffer.allocateDirect((nbSection - 1) * 600)
			    .order(ByteOrder.nativeOrder()) 
				.asFloatBuffer();
		mTex = ByteBuffer.allocateDirect((nbSection - 1) * 400)
			    .order(ByteOrder.nativeOrder())
				.asFloatBuffer();
	}
	
	public void putPosSlices(){
		mVertices.position(0);
		Iterator<float[]> i = tunnel.posSliceList.iterator();
		// Assumes the list holds exactly nbSection - 1 slices, which Tunnel keeps constant across
		// updates.
		float[] slices = new float[(nbSection - 1) * 150];
		int j = 0;
		while(i.hasNext()) {
			System.arraycopy(i.next(), 0, slices, j*150, 150);
			j++;
		}
		mVertices.put(slices);
		mVertices.position(0);
	}
	
	public void putTexSlices(){
		mTex.position(0);
		Iterator<float[]> i = tunnel.texSliceList.iterator();
		float[] slices = new float[(nbSection - 1) * 100];
		int j = 0;
		while(i.hasNext()) {
			System.arraycopy(i.next(), 0, slices, j*100, 100);
			j++;
		}
		mTex.put(slices);
		mTex.position(0);
	}
	
	public void updatePrefs(int curvature){
		tunnel.updatePrefs(curvature);
	}
}
