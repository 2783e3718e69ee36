/*
 * Checks how the shared TenantAccessManager maps a tenant and connection type to an ODBCAccess,
 * using the config database that TestDb sets up, where each tenant's database is told apart by its
 * alive flag. Tests run in name order because the last one switches the manager to a config data
 * source found through JNDI.
 */
package com.re.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.spi.NamingManager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

// the web context test runs last: once set, the manager reads the config database through it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TenantAccessManagerTest {

	private static final TenantAccessManager MANAGER = TenantAccessManager.getInstance();

	@BeforeClass
	public static void startManager() throws Exception {
		TestDb.startManager();
	}

	/** The alive flag of the database that the tenant's access is on. */
	private static int alive(long tenantId, int connectionType) throws Exception {
		ODBCAccess db = MANAGER.getODBCAccess(tenantId, connectionType);
		try {
			ResultSet rs = db.Select("SELECT alive FROM dbalive");
			rs.next();
			return rs.getInt("alive");
		} finally {
			db.Disconnect();
		}
	}

	@Test
	public void routesEachConnectionTypeToTheTenantsDatabase() throws Exception {
		assertEquals(1, alive(7L, TenantAccessManager.READ_CONNECTION));
		assertEquals(1, alive(7L, TenantAccessManager.WRITE_CONNECTION));
		// Access 2 has no reports flag, so tenant 7 gets null for reports; likewise tenant 8 for
		// writes, and the unknown tenant 99 for reads.
		assertNull(MANAGER.getODBCAccess(7L, TenantAccessManager.REPORT_CONNECTION));

		assertEquals(2, alive(8L, TenantAccessManager.READ_CONNECTION));
		assertEquals(2, alive(8L, TenantAccessManager.REPORT_CONNECTION));
		assertNull(MANAGER.getODBCAccess(8L, TenantAccessManager.WRITE_CONNECTION));

		assertNull(MANAGER.getODBCAccess(99L, TenantAccessManager.READ_CONNECTION));
	}

	@Test
	public void tenantAddedAfterStartIsFoundOnFirstRequest() throws Exception {
		// Tenant 20 is added after the manager started; the test expects the first request to find
		// it on access 3, whose database has alive flag 2.
		TestDb.exec(TestDb.CONFIG, "INSERT INTO tenants (id, dbAccessId) VALUES (20, 3)");
		assertEquals(2, alive(20L, TenantAccessManager.READ_CONNECTION));
	}

	@Test
	public void webContextLooksTheConfigDatabaseUpByJndi() throws Exception {
		final MysqlDataSource config = new MysqlDataSource();
		config.setUrl(TestDb.url(TestDb.CONFIG));
		config.setUser("root");
		config.setPassword("");
		// what a web container supplies: a JNDI context that knows the config data source
		NamingManager.setInitialContextFactoryBuilder(env -> e -> (Context) Proxy.newProxyInstance(
				Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> "lookup".equals(method.getName()) && "java:comp/env/jdbc/scim".equals(args[0]) ? config : null));

		// The proxy context above returns the config data source only for a lookup of the primary
		// name and null for every other call; tenant 21 on access 2 must then resolve to alive
		// flag 1.
		TestDb.exec(TestDb.CONFIG, "INSERT INTO tenants (id, dbAccessId) VALUES (21, 2)");
		MANAGER.setConfigWebContextInformation("java:comp/env/jdbc/scim", "java:comp/env/jdbc/scim-backup");
		assertEquals(1, alive(21L, TenantAccessManager.READ_CONNECTION));
	}
}
