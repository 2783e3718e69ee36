/*
 * Looks up a tenant's name and partition, domain and account ids by tenant id from the tenants
 * table. It uses a read connection from TenantAccessManager and caches non-null results in a
 * static map, using the same locked fill as the host lookup. isTimeToRefresh reports whether an
 * hour has passed since LAST_TS.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9TenantInfoManager {

	private static String TENANT_INFO_QUERY = "SELECT name, five9domainid, five9partitionid, five9accountid FROM tenants WHERE id = ? ";
	
	private static LoggerI log = Log4jImp.getInstance();
	private static Map<Long, Five9TenantInfo> tenantInfoMap = new ConcurrentHashMap<Long, Five9TenantInfo>();
	private static final Object MAP_LOCK = new Object();
	
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private long REFRESH_INTERVAL = 60*60*1000l; // 60 minutes
	/**
	 * Set when the singleton is constructed.
	 */
	private long LAST_TS = System.currentTimeMillis();
	
	private Five9TenantInfoManager() {
	}
	
	private static class SingletonHolder { 
        public static Five9TenantInfoManager INSTANCE = new Five9TenantInfoManager();
    }
 
    public static Five9TenantInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * tenantId must be non-null, since ConcurrentHashMap.get throws on a null key.
     */
    public Five9TenantInfo getTenantInfo(Long tenantId) {
    	Five9TenantInfo tenantInfo = tenantInfoMap.get(tenantId);
    	
    	if (tenantInfo == null) {
    		synchronized (MAP_LOCK) {
				if (!tenantInfoMap.containsKey(tenantId)) {
					Five9TenantInfo newInfo = newTenantInfo(tenantId);
					// ConcurrentHashMap rejects null values; failed lookups are not cached
					if (newInfo != null)
						tenantInfoMap.put(tenantId, newInfo);
				}
			}
    		tenantInfo = tenantInfoMap.get(tenantId);
    	}
    	
    	return tenantInfo;
    }
    
    private Five9TenantInfo newTenantInfo(Long tenantId) {
    	return getTenantInfoFromSccDB(tenantId);
    }
    
	private Five9TenantInfo getTenantInfoFromSccDB(Long tenantId) {
    	Five9TenantInfo tenantInfo = null;
    	log.debug("getTenantInfoFromSccDB:  tenantId[%s]  ", tenantId);
		try {
		    Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			return tenantInfo;
		}
		
		// Takes a READ connection for tenant -1L rather than for the tenant being looked up.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return tenantInfo;
		}
		
		try {
			odbcAccess.CreatePrepareStatement(TENANT_INFO_QUERY);
			odbcAccess.SetField(1, tenantId);
			ResultSet resultSet = odbcAccess.Select();
			if (resultSet.next()) {
				// The constructor takes the partition id before the domain id, which is the
				// reverse of the SELECT column order.
				tenantInfo = new Five9TenantInfo(tenantId, resultSet.getString("name"), resultSet.getLong("five9partitionid"),
						resultSet.getLong("five9domainid"), resultSet.getLong("five9accountid"));
			}
		} catch (Exception e) {
			log.exception(e, "Exception in getTenantInfoFromSccDB for tenantId[%s]", tenantId);
		} finally {
			odbcAccess.Disconnect();
		}
		
		return tenantInfo;
	}

	
	public boolean isTimeToRefresh() {
		// Strictly greater: at exactly LAST_TS + 3,600,000 this still returns false.
		if (System.currentTimeMillis() > (LAST_TS + REFRESH_INTERVAL)) {
			return true;
		}
		
		return false;
	}
	

}
