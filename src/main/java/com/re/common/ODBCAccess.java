/*
 * Wraps one JDBC connection together with at most one plain Statement, one PreparedStatement and
 * one ResultSet, kept in fields and reused across calls. A caller first gets the connection
 * through ConnectToContext, ConnectToDataSource or setConnection. It then prepares a statement,
 * binds values with SetField or SetNull, runs Select or InsertUpdate, may commit or roll back, and
 * ends with Disconnect. Most failures are logged and turned into null, false or negative codes
 * rather than thrown; only execute throws. Query timings go to DbLogUtil.
 */
package com.re.common;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ODBCAccess {
	private static LoggerI LOG = Log4jImp.getInstance();
	/**
	 * Label of the database in use, set by setConnection and read back by callers for their log
	 * messages.
	 */
	protected String connectedTo; 

	/**
	 * Each method that creates one of these resources first closes the previous one, so only the
	 * latest statement or result set stays open.
	 */
	protected Connection conn = null;
	protected Statement stm = null;
	protected ResultSet rst = null;
	protected PreparedStatement ps = null;

	public String getConnectedTo()
	{
		return connectedTo;
	}

	/**
	 * Takes a connection obtained elsewhere; from then on Disconnect will close it.
	 */
	public void setConnection(Connection connection, String dbName)
	{
		conn = connection;
		connectedTo = dbName;
	}
	
	/////////////////////////////////////////////
	// METHOD : getTransactionIsolation
	// DESC   : Gets the current transaction isolation level, -1 on error
	//			
	// IN     : none
	/////////////////////////////////////////////
	public int getTransactionIsolation()
	{
		try
		{
			// A missing, closed or failing connection gives -1, which is not one of the JDBC
			// isolation constants, so callers can tell it apart.
			if( conn == null || conn.isClosed() ) return -1;
			
			return conn.getTransactionIsolation();
		}
		catch (Exception e)
		{
			LOG.exception(e,"EXCEPTION: ODBCAccess:getTransactionIsolation ");
		}
		return -1;
	} 

	/////////////////////////////////////////////
	// METHOD : setTransactionIsolation
	// DESC   : sets the transaction isolation level
	//			
	// IN     : int state
	/////////////////////////////////////////////
	public boolean setTransactionIsolation(int state)
	{
		try
		{
			// false means there is no open connection or the driver rejected the level; the error
			// is logged, not thrown.
			if( conn == null || conn.isClosed() ) return false;
			
			conn.setTransactionIsolation(state);
			
			return true;
		}
		catch (Exception e)
		{
			LOG.exception(e,"EXCEPTION: ODBCAccess:setTransactionIsolation setTransactionIsolation[%s] ", state);
		}
		return false;
	} 
	
	
	/////////////////////////////////////////////
	// METHOD : setAutoCommit
	// DESC   : sets the current state of AutoCommit
	//			
	// IN     : boolean state
	/////////////////////////////////////////////
	public boolean setAutoCommit(boolean state)
	{
		try
		{
			if( conn == null || conn.isClosed() ) return false;
			
			conn.setAutoCommit(state);
			
			return true;
		}
		catch (Exception e)
		{
			LOG.exception(e,"EXCEPTION: ODBCAccess:setAutoCommit setAutoCommit[%s] ", state);
		}
		return false;
	} 

	/////////////////////////////////////////////
	// METHOD : getAutoCommit
	// DESC   : Gets the current state of AutoCommit false/true - null mean error
	//			
	// IN     : none
	/////////////////////////////////////////////
	public String getAutoCommit()
	{
		try
		{
			if( conn == null || conn.isClosed() ) return null;
			
			// Returned as the text "true" or "false", with null for no connection or an error;
			// commit and rollback compare against "false".
			return String.valueOf(conn.getAutoCommit());
		}
		catch (Exception e)
		{
			LOG.exception(e,"EXCEPTION: ODBCAccess:getAutoCommit");
		}
		return null;
	} 
	
	/////////////////////////////////////////////
	// METHOD : commit
	// DESC   : commits the transaction if autoCommit is off
	//			
	// IN     : none
	/////////////////////////////////////////////
	public boolean commit()
	{
		try
		{
			// Commits only when auto-commit is known to be off; with auto-commit on, no connection
			// or an error, nothing is sent and false is returned.
			if( getAutoCommit() == null || !getAutoCommit().equals("false") ) return false;
			if( conn == null || conn.isClosed() ) 
			{
				LOG.error("ODBCAccess:commit The autoCommit state is [%s]", getAutoCommit() );
				return false;
			}
			conn.commit();
			return true;
		}
		catch (Exception e)
		{	
			LOG.exception(e,"EXCEPTION: ODBCAccess:commit");
		}
		return false;
	} 
	
	/////////////////////////////////////////////
	// METHOD : rollback
	// DESC   : rollback the transaction if autoCommit is off
	//			
	// IN     : none
	/////////////////////////////////////////////
	public boolean rollback()
	{
		try
		{
			// Same guard as commit: the rollback runs only inside a manual transaction, otherwise
			// false is returned.
			if( getAutoCommit() == null || !getAutoCommit().equals("false") ) return false;
			if( conn == null || conn.isClosed() ) 
			{
				LOG.error("ODBCAccess:rollback The autoCommit state is [%s]", getAutoCommit() );
				return false;
			}
			conn.rollback();
			return true;
		}
		catch (Exception e)
		{			
			LOG.exception(e,"EXCEPTION: ODBCAccess:rollback");
		}
		return false;
	} 
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : ConnectToContext
	// DESC   : Gets a connection from the context, retrying once after marking it failed
	//
	// IN     : ODBCContext con
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public boolean ConnectToContext(ODBCContext con)
	{
		if (con == null )
		{
			LOG.error("ODBCAccess: Error getting DataSource");
			return false;
		}

		// First try; a null result means the context could not hand out a connection.
		conn = con.getActiveConnection();
		if ( conn == null)
		{
			LOG.error("ODBCAccess::ConnectToContext Cannot access Context, Trying other connection");
			// The context is told the source failed before the single retry; there is no further
			// attempt after ConnectToSecondaryContext.
			con.dataSourceFailed();
			return ConnectToSecondaryContext(con);
		}

		return true;

	}
	
	/**
	 * Second and last attempt on the same context; when it also yields nothing, conn stays null
	 * and false is returned.
	 */
	private boolean ConnectToSecondaryContext(ODBCContext con)
	{
		if (con == null )
		{
			LOG.error("ODBCAccess::ConnectToSecondaryContext Error getting DataSource");
			return false;
		}

		conn = con.getActiveConnection();
		if ( conn == null)
		{
			LOG.error("ODBCAccess::ConnectToSecondaryContext No Connection available");
			return false;
		}

		return true;

	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : ConnectToDataSource
	// DESC   : Gets a connection from the data source
	//
	// IN     : ODBCDataSource con
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public boolean ConnectToDataSource(ODBCDataSource con)
	{
		if (con == null )
		{
			LOG.error("ODBCAccess: Error getting DataSource");
			return false;
		}

		// conn takes whatever the data source returns; when that is null the method reports false.
		conn = con.getActiveConnection();
		if ( conn == null) return false;

		return true;

	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : CreatePrepareStatement
	// DESC    : Creates a prepare statement
	//
	// IN     : String statement
	//
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public void CreatePrepareStatement(String statement)
	{
		// The timing wraps the internal call so the elapsed time is logged even when preparing
		// fails.
		long startTimer = DbLogUtil.startTimer();
		try {
			CreatePrepareStatementInternal(statement); 
		} finally {
			DbLogUtil.logQryElapsedTime("PS", null, statement, startTimer);
		}
	}
	
	public void CreatePrepareStatementInternal(String statement)
	{
		// No connection, nothing to do.
		if (conn == null) return;
		// The previous prepared statement is closed first; if prepareStatement then fails, ps
		// stays null, so later SetField calls do nothing, Select returns null and InsertUpdate
		// returns -1 instead of reusing old SQL.
		closePStatement();
		try {
			ps = conn.prepareStatement(statement);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:CreatePrepareStatement CreatePrepareStatement[%s] ", statement);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : SetField
	// DESC   :  setString, using the SQL prepare statement
	//
	// IN     : int index
	// IN     : String fieldName
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public void SetField(int index, String fieldName)
	{
		// Indexes start at 1 as in JDBC; without a prepared statement the value is silently
		// dropped, and a driver error is logged rather than thrown.
		if (ps == null) return;
		try {
			ps.setString(index, fieldName);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : SetField
	// DESC   :  setInt, using the SQL prepare statement
	//
	// IN     : int index
	// IN     : int fieldName
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public void SetField(int index, int fieldName)
	{
		if (ps == null) return;
		try {
			ps.setInt(index, fieldName);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : SetField
	// DESC   :  setLong, using the SQL prepare statement
	//
	// IN     : int index
	// IN     : Long fieldName
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public void SetField(int index, Long fieldName)
	{
		if (ps == null) return;
		try {
			// fieldName must not be null: it is unboxed for setLong, and the resulting
			// NullPointerException is not caught here.
			ps.setLong(index, fieldName);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : SetField
	// DESC   :  setDouble, using the SQL prepare statement
	//
	// IN     : int index
	// IN     : Double fieldName
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public void SetField(int index, Double fieldName)
	{
		if (ps == null) return;
		try {
			// Same rule as the Long variant: a null Double cannot be unboxed.
			ps.setDouble(index, fieldName);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
	}


	public void SetField(int index, InputStream byteArrayInputStream, int size) {
		if (ps == null) return;
		try {
			// size is the number of bytes the driver reads from the stream.
			ps.setBinaryStream(index, byteArrayInputStream, size);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}

	}

	public void SetNull(int index, int sqlType, String object)
	{
		if (ps == null) return;
		try {
			// Binds SQL NULL for a column of the given java.sql.Types code; the third argument is
			// the SQL type name used for user-defined or REF types.
			ps.setNull(index, sqlType, object);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:setNull CreatePrepareStatement ");
		}
		
	}

	public void SetNull(int index, int sqlType)
	{
		if (ps == null) return;
		try {
			ps.setNull(index, sqlType);
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:setNull CreatePrepareStatement ");
		}
		
	}

	public void Disconnect()
	{
		// Dependent objects are closed before the connection; each closer prints any error, still
		// nulls its field, and skips a null field, so a second Disconnect does nothing.
		closeResultSet();
		closeStatement();
		closePStatement();
		closeConnection();
	}

	private void closeConnection() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			conn = null;
		}
	}

	private void closeResultSet() {
		if (rst != null) {
			try {
				rst.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			rst = null;
		}
	}

	private void closeStatement() {
		if (stm != null) {
			try {
				stm.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			stm = null;
		}
	}

	private void closePStatement() {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			ps = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : InsertUpdate
	// DESC   : executes an update statement
	//
	// IN     : String Query
	// OUT    : update count, -1 on error, -3 on lock wait timeout
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public int InsertUpdate(String q)
	{
		long startTimer = DbLogUtil.startTimer();
		try {
			// Runs raw SQL through a new plain Statement and returns the update count, -1 for no
			// connection, a constraint violation or other errors, and -3 for a lock wait timeout.
			if (conn == null) return -1;
			closeStatement();
			stm = conn.createStatement();
			return stm.executeUpdate(q);

		} catch (com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException e) {

			// This catch must precede the SQLException one because the class extends SQLException;
			// here a violation maps to -1, unlike the prepared variant, which returns -2.
			LOG.exception(e,"EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", q);
			
			return -1;
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", q);
			
			// lock wait timeout
			if( e != null && e.getErrorCode() == 1205 ) return -3;
			// Besides error code 1205, a message containing "lock wait timeout" in any case also
			// counts, so "Lock wait timeout exceeded; try restarting transaction" under another
			// code still gives -3.
			if( e != null 
					&& e.getMessage() != null 
					&& e.getMessage().toLowerCase().contains("lock wait timeout") ) return -3;
			
			return -1;
		} finally {			
			DbLogUtil.logQryElapsedTime("InsertUpdate", null, q, startTimer);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : InsertUpdate
	// DESC   : executes the prepared update statement
	//
	// OUT    : update count, -1 on error, -2 on duplicate, -3 on lock wait timeout
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public int InsertUpdate()
	{
		long startTimer = DbLogUtil.startTimer();
		try {
			if (conn == null) return -1;

			// Runs the statement from CreatePrepareStatement with its current bindings; ps stays
			// open so it can be rebound and run again.
			if (ps == null) return -1;
			return ps.executeUpdate();
		} catch (com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException e) {

			// ps cannot be null here because executeUpdate was reached; a duplicate key or other
			// constraint violation is reported as -2.
			LOG.exception(e,"EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", ps.toString());
			
			// need to return a Duplicate Error Code.
			return -2;
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", ps.toString());
			
			// lock wait timeout
			if( e != null && e.getErrorCode() == 1205 ) return -3;
			// Same lock-wait test as the plain variant: code 1205 or the message text gives -3.
			if( e != null 
					&& e.getMessage() != null 
					&& e.getMessage().toLowerCase().contains("lock wait timeout") ) return -3;
			
			return -1;
		} finally {
			// ps is null when the method returned early, so the logged text falls back to an empty
			// string.
			String ps1 = "";
			if( ps != null ){
				ps1 = ps.toString();
			}
			DbLogUtil.logQryElapsedTime("InsertUpdate", null, ps1, startTimer);
		}
	}
	
	/**
	 * Runs every row queued by addBatch; the per-row update counts are discarded. Codes: 1
	 * success, -1 no connection, -2 no prepared statement, -3 other SQL failure, -4 constraint
	 * violation.
	 */
	public int executeBatch() {
		if( conn == null ) {
			LOG.error("ODBCAccess:executeBatch The Connection is null. We cannot proceed.");
			return -1;
		}
		
		if( ps == null ) {
			LOG.error("ODBCAccess:executeBatch The PreparedStament is null. We cannot proceed.");
			return -2;
		}
		
		try {
			ps.executeBatch();
			return 1;
		} catch( MySQLIntegrityConstraintViolationException iex ) {
			// Caught ahead of SQLException, which it extends, so violations get their own code;
			// unlike the other failures, this one is not logged.
			return -4;
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:executeBatch encountered problems. Some or all commands in the batch could have not completed. ");
			return -3;
		}
	}
	
	/**
	 * Queues the current bindings of ps as one batch row; call it after each set of SetField calls
	 * and before executeBatch. It uses the same -1, -2 and -3 codes as executeBatch.
	 */
	public int addBatch() {
		if( conn == null ) {
			LOG.error("ODBCAccess:addBatch The Connection is null. We cannot proceed.");
			return -1;
		}
		
		if( ps == null ) {
			LOG.error("ODBCAccess:addBatch The PreparedStament is null. We cannot proceed.");
			return -2;
		}
		
		try {
			ps.addBatch();
			return 1;
		} catch (SQLException e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:addBatch encountered problems. ");
			return -3;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : Select
	// DESC   : runs a query
	//
	// IN     : String q
	// OUT    : the result set, null on error
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	public ResultSet Select(String q)
	{
		long startTimer = DbLogUtil.startTimer();
		
		try	{
			if (conn == null) return null;
			
			// The earlier result set and statement are closed first, so a ResultSet returned by an
			// earlier Select stops working once this runs; the one returned here is closed by the
			// next Select or by Disconnect.
			closeResultSet();
			closeStatement();

			stm = conn.createStatement();
			rst = stm.executeQuery(q);
			return rst;
		} catch (Exception e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:Select failed[%s] ",q);
		} finally {
			DbLogUtil.logQryElapsedTime("Select", null, q, startTimer);
		}
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHOD : SelectInternal
	// DESC   : runs the prepared query
	//
	// OUT    : the result set, null on error
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	protected ResultSet SelectInternal()
	{
		if (conn == null) return null;
		if (ps == null) return null;

		// Only the result set is closed, not ps, so the same prepared statement can run again with
		// new bindings.
		closeResultSet();

		try	{
			rst = ps.executeQuery();
			return rst;
		} catch (Exception e) {
			LOG.exception(e,"EXCEPTION: ODBCAccess:Select failed ");
		}
		return null;
	}

	/**
	 * Public wrapper that times SelectInternal; the log shows the prepared statement text, or an
	 * empty string when there is none.
	 */
	public ResultSet Select() {
		long startTimer = DbLogUtil.startTimer();
		try {
			return SelectInternal();
		} finally {
			String ps1 = "";
			if( ps != null ) {
				ps1 = ps.toString();
			}
			DbLogUtil.logQryElapsedTime("Select", null, ps1, startTimer);
		}
	}

	//////////////////////////////////
	// provide a generic way to access data
	// using the statement callback pattern.
	//////////////////////////////////
	public <T> T execute(ConnectionCallback<T> action) throws Exception {

		// Unlike the other methods this one throws: no connection gives an SQLException, and any
		// exception from the callback passes straight through to the caller.
		if( conn == null ) {
			throw new SQLException( "Connection is not available");
		}
		
		// wrap the connection so the callback cannot close it
		return action.doInConnection(new CloseSuppressingConnection( conn ));

	}
}
