package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Vector3f;

/**
 * One pointer (mouse or finger). vCoords[which][space]: which is 0 where it went down, 1 where it
 * is now, 2 where it was before; space is 0 framebuffer pixels, 1 normalised (-1..1, y up), 2
 * pixels from the centre through the inverse orientation, 3 normalised through it.
 */
public class ERTouch {
	public Vector3f[][] vCoords = new Vector3f[3][4];
	public boolean bDragging = false;
	public boolean bClicking = false;
	/** When it went down (ms of the view's global time stamp). */
	public long global_ms = 0;

	public ERTouch() {
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				vCoords[i][j] = new Vector3f();
	}

	public Vector3f Down(int space) {
		return vCoords[0][space];
	}

	public Vector3f Current(int space) {
		return vCoords[1][space];
	}

	public Vector3f Previous(int space) {
		return vCoords[2][space];
	}

	public void TimeStamp(long t) {
		global_ms = t;
	}
}
