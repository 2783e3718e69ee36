package com.re.common;

import java.sql.Connection;

public class ConnectionsManager {
	
	private DatabaseAccess masterAccess; 
	private ODBCDataSource dataSource;
	
	public ConnectionsManager(DatabaseAccess masterAccess, String dummyForKnownIssue) {

		this.masterAccess = masterAccess;
	
		// With a null masterAccess the data source is still created, but createDataSource is never
		// called on it.
		dataSource = new ODBCDataSource();
		
		// When this class is used for the master database, the indicator below is Master.
		if (this.masterAccess != null) {
			dataSource.createDataSource(this.masterAccess, ODBCDataSource.CONNECTION_MASTER);
		}
	}
	
	public Connection getActiveConnection() {
		return dataSource.getActiveConnection();
	}

	public boolean isMasterActive() {
		return dataSource.isMasterActive();
	}

}
