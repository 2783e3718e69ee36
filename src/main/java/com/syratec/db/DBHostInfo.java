/*
 * Describes one MySQL server as a host, port and schema name, plus an optional credential. The
 * values come either from the separate constructor arguments or from a JDBC URL. Equality and
 * hashing use only host, port and schema, so two instances with different credentials still
 * compare equal and share a hash bucket.
 */
package com.syratec.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBHostInfo {
	private static final String URL_PATTERN = "^jdbc:mysql://(.*?):(.*?)/([^?]*)";
	
	private String dbHostName;
	private String dbPort;
	private String dbName;
	private DBCredential credential;

	public DBHostInfo(String vccDBConnectionUrl) {
		Pattern p = Pattern.compile(URL_PATTERN);
		Matcher m = p.matcher(vccDBConnectionUrl);
		// When the URL does not match, for example when it has no port or no slash, all three
		// fields stay null and the credential is never set by this constructor.
		if (m.find()) {
			dbHostName = m.group(1);
			dbPort = m.group(2);
			dbName = m.group(3);
		}
	}

	public DBHostInfo(String dbHostName, String dbPort, String dbName) {
		super();
		this.dbHostName = dbHostName;
		this.dbPort = dbPort;
		this.dbName = dbName;
	}

	public DBHostInfo(String dbHostName, String dbPort, String dbName, DBCredential credential) {
		super();
		this.dbHostName = dbHostName;
		this.dbPort = dbPort;
		this.dbName = dbName;
		this.credential = credential;
	}

	public String getDbName() {
		return dbName;
	}
	
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	
	public String getDbHostName() {
		return dbHostName;
	}
	
	public void setDbHostName(String dbHostName) {
		this.dbHostName = dbHostName;
	}
	
	public String getPort() {
		return dbPort;
	}
	
	public void setPort(String dbPort) {
		this.dbPort = dbPort;
	}

	public DBCredential getCredential() {
		return credential;
	}

	public void setCredential(DBCredential credential) {
		this.credential = credential;
	}

	@Override
	public String toString() {
		// Prints the credential's user name only; when no credential is set it prints a fixed
		// placeholder.
		return String.format("host:%s, port:%s, dbName:%s userName:%s", dbHostName, dbPort, dbName, credential != null? credential.getUserName() : "no userName found!");
	}

	@Override
	public int hashCode() {
		// The credential is left out of the hash to stay consistent with equals below.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dbHostName == null) ? 0 : dbHostName.hashCode());
		result = prime * result + ((dbPort == null) ? 0 : dbPort.hashCode());
		result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DBHostInfo))
			return false;
		DBHostInfo other = (DBHostInfo) obj;
		if (dbHostName == null) {
			if (other.dbHostName != null)
				return false;
		} else if (!dbHostName.equals(other.dbHostName))
			return false;
		if (dbPort == null) {
			if (other.dbPort != null)
				return false;
		} else if (!dbPort.equals(other.dbPort))
			return false;
		if (dbName == null) {
			if (other.dbName != null)
				return false;
		} else if (!dbName.equals(other.dbName))
			return false;
		return true;
	}
}
