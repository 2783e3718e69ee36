package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Main {

	public static void main(String[] args) {
		
		Logger logger= Logger.getLogger(com.re.common.Main.class);
		BasicConfigurator.configure();
		logger.debug("Starting Agent Server Version 3.37");
		
		TenantAccessManager.getInstance().setLocation("Phoenix");		
		// Each system property, when set, overrides the default connection setting written beside
		// it.
		TenantAccessManager.getInstance().setConfigDataSourceInformation( System.getProperty("scim.master", "jdbc:mysql://10.10.110.122:3306/SCIM"), System.getProperty("scim.backup", "jdbc:mysql://10.10.210.122:3306/SCIM"), System.getProperty("scim.user", "<db-user>"), System.getProperty("scim.password", "<db-password>") );
		TenantAccessManager.getInstance().start();
		
		// Polls forever every three seconds; an interrupt only cuts the current sleep short and
		// the loop carries on.
		while(true) {
			try {
				Thread.sleep(3000);
				checkConnection( 7L, TenantAccessManager.READ_CONNECTION );
			} catch (InterruptedException e) {
				// ignore this
			}
		}
	}
	
	public static void checkConnection(Long clientId, int connectionType)
	{
		// We are creating the database connection here.
		// This will allow for simpler log writes.
		// Tying the connect and disconnect in a single flow 
		LoggerI LOG = Log4jImp.getInstance();
		
		LOG.debug("checkConnection:: Checking Life Database");
		ResultSet rs;
		
		try {
			// Loads the MySQL driver class so it is registered with DriverManager before any
			// connection is opened.
			Class.forName("com.mysql.jdbc.Driver");			
		} catch (java.lang.ClassNotFoundException e) {
			LOG.exception(e,"checkConnection::  EXCEPTION drive name");
			return;
		}
		
		ODBCAccess clientAccess = TenantAccessManager.getInstance().getODBCAccess( clientId, connectionType );
		
		// If we do not have an DB object. We cannot continue
		if ( clientAccess == null )
		{
			LOG.debug("ERROR: No database Connections SHOULD NOT GET HERE");
			return;
		}

		try
		{
			// Read the alive flag to verify the database answers
			clientAccess.CreatePrepareStatement("SELECT alive FROM dbalive where id = ?");
			clientAccess.SetField(1, "San Diego");
			// The result set is held by clientAccess and closed by Disconnect, so it is not closed
			// here.
			rs = clientAccess.Select();
			if(rs.next() == true )
			{
				LOG.debug("checkConnection:: CONENCTED TO DB [%s]: [%d]", clientAccess.getConnectedTo(), rs.getInt("alive"));
			}
		} 
		catch(Exception e) 
		{
			LOG.exception(e, "checkConnection:: Exception checking DB [%s]", clientAccess.getConnectedTo());
			// The finally block runs Disconnect again; by then every field is null, so the second
			// call does nothing.
			clientAccess.Disconnect();
			return;
		}
		finally 
		{
			clientAccess.Disconnect();			
		}
		return;
	}
}
