package com.re.common;

import java.sql.Connection;

public class ConnectionsManager {
	
	private DatabaseAccess masterAccess; 
	private ODBCDataSource connectionsManager;
	
	public ConnectionsManager(DatabaseAccess masterAccess, String dummyForKnownIssue) {

		this.masterAccess = masterAccess;
	
		connectionsManager = new ODBCDataSource();
		
		// When this class is used for the master database, the indicator below is Master.
		if (this.masterAccess != null) {
			connectionsManager.createDataSource(this.masterAccess, ODBCDataSource.CONNECTION_MASTER);
		}
	}
	
	public Connection getActiveConnection() {
		return connectionsManager.getActiveConnection();
	}

	public boolean isMasterActive() {
		return connectionsManager.isMasterActive();
	}

}
