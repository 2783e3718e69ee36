/*
 * Lazily created singleton holding the current profiler settings: it starts with a default
 * DbProfilerInfo, and init swaps that object for every getInstance caller.
 */
package com.syratec.db.profiling;

public class DbProfilerSvc {

	private DbProfilerInfo dbProfInfo = null;

	private DbProfilerSvc() {
		dbProfInfo = new DbProfilerInfo();
	}

	private static class SingletonHolder {
		public static final DbProfilerSvc INSTANCE = new DbProfilerSvc();
	}

	public static DbProfilerSvc getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * A null argument is stored too, and getProfilerInfo then returns null.
	 */
	public void init( DbProfilerInfo dbProfInfo){
		this.dbProfInfo = dbProfInfo;
	}

	public DbProfilerInfo getProfilerInfo() {
		return dbProfInfo;
	}
}
