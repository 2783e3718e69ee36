/*
 * Wraps one pooled ODBCDataSource built from a DatabaseAccess for a given host, and tracks when it
 * was last used. The pool manager stamps the access time on every lookup, and its cleaner thread
 * uses the two-step obsolete check here to decide when to drop the pool. The flag passed at
 * construction is reported by isBypassedCleaner.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public class Five9DBConnPool {
	
	private static LoggerI log = Log4jImp.getInstance();
	private ODBCDataSource dataSource = null;
	private DatabaseAccess databaseAccess1 = null;
	/**
	 * One hour; a pool is obsolete once it has gone this long without a recorded access.
	 */
	private static final long TIME_TO_REMOVE_IN_MS = 3600 * 1000;
	private boolean bToBeRemoved = false;
	private boolean bBypassedCleaner = true;

	protected DBHostInfo serverInfo = null;
	/**
	 * -1 until the first access is recorded, so a pool that was never stamped counts as obsolete
	 * on its first check.
	 */
	protected long lastAccessedTS = -1;
	
	public static Five9DBConnPool newConnPool(DBHostInfo serverDBInfo, DatabaseAccess databaseAccess1, boolean bBypassedCleaner)
	{
		return new Five9DBConnPool(serverDBInfo, databaseAccess1, bBypassedCleaner);
	}
	/**
	 * Stores the serverInfo and databaseAccess values and creates the data source.
	 *
	 * @param serverInfo
	 * @param databaseAccess
	 * @param bBypassedCleaner
	 */
	public Five9DBConnPool(DBHostInfo serverInfo, DatabaseAccess databaseAccess, boolean bBypassedCleaner) {
		super();
		this.serverInfo = serverInfo;
		this.databaseAccess1 = databaseAccess;
		this.bBypassedCleaner = bBypassedCleaner;
		init();
	}
	
	// the second DatabaseAccess is not used
	public Five9DBConnPool(DBHostInfo serverInfo, DatabaseAccess databaseAccess1, DatabaseAccess databaseAccess2, boolean bBypassedCleaner) {
		super();
		this.serverInfo = serverInfo;
		this.databaseAccess1 = databaseAccess1;
		this.bBypassedCleaner = bBypassedCleaner;
		init();
	}
	
	/**
	 * Loads the MySQL driver class before building the data source. If loading fails, the error is
	 * logged and dataSource stays null.
	 */
	private void init() {

		try {
			Class.forName("com.mysql.jdbc.Driver");
			dataSource = new ODBCDataSource();
			log.debug("DBConnectionPool: creating connection pool(%s) for %s:%s\n",
					databaseAccess1.getMaxActive(), serverInfo.getDbHostName(), serverInfo.getPort());
			// Without a DatabaseAccess the data source object exists, but createDataSource is
			// never called on it.
			if (databaseAccess1 != null)
				dataSource.createDataSource(databaseAccess1, ODBCDataSource.CONNECTION_MASTER);
		} catch (ClassNotFoundException e) {
			log.exception(e, "Failed to create JDBC Connection pool for %s:%s", serverInfo.getDbHostName(), serverInfo.getPort());
		}
	}
	/**
	 * Returns the data source of this pool.
	 *
	 * @return  ODBCDataSource
	 */
	public ODBCDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public String toString() {
		return String.format("host:%s,port:%s", serverInfo.getDbHostName(), serverInfo.getPort());
	}

	public long getLastAccessedTS() {
		return lastAccessedTS;
	}

	public void setLastAccessedTS(long lastAccessedTS) {
		this.lastAccessedTS = lastAccessedTS;
	}

	/**
	 * Compares the current time with the last access plus one hour. A true result also sets the
	 * removal flag, and nothing in this class clears that flag again.
	 */
	public boolean checkAndMarkIfObsolete() {
		if (System.currentTimeMillis() > getLastAccessedTS() + TIME_TO_REMOVE_IN_MS) {
			bToBeRemoved = true;
			return true;
		}
		return false;
	}

	public boolean isToBeRemoved() {
		// True only when an earlier check already marked the pool and it is still stale now. A
		// pool marked at one cleaner pass but accessed before the next one is therefore kept.
		if (!bToBeRemoved || !checkAndMarkIfObsolete()) 
			return false;
		return true;
	}

	public boolean isBypassedCleaner() {
		return bBypassedCleaner;
	}
	
	public DBHostInfo getDBHostInfo() {
		return serverInfo;
	}
}
