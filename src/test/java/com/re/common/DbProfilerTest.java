/*
 * Checks that queries reach the log only from the profiler's print threshold on: at the default
 * threshold the profile marker is absent, and at zero both the elapsed time and the query text
 * appear.
 */
package com.re.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

import com.syratec.db.profiling.DbProfilerInfo;
import com.syratec.db.profiling.DbProfilerSvc;

public class DbProfilerTest {

	@Test
	public void queriesAreLoggedFromTheThresholdOn() throws Exception {
		DbProfilerInfo info = DbProfilerSvc.getInstance().getProfilerInfo();
		ODBCAccess db = new ODBCAccess();
		db.setConnection(TestDb.connect(""), "test");
		StringWriter log = TestDb.captureLog();
		try {
			db.Select("SELECT 1 AS fast");
			assertFalse(log.toString().contains(DbProfilerInfo.PROFILE_DB_ET));

			info.setPrintProfileMillis(0);
			db.Select("SELECT 2 AS profiled");
		} finally {
			// The profiler info is shared, so the default, read from a fresh instance, is put
			// back.
			info.setPrintProfileMillis(new DbProfilerInfo().getPrintProfileMillis());
			TestDb.stopCapture();
			db.Disconnect();
		}
		assertTrue(log.toString(), log.toString().contains("elapsedTime: "));
		assertTrue(log.toString(), log.toString().contains("Select: query[SELECT 2 AS profiled]"));
	}
}
