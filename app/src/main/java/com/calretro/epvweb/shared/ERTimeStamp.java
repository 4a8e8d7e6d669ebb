package com.calretro.epvweb.shared;

/**
 * A point in time, in milliseconds; Elapsed is the time since the last Update (or creation).
 */
public class ERTimeStamp {
	long m_lTime;

	public ERTimeStamp() {
		Update();
	}

	public void Update() {
		m_lTime = System.currentTimeMillis();
	}

	public long Elapsed() {
		return System.currentTimeMillis() - m_lTime;
	}
}
