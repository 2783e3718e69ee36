package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;

public class Five9DBAccessSvc {

	private DBHostInfo vccPrimaryDBHostInfo = null;
	private DBHostInfo vccSecondaryDBHostInfo = null;
	private int vccMainDBMaxPoolSize = 100;
	private volatile Five9DBConnPool mainVccDBConnPool = null;
	private Object VCCDB_LOCK = new Object();
	/**
	 * Loading this class creates the pool manager singleton, which starts its cleaner thread.
	 */
	private static Five9DBConnPoolManager poolManager = Five9DBConnPoolManager.getInstance();
	private int poolsize = 10;

	private Five9DBAccessSvc() {
	}


	private static class SingletonHolder {
		public final static Five9DBAccessSvc INSTANCE = new Five9DBAccessSvc();
	}

	public static Five9DBAccessSvc getInstance() {
		return SingletonHolder.INSTANCE;
	}
	/**
	 * Initializes with a primary host only, without a secondary host.
	 *
	 * @param vccPrimaryInfo
	 * @param maxVccMainPoolSize
	 * @param pSize
	 */
	public void init(DBHostInfo vccPrimaryInfo, int maxVccMainPoolSize, int pSize) {
		init(vccPrimaryInfo, null, maxVccMainPoolSize, pSize);
	}
		
	/**
	 * Sets the primary and secondary host info and the pool sizes; non-positive sizes fall back to defaults.
	 *
	 * @param vccPrimaryInfo
	 * @param vccSecondaryInfo
	 * @param maxVccMainPoolSize
	 * @param pSize
	 */
	public void init(DBHostInfo vccPrimaryInfo, DBHostInfo vccSecondaryInfo, int maxVccMainPoolSize, int pSize) {
		this.vccPrimaryDBHostInfo = vccPrimaryInfo;
		this.vccSecondaryDBHostInfo = vccSecondaryInfo;
		if (maxVccMainPoolSize <= 0) {
			this.vccMainDBMaxPoolSize = 100;
		} else {
			this.vccMainDBMaxPoolSize = maxVccMainPoolSize;
		}
		if (pSize <= 0) {
			this.poolsize = 10;
		} else {
			this.poolsize = pSize;
		}
		// The manager adds 20% to this size, and only pools it creates after this call use it.
		poolManager.setPoolsize(this.poolsize);
	}

	public DBHostInfo getPrimaryVccDBHostInfo() {
		return this.vccPrimaryDBHostInfo;
	}

	/**
	 * Returns an ODBCAccess connected to the main VCC pool, creating the pool on first use.
	 *
	 * @return  ODBCAccess
	 */
	public ODBCAccess getMainVccODBCAccess() {
		// This is double-checked locking. The field is volatile so other threads never see a
		// half-built pool. The pool is built once, so later init calls do not change it.
		if (mainVccDBConnPool == null) {
			synchronized (VCCDB_LOCK) {
				if (mainVccDBConnPool == null) {
					// This requires init to have set a primary host with a credential.
					DatabaseAccess dba = Five9DBConnPoolUtil.createDatabaseAccessWithSchema(vccPrimaryDBHostInfo, vccMainDBMaxPoolSize);
					// Idle connections are capped at 10, or at the pool size if that is smaller:
					// 100 gives 10, 5 gives 5.
					dba.setMaxIdle(Math.min(10, vccMainDBMaxPoolSize));
					mainVccDBConnPool = Five9DBConnPool.newConnPool(vccPrimaryDBHostInfo, dba, true);
				}
			}
		}
		ODBCAccess odbc = new ODBCAccess();
		odbc.ConnectToDataSource(mainVccDBConnPool.getDataSource());
		return odbc;
	}

	/**
	 * Returns an ODBCAccessEx connected to the pooled data source of the given host, using its schema.
	 *
	 * @param ti
	 * @return  ODBCAccess
	 */
	public ODBCAccess getVccODBCAccessBySchema(DBHostInfo ti) {
		ODBCAccessEx odbc = new ODBCAccessEx();
		// The manager keys pools by host and port only. Hosts on the same server therefore share a
		// pool, and the schema is chosen here by name.
		odbc.ConnectToDataSource(poolManager.getDataSource(ti), ti.getDbName());
		return odbc;
	}
	
	/**
	 * Stops the pool manager's cleaner.
	 */
	public void setStopState() {
		poolManager.stop();
	}
	
	/**
	 * Returns the Five9DBConnPoolManager.
	 *
	 * @return  Five9DBConnPoolManager
	 */
	public Five9DBConnPoolManager getPoolManager() {
		return poolManager;
	}
	
	/**
	 * Returns the credential of the primary host.
	 *
	 * @return  DBCredential
	 */
	public DBCredential getVCCDBCredential(){
		return vccPrimaryDBHostInfo.getCredential();
	}
}
