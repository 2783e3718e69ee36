/*
 * Holds mutable database-profiling settings with defaults: profiling on, test-while-idle on, print
 * threshold 15000 and elapsed-time format width 6, plus a shared key constant; each getter and
 * setter pair reads or writes one field.
 */
package com.syratec.db.profiling;

public class DbProfilerInfo {
	private boolean isTestWhileIdle = true;
	public static final String PROFILE_DB_ET = "elapsedTime";
	private boolean isProfileEnable = true;
	private int etFormatSpaceCount = 6;
	private long minTimeToPrintDbProfile = 15000;


	public boolean isProfileEnable() {
		return isProfileEnable;
	}

	public void setProfileEnable(boolean isProfileEnable) {
		this.isProfileEnable = isProfileEnable;
	}

	public long getPrintProfileMillis() {
		return minTimeToPrintDbProfile;
	}

	/**
	 * Any value is stored as is, including zero or negative, since no range check is made.
	 */
	public void setPrintProfileMillis( long minTimeToPrintDbProfile ) {
		this.minTimeToPrintDbProfile = minTimeToPrintDbProfile;
	}

	public boolean isTestWhileIdle() {
		return isTestWhileIdle;
	}

	public void setTestWhileIdle(boolean isTestWhileIdle) {
		this.isTestWhileIdle = isTestWhileIdle;
	}

	public void setETFormatSpaceCount(int etFormatSpaceCount) {
		this.etFormatSpaceCount = etFormatSpaceCount;
	}

	public int getETFormatSpaceCount() {
		return this.etFormatSpaceCount;
	}
}
