/*
 * Looks up one JDBC DataSource by JNDI name in the constructor and hands out connections from it,
 * timing each request through DbLogUtil. ODBCAccess.ConnectToContext calls getActiveConnection
 * and, on a null result, calls dataSourceFailed before one retry.
 */
package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ODBCContext {
	
	private int mCurrentConnection;
	private DataSource mDataSource1  = null; 


	public void setActiveConnection(int whichConnection)
	{
		mCurrentConnection = 1;
		Log4jImp.getInstance().debug("ODBCContext::  Active Datasource is [%d]",mCurrentConnection);

	}
	
	public Connection getActiveConnection()
	{
		LoggerI LOG = Log4jImp.getInstance();
		long startTimer = DbLogUtil.startTimer();
		try
		{
			// If the constructor could not look up the source, the field is null; the resulting
			// exception is caught and null is returned, which callers treat as no connection.
			return mDataSource1.getConnection();
		}
		catch (Exception e)
		{
			LOG.exception(e,"EXCEPTION ODBCContext:: getActiveConnection ");
			return null;
		}
		finally {
			DbLogUtil.logConnNPElapsedTime("Connection", startTimer);
		}
	}

	public int getActiveDataSourceId() { 
		return mCurrentConnection;
	}
	
	public void dataSourceFailed()
	{
		Log4jImp.getInstance().error("ODBCContext::  Datasource Failed on connection[%d] ",mCurrentConnection);
		if (mCurrentConnection == 1) setActiveConnection(2);
		else
			setActiveConnection(1);
	}


	public ODBCContext(String mysql1Context, String mysql2Context)
	{
		LoggerI LOG = Log4jImp.getInstance();
		LOG.debug("ODBCContext:: InitialContext primary[%s] secondary[%s] active 1",mysql1Context, mysql2Context);
		setActiveConnection(1);
		
		Context mIc = null;
		
		try
		{
			// InitialContext reads its environment from system properties or a jndi.properties
			// file; if that fails, the object is left without a data source.
			mIc =  new InitialContext();
		}
		catch (NamingException e)
		{
			LOG.exception(e,"EXCEPTION: ODBCContext:: InitialContext failed "); 
			return;
		}

		if (mIc == null) return;
		try
		{
			// Only the first name is looked up here; after a failed lookup, mDataSource1 stays
			// null.
			mDataSource1 = (DataSource)mIc.lookup(mysql1Context);
			LOG.debug("DataSource:  mDataSource1 [%s]",mDataSource1.toString());
			
		}
		catch (NamingException e)
		{
			 LOG.exception(e,"EXCEPTION: ODBCContext:: lookup failed "); 
		}
	}
}
