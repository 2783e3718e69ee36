/*
 * Exercises ODBCAccess on an item table reached through a master ODBCDataSource: prepared
 * statements with typed fields, plain selects, InsertUpdate's return codes, batches, manual
 * transactions and the execute callback. The data source is built once per class, and each test
 * empties the table and takes a new connection, which is released after it.
 */
package com.re.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ODBCAccessTest {

	private static final String DB = "backend_test_odbc";
	private static ODBCDataSource source;
	private ODBCAccess db;

	@BeforeClass
	public static void createDataSource() throws Exception {
		// Recreates the database from the shipped schema plus the item table, so every run starts
		// from the same state.
		TestDb.createDatabase(DB, "CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(64), qty BIGINT, price DOUBLE)");
		source = new ODBCDataSource();
		source.createDataSource(new DatabaseAccess(1, TestDb.url(DB), "root", "", 5, 5, 1, 30000, 1, 60),
				ODBCDataSource.CONNECTION_MASTER);
	}

	@Before
	public void connect() throws Exception {
		TestDb.exec(DB, "DELETE FROM item");
		db = new ODBCAccess();
		assertTrue(db.ConnectToDataSource(source));
	}

	@After
	public void disconnect() {
		db.Disconnect();
	}

	/**
	 * Leaves a prepared insert with all four fields set for the caller to run; for example, id 3
	 * gives name item3, qty 30 and price 3.5.
	 */
	private void prepareInsert(int id) {
		db.CreatePrepareStatement("INSERT INTO item (id, name, qty, price) VALUES (?, ?, ?, ?)");
		db.SetField(1, id);
		db.SetField(2, "item" + id);
		db.SetField(3, Long.valueOf(id * 10L));
		db.SetField(4, Double.valueOf(id + 0.5));
	}

	private int countRows() throws SQLException {
		ResultSet rs = db.Select("SELECT COUNT(*) FROM item");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void preparedInsertIsSelectedBack() throws Exception {
		prepareInsert(3);
		assertEquals(1, db.InsertUpdate());

		db.CreatePrepareStatement("SELECT name, qty, price FROM item WHERE id = ?");
		db.SetField(1, 3);
		ResultSet rs = db.Select();
		assertTrue(rs.next());
		assertEquals("item3", rs.getString("name"));
		assertEquals(30L, rs.getLong("qty"));
		assertEquals(3.5, rs.getDouble("price"), 0.0);

		rs = db.Select("SELECT id FROM item WHERE name = 'item3'");
		assertTrue(rs.next());
		assertEquals(3, rs.getInt("id"));
	}

	@Test
	public void insertUpdateReturnsCountOrErrorCode() {
		prepareInsert(1);
		assertEquals(1, db.InsertUpdate());
		// Running the same insert again breaks the primary key, which InsertUpdate reports as -2;
		// a missing table gives -1, as does an access with no connection.
		assertEquals(-2, db.InsertUpdate());
		prepareInsert(2);
		db.InsertUpdate();
		db.CreatePrepareStatement("UPDATE item SET qty = 0");
		assertEquals(2, db.InsertUpdate());
		db.CreatePrepareStatement("UPDATE no_such_table SET qty = 0");
		assertEquals(-1, db.InsertUpdate());
		assertEquals(-1, new ODBCAccess().InsertUpdate());
	}

	@Test
	public void batchInsertsEveryRow() throws Exception {
		db.CreatePrepareStatement("INSERT INTO item (id, name) VALUES (?, ?)");
		for (int id = 1; id <= 3; id++) {
			db.SetField(1, id);
			db.SetField(2, "item" + id);
			assertEquals(1, db.addBatch());
		}
		// executeBatch returns 1 here rather than the 3 rows inserted, so the rows are counted
		// separately.
		assertEquals(1, db.executeBatch());
		assertEquals(3, countRows());
	}

	@Test
	public void rollbackDropsAndCommitKeepsTheTransaction() throws Exception {
		// With auto-commit still on, commit reports false.
		assertFalse(db.commit());
		assertTrue(db.setAutoCommit(false));
		try {
			prepareInsert(1);
			assertEquals(1, db.InsertUpdate());
			assertTrue(db.rollback());
			assertEquals(0, countRows());

			prepareInsert(2);
			assertEquals(1, db.InsertUpdate());
			assertTrue(db.commit());
		} finally {
			db.setAutoCommit(true);
		}
		ODBCAccess other = new ODBCAccess();
		// A separate connection sees only the committed row 2, which shows that row 1 was rolled
		// back and the commit reached the database.
		other.setConnection(TestDb.connect(DB), "other");
		ResultSet rs = other.Select("SELECT id FROM item");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt("id"));
		other.Disconnect();
	}

	@Test
	public void callbackCannotCloseTheConnection() throws Exception {
		int inserted = db.execute(con -> {
			try (Statement s = con.createStatement()) {
				int n = s.executeUpdate("INSERT INTO item (id) VALUES (5)");
				// The test expects the access to keep working after the callback closes the
				// connection it was given.
				con.close();
				return n;
			}
		});
		assertEquals(1, inserted);
		assertEquals(1, countRows());
	}

	@Test(expected = SQLException.class)
	public void callbackNeedsAConnection() throws Exception {
		// A fresh access without a connection makes execute throw SQLException.
		new ODBCAccess().execute(con -> null);
	}
}
