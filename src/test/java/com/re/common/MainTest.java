/*
 * Checks that Main.checkConnection, run for tenant 7's read access once the shared manager has
 * started, logs the alive flag 1 of the tenant A database.
 */
package com.re.common;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class MainTest {

	@Test
	public void checkConnectionLogsTheAliveFlag() throws Exception {
		TestDb.startManager();
		StringWriter log = TestDb.captureLog();
		try {
			Main.checkConnection(7L, TenantAccessManager.READ_CONNECTION);
		} finally {
			TestDb.stopCapture();
		}
		assertTrue(log.toString(), log.toString().contains("checkConnection:: CONENCTED TO DB [Master Database]: [1]"));
	}
}
