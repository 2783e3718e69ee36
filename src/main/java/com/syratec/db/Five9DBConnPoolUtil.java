package com.syratec.db;

import com.re.common.DatabaseAccess;

public class Five9DBConnPoolUtil {

    public static DatabaseAccess createDatabaseAccess(DBHostInfo serverInfo,int maxActive) {
		StringBuilder sb = new StringBuilder();
    	sb.append("jdbc:mysql://").append(serverInfo.getDbHostName())
    		.append(":").append(serverInfo.getPort());
		String url = sb.toString();
		// Requires a non-null credential on serverInfo. The remaining numeric arguments are passed
		// through unchanged.
		return new DatabaseAccess(1, url, serverInfo.getCredential().getUserName(), serverInfo.getCredential().getPassword(), maxActive, 1, 1, 30 * 1000, 1, 3 * 60 * 1000);
	}

    public static DatabaseAccess createDatabaseAccessWithSchema(DBHostInfo serverInfo,int maxActive) {
		StringBuilder sb = new StringBuilder();
    	sb.append("jdbc:mysql://").append(serverInfo.getDbHostName())
    		.append(":").append(serverInfo.getPort())
    		.append("/").append(serverInfo.getDbName());
		String url = sb.toString();
		return new DatabaseAccess(1, url, serverInfo.getCredential().getUserName(), serverInfo.getCredential().getPassword(), maxActive, 1, 1, 30 * 1000, 1, 3 * 60 * 1000);
	}

}
