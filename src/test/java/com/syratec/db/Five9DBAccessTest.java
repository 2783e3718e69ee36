/*
 * Checks the VCC-side lookups against TestDb's config database plus a separate VCC database:
 * tenant info read from config tenants 30 to 32, the host each tenant's domain currently uses, one
 * pool shared by schemas on the same host, and the CRM contact query. The service is initialised
 * once for the whole class.
 */
package com.syratec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.re.common.ODBCAccess;
import com.re.common.TestDb;

public class Five9DBAccessTest {

	private static final String VCC = "backend_test_vcc";
	private static final Five9DBAccessSvc SVC = Five9DBAccessSvc.getInstance();

	/**
	 * Domain alpha has no backup host; beta's latest HA operation is back to primary; gamma's is a
	 * switch to its backup host, whose provider is in data center 2, where the backup database
	 * server is.
	 */
	@BeforeClass
	public static void createVccDatabase() throws Exception {
		TestDb.startManager();
		// Tenants 30, 31 and 32 map to domains 1, 2 and 3 and to partitions 5, 6 and 7 of account
		// 1.
		TestDb.exec(TestDb.CONFIG, "INSERT INTO tenants (id, dbAccessId, name, five9domainid, five9partitionid, five9accountid) "
				+ "VALUES (30, 1, 'alpha.example', 1, 5, 1), (31, 1, 'beta.example', 2, 6, 1), (32, 1, 'gamma.example', 3, 7, 1)");
		// Partition 5's schema is TENANT_A, a database that exists, so alpha's host info names
		// something a connection can open.
		TestDb.createDatabase(VCC,
				"INSERT INTO account VALUES (1, 1)",
				"INSERT INTO contact VALUES (1, 'admin@example.com')",
				"INSERT INTO extents VALUES (1, 1 << 41)",
				"INSERT INTO tenant VALUES (5, 1, '" + TestDb.TENANT_A + "', 'ds1'), (6, 1, 'beta_db', 'ds1'), (7, 1, 'gamma_db', 'ds1')",
				"INSERT INTO domain VALUES (1, 'alpha.example', 1, NULL), (2, 'beta.example', 1, 2), (3, 'gamma.example', 1, 2)",
				"INSERT INTO partition_domains VALUES (5, 1), (6, 2), (7, 3)",
				"INSERT INTO provider VALUES (1, 'east', 1), (2, 'west', 2)",
				"INSERT INTO host VALUES (1, 'host1', 1), (2, 'host2', 2)",
				"INSERT INTO domain_host VALUES (1, 1), (2, 2)",
				"INSERT INTO ha_operation_types VALUES (1, 'SWITCH_TO_BACKUP'), (2, 'SWITCH_TO_PRIMARY')",
				"INSERT INTO ha_operations VALUES (1, 1, 1000), (2, 2, 2000), (3, 1, 3000)",
				"INSERT INTO ha_operation_domains VALUES (1, 2), (2, 2), (3, 3)",
				"INSERT INTO db_server VALUES (1, '127.0.0.1', 3306, 1), (2, 'localhost', 3307, 2)",
				"INSERT INTO primary_db_server VALUES (1, 2, 1)",
				"INSERT INTO data_source VALUES ('ds1', 1)",
				"INSERT INTO crm_field_info VALUES (1, 'first_name', 1), (2, 'last_name', 1), (3, 'email', 9)",
				"CREATE TABLE partition_5_crm_data LIKE partition_N_crm_data",
				"INSERT INTO partition_5_crm_data VALUES (100, 1, 'Ada'), (100, 2, 'Lovelace'), (100, 3, 'ada@example.com'), "
						+ "(101, 1, 'Bob'), (101, 3, 'bob@example.com')");
		SVC.init(new DBHostInfo("127.0.0.1", "3306", VCC, new DBCredential("root", "")), 5, 2);
	}

	private static String currentDatabase(ODBCAccess db) throws Exception {
		try {
			ResultSet rs = db.Select("SELECT DATABASE()");
			rs.next();
			return rs.getString(1);
		} finally {
			db.Disconnect();
		}
	}

	@Test
	public void tenantInfoComesFromTheConfigTenants() {
		Five9TenantInfo info = Five9TenantInfoManager.getInstance().getTenantInfo(30L);
		assertEquals("alpha.example", info.getName());
		assertEquals(1L, info.getFive9domainid());
		assertEquals(5L, info.getFive9partitionid());
		assertEquals(1L, info.getFive9accountid());
		// An unknown tenant yields null.
		assertNull(Five9TenantInfoManager.getInstance().getTenantInfo(99L));
	}

	@Test
	public void hostInfoFollowsTheDomainsActiveHost() {
		DBHostInfo alpha = Five9DBHostInfoManager.getInstance().getDBHostInfo(30L);
		assertEquals("127.0.0.1", alpha.getDbHostName());
		assertEquals("3306", alpha.getPort());
		assertEquals(TestDb.TENANT_A, alpha.getDbName());

		DBHostInfo beta = Five9DBHostInfoManager.getInstance().getDBHostInfo(31L);
		assertEquals("127.0.0.1", beta.getDbHostName());
		assertEquals("beta_db", beta.getDbName());

		// Gamma's only HA operation switches it to backup host 2, in data center 2, whose database
		// server is localhost on port 3307.
		DBHostInfo gamma = Five9DBHostInfoManager.getInstance().getDBHostInfo(32L);
		assertEquals("localhost", gamma.getDbHostName());
		assertEquals("3307", gamma.getPort());
	}

	@Test
	public void schemasOnOneHostShareAPool() throws Exception {
		DBHostInfo alpha = Five9DBHostInfoManager.getInstance().getDBHostInfo(30L);
		// The looked-up host info is given the VCC credential before connecting.
		alpha.setCredential(SVC.getVCCDBCredential());
		DBHostInfo other = new DBHostInfo("127.0.0.1", "3306", TestDb.TENANT_B, SVC.getVCCDBCredential());

		assertEquals(TestDb.TENANT_A, currentDatabase(SVC.getVccODBCAccessBySchema(alpha)));
		assertEquals(TestDb.TENANT_B, currentDatabase(SVC.getVccODBCAccessBySchema(other)));
		assertEquals(1, SVC.getPoolManager().getCount());
	}

	@Test
	public void contactQueryReadsTheCrmRecordWithTheEmail() throws Exception {
		long partition = Five9TenantInfoManager.getInstance().getTenantInfo(30L).getFive9partitionid();
		ODBCAccess vcc = SVC.getMainVccODBCAccess();
		try {
			vcc.CreatePrepareStatement(VccDBQuery.VCC_CONTACT_BY_EMAIL_QUERY);
			// The query takes the partition twice and then the email; Ada's record 100 has three
			// fields, so three name and data pairs come back, while Bob's record does not match.
			vcc.SetField(1, partition);
			vcc.SetField(2, partition);
			vcc.SetField(3, "ada@example.com");
			ResultSet rs = vcc.Select();
			Map<String, String> contact = new HashMap<String, String>();
			while (rs.next()) {
				contact.put(rs.getString("name"), rs.getString("data"));
			}
			assertEquals(3, contact.size());
			assertEquals("Ada", contact.get("first_name"));
			assertEquals("Lovelace", contact.get("last_name"));
			assertEquals("ada@example.com", contact.get("email"));

			// Only the email field is reset; the two partition fields stay bound from before, and
			// an unknown email returns no rows.
			vcc.SetField(3, "nobody@example.com");
			assertFalse(vcc.Select().next());
		} finally {
			vcc.Disconnect();
		}
	}
}
