/*
 * Looks up the database host, port and schema for a tenant id. It first gets the tenant record
 * from Five9TenantInfoManager, then runs a join query against the main VCC database, binding the
 * tenant's name as the domain name. Results are kept in a static map keyed by tenant id. Only
 * non-null results are stored, so a failed lookup is retried on the next call.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9DBHostInfoManager {
	/**
	 * The active domain host is the primary unless a backup exists and the newest HA operation for
	 * the domain is neither a TO_PRIMARY type nor missing its timestamp. A domain with no
	 * operations defaults to 1 via coalesce, so it stays on the primary. The db_server joined is
	 * the primary server, or the backup when high_availability = 1, but only in the active host's
	 * data center. Rows need an extent flag in bits 41 to 43.
	 */
	public final static String VCC_TENANTS_QUERY =		"SELECT  " +
			" dbs.host as host, \tdbs.port as port,  " +
			" \tp.db_name,  " +
			"\t\tp.id as partition_fk, p.account_fk,  " +
			"\td.id as domain_fk, d.name as domain_name,  " +
			" c.email, \t\t\t\tprimary_host.name AS primary_host_name, " +
			"h.name  AS 'active_host_name', " +
			"pr.name AS 'active provider name'  " +
			"FROM tenant as p " +
			"inner join account as a on a.id = p.account_fk  " +
			"inner join extents as e on e.account_fk = a.id  " +
			" inner join partition_domains as pd on pd.partition_fk = p.id  " +
			" inner join domain as d on d.id = pd.domain_fk  " +
			" left join contact as c on c.id = a.contact_fk  " +
			" left join domain_host primary_domain_host on primary_domain_host.id=d.domain_host_fk " +
			" left join host as primary_host on primary_domain_host.host_fk=primary_host.id " +
			" left join domain_host as dh on dh.id =  " +
			" case when d.bkp_domain_host_fk is null " +
			" then d.domain_host_fk when " +
			"coalesce(" +
			"( select case when ot.name like '%TO_PRIMARY%' then 1 "+
			"  when o.timestamp_ms is null then 1 "+
			"   else -1 "+
			" end " +
			"from ha_operations as o  " +
			"  inner join ha_operation_domains as od on od.operation_fk = o.id  " +
			"  inner join ha_operation_types as ot on ot.ordinal = o.ha_operation_type_fk " +
			" where od.domain_fk = d.id order by o.timestamp_ms desc limit 1  " +
			" ), 1) = 1    " +
			" then d.domain_host_fk else d.bkp_domain_host_fk  " +
			" end  " +
			" left join host as h  " +
			" on h.id = dh.host_fk  " +
			" left join provider as pr  " +
			" on pr.id = h.provider_fk " +
			" left join data_source as ds on ds.name = p.ds_name " +
			" left join primary_db_server as pdbs  " +
			" on pdbs.db_server_fk = ds.primary_db_server_fk " +
			" left join db_server as dbs  " +
			" on (dbs.id = pdbs.db_server_fk " +
			" or (dbs.id = pdbs.backup_db_server_fk and pdbs.high_availability = 1)" +
			"   )  " +
			"  and dbs.data_center_fk = pr.data_center_fk  " +
			" WHERE e.flags & ( 7 << 41) > 0 AND " +
			" d.name = ?";//domain name
	
	
	private static LoggerI log = Log4jImp.getInstance();
	private static Map<Long, DBHostInfo> dbHostInfoMap = new ConcurrentHashMap<Long, DBHostInfo>();
	/**
	 * Serializes cache fills, so each miss runs its database queries while holding this lock.
	 */
	private static final Object MAP_LOCK = new Object();
	
	private Five9DBHostInfoManager() {
	}
	
	/**
	 * The JVM creates INSTANCE lazily and thread-safely on the first getInstance call.
	 */
	private static class SingletonHolder { 
        public static Five9DBHostInfoManager INSTANCE = new Five9DBHostInfoManager();
    }
 
    public static Five9DBHostInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * The lock-free get serves hits. On a miss, containsKey is checked again under the lock so a
     * value loaded by another thread is not queried twice. Returns null when the tenant or its
     * host row is not found.
     */
    public DBHostInfo getDBHostInfo(long tenantId) {
    	DBHostInfo dbHostInfo = dbHostInfoMap.get(tenantId);
    	
    	if (dbHostInfo == null) {
    		synchronized (MAP_LOCK) {
    			if (!dbHostInfoMap.containsKey(tenantId)) {
    				DBHostInfo newInfo = newDBHostInfo(tenantId);
    				// ConcurrentHashMap rejects null values; failed lookups are not cached
    				if (newInfo != null)
    					dbHostInfoMap.put(tenantId, newInfo);
    			}
    		}
    		// Re-reads the map, because this thread may not have been the one that loaded it.
    		dbHostInfo = dbHostInfoMap.get(tenantId);
    	}
    	
    	return dbHostInfo;
    }
    
    private DBHostInfo newDBHostInfo(long tenantId) {
        Five9TenantInfo tenantInfo = Five9TenantInfoManager.getInstance().getTenantInfo(tenantId);
        if (tenantInfo == null)
        	return null;
        
    	return getCustDBHostInfoFromMainVccDB(tenantInfo);	
    }
    
	/**
	 * When the query matches several rows, only the first is used; the port is read as a string.
	 */
	private DBHostInfo getCustDBHostInfoFromMainVccDB(Five9TenantInfo tenantInfo) {
		DBHostInfo dbHostInfo = null;
		log.debug("getCustDBHostInfoFromMainVccDB:  tenantId[%s]  ", tenantInfo.getTenantId());
		try {
		    // If the MySQL driver class is absent, this returns null without logging anything.
		    Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			return dbHostInfo;
		}
		
		ODBCAccess odbcAccess = Five9DBAccessSvc.getInstance().getMainVccODBCAccess();
		
		if (odbcAccess == null) {
			return null;
		}
		
		try {
				// The statement must be prepared before SetField binds parameter 1, which is the
				// domain name.
				odbcAccess.CreatePrepareStatement(VCC_TENANTS_QUERY);
		
			odbcAccess.SetField(1, tenantInfo.getName());
			ResultSet resultSet = odbcAccess.Select();
			if (resultSet.next()) {
				dbHostInfo = new DBHostInfo(resultSet.getString("host"), resultSet.getString("port"),
						resultSet.getString("db_name"));
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so the caller gets null exactly as for a missing
			// row.
			log.exception(e, "Exception in getDBHostInfoFromMainVccDB for tenantId[%s]", tenantInfo.getTenantId());
		} finally {
			// Runs on every path once odbcAccess was obtained, including a failed Select.
			odbcAccess.Disconnect();
		}
		
		return dbHostInfo;
	}
    
}
