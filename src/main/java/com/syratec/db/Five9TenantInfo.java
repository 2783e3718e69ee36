/*
 * Holds one tenant's identifiers as a mutable record: a tenant id and name plus numeric domain,
 * partition and account ids, each with a getter and setter, set together by the all-arguments
 * constructor and joined into one labelled line by toString.
 */
package com.syratec.db;

public class Five9TenantInfo {
	private long tenantId;
	private String name;
	private long five9domainid;
	private long five9partitionid;
	private long five9accountid;
	
	public long getTenantId() {
		return tenantId;
	}
	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public long getFive9domainid() {
		return five9domainid;
	}
	public void setFive9domainid(long five9domainid) {
		this.five9domainid = five9domainid;
	}

	public long getFive9partitionid() {
		return five9partitionid;
	}
	public void setFive9partitionid(long five9partitionid) {
		this.five9partitionid = five9partitionid;
	}

	public long getFive9accountid() {
		return five9accountid;
	}
	public void setFive9accountid(long five9accountid) {
		this.five9accountid = five9accountid;
	}

	/**
	 * The partition id comes before the domain id in the argument list, the reverse of the field
	 * order, so callers must pass them in this order.
	 */
	public Five9TenantInfo(long tenantId, String name, long five9partitionid, long five9domainid, long five9accountid) {
		this.tenantId = tenantId;
		this.name = name;
		this.five9domainid = five9domainid;
		this.five9partitionid = five9partitionid;
		this.five9accountid = five9accountid;
	}
	
	@Override
	public String toString() {
		return String.format("name:%s, tenantId:%s, five9domainId:%s, five9partitionId:%s, five9accountId:%s", 
				name, tenantId,five9domainid, five9partitionid, five9accountid);
	}

}
