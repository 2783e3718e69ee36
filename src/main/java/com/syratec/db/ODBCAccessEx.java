/*
 * Adds a connect overload that, after the base connect, switches the connection's catalog to a
 * named schema.
 */
package com.syratec.db;

import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.SQLException;

public class ODBCAccessEx extends ODBCAccess {
	
	 private static LoggerI log = Log4jImp.getInstance();
	 
	public ODBCAccessEx() {
	}
	
	/**
	 * Returns true only when a connection exists and either no name was given or setCatalog
	 * succeeded.
	 */
	public boolean ConnectToDataSource(ODBCDataSource odbcSrc, String DBName) {
   		boolean res;
   		ConnectToDataSource(odbcSrc);
   		res = conn != null;
   		
   		if (res && DBName != null && !DBName.isEmpty()) {
   			try {
   				// If setCatalog fails, the connection is closed and false is returned, so callers
   				// never keep a connection on the wrong schema.
   				conn.setCatalog(DBName);
   			} catch (SQLException e) {
   				log.exception(e, "ODBCAccessEx: Exception in set DB catalog for schema[%s]", DBName);
   				Disconnect();
   				res = false;
   			}
   		} else {
   			// Reached when the connection is null, and also when DBName is null or empty even
   			// though the connection succeeded.
   			log.error("ODBCAccessEx: Exception in getting connection for %s.", DBName);
   		}
   		return res;	
	}
	
	

}
