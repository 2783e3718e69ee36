/*
 * Holds the settings for a database connection pool as a plain mutable bean, with each value
 * starting at a built-in default. Callers change values through the setters and read them through
 * the getters. toString gives a one-line summary for logging. The setters store whatever they are
 * given without checking it, so a negative or zero interval reaches the caller unchanged.
 */
package com.syratec.db;

public class DSPropertyInfo {
	/**
	 * Boolean accessors use the get prefix rather than is, so anything that finds properties by
	 * reflection must expect getX for these flags.
	 */
	public boolean getTestWhileIdle() {
		return testWhileIdle;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public boolean getTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public boolean getTestOnReturn() {
		return testOnReturn;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public int getValidationInterval() {
		return validationInterval;
	}

	/**
	 * Stores the value as is, with no range check.
	 */
	public void setValidationInterval(int validationInterval) {
		this.validationInterval = validationInterval;
	}

	public int getValidationIntervalTimeout() {
		return validationIntervalTimeout;
	}

	public void setValidationIntervalTimeout(int validationIntervalTimeout) {
		this.validationIntervalTimeout = validationIntervalTimeout;
	}

	public int getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public boolean getRemoveAbandoned() {
		return removeAbandoned;
	}

	public void setRemoveAbandoned(boolean removeAbandoned) {
		this.removeAbandoned = removeAbandoned;
	}

	public boolean getLogAbandoned() {
		return logAbandoned;
	}

	public void setLogAbandoned(boolean logAbandoned) {
		this.logAbandoned = logAbandoned;
	}

	public boolean getFairQueue() {
		return fairQueue;
	}

	public void setFairQueue(boolean fairQueue) {
		this.fairQueue = fairQueue;
	}

	/**
	 * This class has no matching setter, so the query keeps its initial value, SELECT 1, for every
	 * instance.
	 */
	public String getValidationQuery() {
		return validationQuery;
	}
	public boolean getJmxEnabled() {
		return jmxEnabled;
	}

	public void setJmxEnabled(boolean jmxEnabled) {
		this.jmxEnabled = jmxEnabled;
	}
	
	public int getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(int minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public int getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}

	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
		this.removeAbandonedTimeout = removeAbandonedTimeout;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(" jmxEnabled:").append(getJmxEnabled());
		sb.append(", testWhileIdle:").append(getTestWhileIdle());
		sb.append(", testOnBorrow:").append(getTestOnBorrow());
		sb.append(", testOnReturn:").append(getTestOnReturn());
		sb.append(", validationInterval:").append(getValidationInterval());
		sb.append(", validationIntervalTimeout:").append(getValidationIntervalTimeout());
		sb.append(", minEvictableIdleTimeMillis:").append(getMinEvictableIdleTimeMillis());
		sb.append(", timeBetweenEvictionRunsMillis:").append(getTimeBetweenEvictionRunsMillis());
		sb.append(", removeAbandoned:").append(getRemoveAbandoned());
		sb.append(", logAbandoned:").append(getLogAbandoned());
		sb.append(", fairQueue:").append(getFairQueue());
		sb.append("]");
		return sb.toString();
	}
	/**
	 * These initializers run when each instance is built, so a new object holds all of these
	 * defaults until a setter replaces them.
	 */
	private boolean jmxEnabled = true;
	private boolean testWhileIdle = true;
	private boolean testOnBorrow = true;
	private boolean testOnReturn = false;
	private int validationInterval = 3000;
	/**
	 * Starts at -1, unlike the other numeric defaults, which are positive.
	 */
	private int validationIntervalTimeout=-1;
	private int minEvictableIdleTimeMillis = 30000; //30 sec
	private int timeBetweenEvictionRunsMillis = 30000; //30 sec
	/**
	 * The unit is not shown in the code. It differs from the Millis-suffixed fields, which default
	 * to 30000 for 30 seconds.
	 */
	private int removeAbandonedTimeout = 60;
	private boolean removeAbandoned = true;
	private boolean logAbandoned=true;
	private boolean fairQueue=true;
	private String validationQuery="SELECT 1";

}
