/*
 * Times database work and writes one debug line when profiling is on and the time reaches a
 * threshold. Callers take a stamp from startTimer before the work and pass it to a log method
 * afterwards, often from a finally block.
 */
package com.re.common;

import com.syratec.db.profiling.DbProfilerInfo;
import com.syratec.db.profiling.DbProfilerSvc;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public class DbLogUtil {
	private static LoggerI LOG = Log4jImp.getInstance();

	/**
	 * Fetched once at class load; every check reads this object for the on switch, the threshold
	 * and the column width.
	 */
	private static DbProfilerInfo dbProfilerInfo = DbProfilerSvc.getInstance().getProfilerInfo();

	protected static long startTimer() {
		return System.currentTimeMillis();
	}

	private static long elapsedTime(long startTime) {
		return System.currentTimeMillis() - startTime;
	}

	protected static void logQryElapsedTime(String type, Long tenantId, String qry, long startTime) {
		if (dbProfilerInfo.isProfileEnable()) {
			long elapsedTime = elapsedTime(startTime);
			// With a threshold of 100, a 40 ms query logs nothing and a 250 ms one is logged.
			if(elapsedTime <  dbProfilerInfo.getPrintProfileMillis()) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			if (tenantId != null) {
				sb.append("tenantId[").append(tenantId).append("] ");
			}
			if (qry != null) {
				sb.append("query[").append(qry).append("]");
			}

			LOG.debug("%s: %s - %s - %s: %s", DbProfilerInfo.PROFILE_DB_ET, formatTime(elapsedTime), Thread.currentThread().getName(), type,
					sb.toString());
		}
	}

	protected static void logConnElapsedTime(String tenantName, long startTime, int logId) {
		if (dbProfilerInfo.isProfileEnable()) {
			long elapsedTime = elapsedTime(startTime);
			if(elapsedTime <  dbProfilerInfo.getPrintProfileMillis()) {
				return;
			}

			// logId is printed under the poolSize label.
			LOG.debug("%s: %s - %s - %s: poolSize[%d] testWhileIdle[%s]", DbProfilerInfo.PROFILE_DB_ET, formatTime(elapsedTime),
					Thread.currentThread().getName(), tenantName, logId, dbProfilerInfo.isTestWhileIdle());
		}
	}

	protected static void logConnNPElapsedTime(String dbName, long startTime) {
		if (dbProfilerInfo.isProfileEnable()) {
			long elapsedTime = elapsedTime(startTime);
			if(elapsedTime <  dbProfilerInfo.getPrintProfileMillis()) {
				return;
			}

			LOG.debug("%s: %s - %s - %s", DbProfilerInfo.PROFILE_DB_ET, formatTime(elapsedTime), Thread.currentThread().getName(), dbName);
		}
	}

	private static String formatTime(long elapsedTime) {
		// Pads the number on the right to the configured width, so a width of 6 turns 42 into "42
		// ".
		return String.format("%-" + dbProfilerInfo.getETFormatSpaceCount() + "d", elapsedTime);
	}

}
