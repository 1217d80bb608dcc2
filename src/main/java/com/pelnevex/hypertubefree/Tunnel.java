/*
 * Builds and advances the geometry of an endless tunnel made of cross-section rings placed 0.2
 * units apart along each ring's normal. Each ring is oriented by a quaternion that gains a small
 * rotation per step. getData joins each neighboring pair of rings into a slice of 150 position
 * floats and 100 texture floats. Each update call moves the eye forward, drops the nearest ring
 * and slice, and adds a new ring and slice at the far end, so both slice lists keep the same
 * length.
 */
package com.pelnevex.hypertubefree;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class Tunnel {

	/**
	 * Rings ordered farthest first; the last element is the ring nearest the eye.
	 */
	private LinkedList<Section> sectionList;

	/**
	 * Slice k joins rings k and k+1, so this list holds one fewer entry than sectionList and keeps
	 * the same farthest-first order.
	 */
	public LinkedList<float[]> posSliceList;

	public LinkedList<float[]> texSliceList;
	
	private String mTypeSection;

	private float ratio;

	/**
	 * Row counter for the v texture coordinate: a slice spans v from texRow/10 to (texRow+1)/10.
	 */
	private int texRow;

	public float[] tunnelPos;

	public float[] texCoords;

	public float[] eyepos;

	public float[] norm;

	public float[] up;

	/**
	 * Point where the next ring is placed; it advances by 0.2 times each new ring's normal.
	 */
	private float[] dep;
	
	//Used for generating random axis for tunnel rotation
	private Random rnd;
	
	private long startTime, endTime;
	
	private float[] quat, quat1, quat2, axis;
	
	private int mCurvature;
	
	private float theta;

	public Tunnel(String typeSection, float ratio, int nbSection, int curvature) {
		mCurvature = curvature;
		startTime = System.currentTimeMillis();
		rnd = new Random(System.nanoTime());
		quat1 = new float[4];
		quat2 = new float[4];
		mTypeSection = typeSection;
		texRow = 0;
		posSliceList = new LinkedList<float[]>();
		texSliceList = new LinkedList<float[]>();
		theta = 0.0f;
		axis = new float[] { 0.0f, 1.0f, 0.0f };
		quat = new float[] { 1.0f, 0.0f, 0.0f, 0.0f };
		this.ratio = ratio;
		tunnelPos = new float[(nbSection - 1) * 6 * 25];
		texCoords = new float[(nbSection - 1) * 4 * 25];
		eyepos = new float[] { 0.0f, 0.0f, 0.0f };
		norm = new float[] { 0.0f, 0.0f, 1.0f };
		up = new float[] { 0.0f, 1.0f, 0.0f };
		dep = new float[] { 0.0f, 0.0f, 0.0f };
		sectionList = new LinkedList<Section>();
		Section sec;
		for(int i = 0; i < nbSection; i++){
			sec = SectionFactory.newInstance(mTypeSection, quat, ratio);
			sec.move(dep);
			// addFirst makes each newly placed, farther ring the front, so the list ends with the
			// ring at the origin.
			sectionList.addFirst(sec);
			dep[0] += 0.2f*(sec.getNorm()[0]);
			dep[1] += 0.2f*(sec.getNorm()[1]);
			dep[2] += 0.2f*(sec.getNorm()[2]);
		}
		getData();
	}
	
	public void update(){
				eyepos[0] += 0.2f*norm[0];
				eyepos[1] += 0.2f*norm[1];
				eyepos[2] += 0.2f*norm[2];
				updateQuat();
				Section sec = SectionFactory.newInstance(mTypeSection, quat, ratio);
				sec.move(dep);
				dep[0] += 0.2f*(sec.getNorm()[0]);
				dep[1] += 0.2f*(sec.getNorm()[1]);
				dep[2] += 0.2f*(sec.getNorm()[2]);
				float[] p1pos;
				float[] p2pos;
				// Read before addFirst replaces the front, so the new slice joins the previous
				// farthest ring to the new one.
				p1pos = sectionList.getFirst().getModel();
				sectionList.removeLast();
				sectionList.addFirst(sec);
				p2pos = sectionList.getFirst().getModel();
				// Read after removeLast, so the camera follows the normal and up vector of the
				// ring that is now nearest.
				norm = sectionList.getLast().getNorm();
				up = sectionList.getLast().getUp();
				posSliceList.removeLast();
				texSliceList.removeLast();
				float[] posSlice = new float[150];
				float[] texSlice = new float[100];
				// Interleaves 25 points of the old and new ring; u runs from 0 to 4 around the
				// ring, e.g. j=12 gives u=2.
				for(int j = 0; j < 25; j++){
					System.arraycopy(p1pos, j*3, posSlice, j*6, 3);
					System.arraycopy(p2pos, j*3, posSlice, j*6 + 3, 3);
					texSlice[j*4] = 4.0f*((float) j/24);
					texSlice[j*4 + 1] = ((float) texRow/10);
					texSlice[j*4 + 2] = 4.0f*((float) j/24);
					texSlice[j*4 + 3] = ((float) texRow + 1) / 10;
				}
				texRow++;
				// Wrapping at 100 keeps v within 0 to 10.
				if(texRow == 100)
					texRow = 0;
				posSliceList.addFirst(posSlice);
				texSliceList.addFirst(texSlice);
	}
	
	public void getData(){
		Iterator<Section> i = sectionList.iterator();
		Section sec = i.next();
		Section sec1;
		float[] p1pos = sec.getModel();
		float[] p2pos;
		float[] posSlice;
		float[] texSlice;
		while(i.hasNext()){
			sec1 = i.next();
			p2pos = sec1.getModel();
			posSlice = new float[150];
			texSlice = new float[100];
			for(int j = 0; j < 25; j++){
				System.arraycopy(p1pos, j*3, posSlice, j*6, 3);
				System.arraycopy(p2pos, j*3, posSlice, j*6 + 3, 3);
				texSlice[j*4] = 4.0f*((float) j/24);
				texSlice[j*4 + 1] = ((float) texRow/10);
				texSlice[j*4 + 2] = 4.0f*((float) j/24);
				texSlice[j*4 + 3] = ((float) (texRow + 1))/10;
			}
			p1pos = p2pos;
			texRow++;
			posSliceList.add(posSlice);
			texSliceList.add(texSlice);
		}
		// Slices built by later update calls start counting from row 4.
		texRow = 4;
	}
	
	private void updateQuat(){
		endTime = System.currentTimeMillis();
		// Turn per step grows linearly with curvature, e.g. curvature 50 gives 10/1500*50/100 ≈
		// 0.00333; curvature 0 keeps the tunnel straight.
		theta = (float) ((10.0f/1500)*mCurvature/100.0);
		// The axis is redrawn at most once every 4000 ms; components in [-2, 2) are then scaled to
		// unit length.
		if((endTime - startTime) > 4000){
			startTime = endTime;
	        /*
	         * Picking a new random unit rotation axis
	         */
	        axis[0] = rnd.nextFloat()*4 - 2;
	        axis[1] = rnd.nextFloat()*4 - 2;
	        axis[2] = rnd.nextFloat()*4 - 2;
	        float norm = (float) Math.sqrt(axis[0]*axis[0] + axis[1]*axis[1] + axis[2]*axis[2]);
	        axis[0]/=norm;
	        axis[1]/=norm;
	        axis[2]/=norm;
		}
		QuatLib.quatFromAxisAngle(quat2, axis, theta);
		// quat is copied into quat1 first so the product reads the previous orientation while
		// writing the result into quat.
		System.arraycopy(quat, 0, quat1, 0, 4);
		QuatLib.product(quat, quat1, quat2);
	}
	
	public void updatePrefs(int curvature){
		mCurvature = curvature;
	}
}
