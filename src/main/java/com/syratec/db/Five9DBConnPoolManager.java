/*
 * Singleton that keeps one Five9DBConnPool per host and port, creating each one lazily on first
 * request. Every lookup stamps the pool's access time. A background thread wakes hourly, removes
 * pools that were marked obsolete on the previous pass and are still idle, and then marks the
 * current stale ones. setPoolsize sets a static size that only pools created afterwards use.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Five9DBConnPoolManager {
	private static LoggerI log = Log4jImp.getInstance();
	private ConcurrentMap<String, Five9DBConnPool> connPoolMap = new ConcurrentHashMap<String, Five9DBConnPool>();
	private final static Object CPOOL_LOCK = new Object();
	/**
	 * Shared by every pool created after it is set; pools that already exist keep their size.
	 */
	private static int POOLSIZE = 1;
	private volatile boolean STOP_STATE = false;
	private static final long CP_CLEANER_SLEEP_TIME = 3600 * 1000;
	private DBConnPoolCleaner connPoolCleanTimer;

	private Five9DBConnPoolManager() {
		log.debug("Creating DBConnectionPoolManager...");
		connPoolCleanTimer = new DBConnPoolCleaner();
		// The cleaner starts as soon as the singleton is first created through getInstance.
		connPoolCleanTimer.start();
	}

	private static class SingletonHolder {
		public final static Five9DBConnPoolManager INSTANCE = new Five9DBConnPoolManager();
	}

	protected ConcurrentMap<String, Five9DBConnPool> getConnectionPoolMap() {
		return connPoolMap;
	}

	protected void setPoolsize(int poolSize) {
		if (poolSize <= 0) {

			poolSize = 10;
		}
		// Adds twenty percent, rounded up: 10 becomes 10 + ceil(2.0) = 12, and 7 becomes 7 +
		// ceil(1.4) = 9.
		POOLSIZE = poolSize + (int) Math.ceil(.2 * poolSize);// adding 20% more than max connections
	}

	public static Five9DBConnPoolManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	protected ODBCDataSource getDataSource(DBHostInfo dbi) {
		return getDBConnectionPool(dbi).getDataSource();
	}

	public int getCount() {
		return connPoolMap.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Five9DBConnPool cp : connPoolMap.values()) {
			if (i == 0) {
				sb.append(String.format("{%s}", cp));
				i = 1;
			} else {
				sb.append(",").append(String.format("{%s}", cp));
			}
		}
		return sb.toString();
	}
	/**
	 * The interrupt wakes the cleaner from its sleep, and its loop then sees the flag and exits.
	 */
	protected void stop() {
		STOP_STATE = true;
		connPoolCleanTimer.interrupt();
	}
	
	protected Five9DBConnPool getDBConnectionPool(DBHostInfo dbi) {
		Five9DBConnPool dbCP =  getCachedEntry(dbi);
		// Stamping here, on every lookup, is what keeps a pool in use from being dropped by the
		// cleaner.
		dbCP.setLastAccessedTS(System.currentTimeMillis());
		return dbCP;
	}

	protected Five9DBConnPool getCachedEntry(DBHostInfo dbi) {
		String key = getDBKey(dbi);
		Five9DBConnPool dbcp = connPoolMap.get(key);
		if (dbcp == null) {
			// The second lookup under the lock ensures that concurrent first callers for one key
			// build only one pool.
			synchronized (CPOOL_LOCK) {
				dbcp = connPoolMap.get(key);
				if (dbcp == null) {
					dbcp = newPoolConnection(dbi);
					connPoolMap.put(key, dbcp);
				}
			}
		}
		return dbcp;
	}

	protected String getDBKey(Five9DBConnPool cp) {
		return getDBKey(cp.getDBHostInfo());
	}

	protected String getDBKey(DBHostInfo dbi) {
		// The schema name is not part of the key, so schemas on the same host and port share one
		// pool, for example under "dbhost_3306".
		return String.format("%s_%s", dbi.getDbHostName(), dbi.getPort());
	}

	protected Five9DBConnPool newPoolConnection(DBHostInfo dbi) {
		DatabaseAccess dba = create(dbi, POOLSIZE);
		return new Five9DBConnPool(dbi, dba, false);
	}

	protected static DatabaseAccess create(DBHostInfo serverInfo, int maxActive) {
		// keep at most half of the active connections idle
		int maxIdle = (int) Math.ceil(.5 * maxActive);
		DatabaseAccess dba = Five9DBConnPoolUtil.createDatabaseAccess(serverInfo, maxActive);
		dba.setMaxIdle(maxIdle);
		return dba;
	}

	protected void insert(Five9DBConnPool cp) {
		String key = getDBKey(cp);
		// Writes into the singleton's map, which is this instance's map.
		getInstance().getConnectionPoolMap().put(key, cp);
	}

	private class DBConnPoolCleaner extends Thread {
		List<String> listToRemove = null;

		public DBConnPoolCleaner() {
			super.setName("DBConnPOOL");
			listToRemove = new ArrayList<String>();
		}

		public void run() {
			// An exception, including the interrupt raised by stop, is logged, and the loop then
			// rechecks the flag.
			while (!STOP_STATE) {
				try {
					log.debug("Performing check on DBConnPool Mgr...");
					// Removal runs before marking, so a pool marked in one pass can go no sooner
					// than the next pass, an hour later.
					checkAndRemoveObsoleteEntry();
					markObsoleteEntry();
					Thread.sleep(CP_CLEANER_SLEEP_TIME);
				} catch (Exception e) {
					log.exception(e, "Connection pool cleaner thread interrupted:");
				}
			}
		}

		private void checkAndRemoveObsoleteEntry() {
			if (connPoolMap.size() > 0) {
				for (Five9DBConnPool cp : connPoolMap.values()) {
					if (cp.isToBeRemoved()) {
						listToRemove.add(getDBKey(cp));
					}
				}
				// Keys are collected first and removed afterwards, and the list is cleared for
				// reuse on the next pass.
				if (listToRemove.size() > 0) {
					for (String key : listToRemove) {
						log.debug("Remove obsolete connection pool %s", key);
						remove(key);
					}
					listToRemove.clear();
				}
			}
		}

		private void markObsoleteEntry() {
			if (connPoolMap.size() > 0) {
				for (Five9DBConnPool cp : connPoolMap.values()) {
					cp.checkAndMarkIfObsolete();
				}
			}
		}

		private void remove(String key) {
			try {
				// Only drops the map entry; a later lookup for the same key builds a new pool.
				connPoolMap.remove(key);
			} catch (Exception e) {
				log.exception(e, "Exception in removing %s", key);
			}
		}

	}
}
