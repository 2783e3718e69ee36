/*
 * Holds the connection and pool settings of one database. The constructor fixes every value and
 * getters read them back; only maxIdle can change afterwards, through setMaxIdle.
 */
package com.re.common;

/**
 * Connection settings of one database: its JDBC URL (name), credentials and pool sizes.
 *
 * @see         ODBCDataSource
 */
public class DatabaseAccess {

	private int id;
	private String name;
	private String username;
	private String password;
	private int maxActive;
	private int maxIdle;
	private int initialSize;
	private int maxWait;
	private int minIdle;
	private int removeAbandonedTimeout;

	/**
	 * Stores each argument as given, without validation, so null strings or negative or
	 * inconsistent pool sizes pass through unchanged.
	 */
	public DatabaseAccess(int id, String name, String username, String password, int maxActive, int maxIdle,
			int initialSize, int maxWait, int minIdle, int removeAbandonedTimeout) {
		this.id = id;
		this.name = name;
		this.username = username;
		this.password = password;
		this.maxActive = maxActive;
		this.maxIdle = maxIdle;
		this.initialSize = initialSize;
		this.maxWait = maxWait;
		this.minIdle = minIdle;
		this.removeAbandonedTimeout = removeAbandonedTimeout;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	/**
	 * Lets a caller change the idle limit after construction, with no check against minIdle or
	 * maxActive.
	 */
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getInitialSize() {
		return initialSize;
	}

	public int getMaxWait() {
		return maxWait;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public int getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}
}
