/*
 * Pairs a user name with a password, both fixed at construction and exposed read-only through
 * getters.
 */
package com.syratec.db;

public class DBCredential {
	private String userName;
	private String password;

	public DBCredential(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
