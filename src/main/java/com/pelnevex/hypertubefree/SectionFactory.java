package com.pelnevex.hypertubefree;

public class SectionFactory {

	/**
	 * The ring named by type ("circle" or "square"), x scaled by ratio so it fills the frustum's
	 * -ratio..ratio by -1..1 window.
	 */
	public static Section newInstance(String type, float[] quat, float ratio) {
		float[] outline = new float[75];
		for(int j = 0; j < 25; j++){
			double a = 2*Math.PI*(j % 24)/24;
			float x = (float) Math.cos(a);
			float y = (float) Math.sin(a);
			// The square's points are the circle's pushed out to its sides; points 3, 9, 15 and 21 are corners.
			if("square".equals(type)){
				float m = Math.max(Math.abs(x), Math.abs(y));
				x /= m;
				y /= m;
			}
			outline[j*3] = ratio*x;
			outline[j*3 + 1] = y;
		}
		return new Section(outline, quat);
	}
}
