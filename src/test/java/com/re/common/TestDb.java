package com.re.common;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * Test helper: the local MariaDB that start-db.sh starts (root, no password),
 * databases made with the shipped schema, and one started TenantAccessManager per JVM.
 */
public class TestDb {

	public static final String CONFIG = "backend_test_config";
	public static final String TENANT_A = "backend_test_a";
	public static final String TENANT_B = "backend_test_b";

	private static boolean managerStarted = false;

	public static String url(String db) {
		return "jdbc:mysql://127.0.0.1:3306/" + db;
	}

	public static Connection connect(String db) throws SQLException {
		// allowMultiQueries lets exec run the whole schema file as one statement.
		return DriverManager.getConnection(url(db) + "?allowMultiQueries=true", "root", "");
	}

	public static void exec(String db, String... sql) throws SQLException {
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			for (String q : sql) {
				s.execute(q);
			}
		}
	}

	/** Creates the database anew with the shipped schema, then runs the given statements in it. */
	public static void createDatabase(String db, String... sql) throws SQLException {
		// The empty name connects with no default database, which is needed while the database
		// does not exist yet.
		exec("", "DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db);
		try (Scanner schema = new Scanner(TestDb.class.getResourceAsStream("/schema.sql"), "UTF-8")) {
			// With the \A delimiter, next() returns the whole schema file as one string.
			exec(db, schema.useDelimiter("\\A").next());
		}
		exec(db, sql);
	}

	/**
	 * Config database with dbaccess 1 (itself: read, write, reports), 2 (TENANT_A: read, write)
	 * and 3 (TENANT_B: read, reports); tenants -1 on 1, 7 on 2 and 8 on 3; the alive flag is 1 in
	 * TENANT_A and 2 in TENANT_B. Starts the manager on it as Main does, once.
	 */
	public static synchronized void startManager() throws Exception {
		// The manager is a singleton, so it is started only once and later callers reuse the
		// databases made here.
		if (managerStarted) {
			return;
		}
		createDatabase(TENANT_A, "INSERT INTO dbalive VALUES ('San Diego', 1)");
		createDatabase(TENANT_B, "INSERT INTO dbalive VALUES ('San Diego', 2)");
		createDatabase(CONFIG,
				"INSERT INTO dbaccess (dbAccessId, masterURI, dbUsername, dbPassword, useRead, useWrite, useReports) VALUES "
						+ "(1, '" + url(CONFIG) + "', 'root', '', 1, 1, 1), "
						+ "(2, '" + url(TENANT_A) + "', 'root', '', 1, 1, 0), "
						+ "(3, '" + url(TENANT_B) + "', 'root', '', 1, 0, 1)",
				"INSERT INTO tenants (id, dbAccessId) VALUES (-1, 1), (7, 2), (8, 3)");
		TenantAccessManager manager = TenantAccessManager.getInstance();
		manager.setConfigDataSourceInformation(url(CONFIG), null, "root", "");
		manager.start();
		// The config access may not be loaded yet when start returns. Tenant -1, which is on the
		// config database itself, is polled for up to 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		ODBCAccess config;
		while ((config = manager.getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION)) == null) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("TenantAccessManager did not load the config database");
			}
			Thread.sleep(100);
		}
		// The access is only a probe, so it is given back at once.
		config.Disconnect();
		managerStarted = true;
	}

	/** Collects what is logged through log4j until stopCapture. */
	public static StringWriter captureLog() {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		// The name lets stopCapture remove exactly this appender.
		appender.setName("capture");
		Logger.getRootLogger().addAppender(appender);
		return out;
	}

	public static void stopCapture() {
		Logger.getRootLogger().removeAppender("capture");
	}
}
