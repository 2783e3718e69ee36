package com.re.common;

import java.sql.Connection;

/**
 * The ConnectionCallback interface is to be implemented by callers that want to
 * run their own database code on the current JDBC connection.
 *
 * @param <T>
 *            the type of the value returned by the callback
 */
public interface ConnectionCallback<T> {

	/**
	 * Contains the database logic to run with the given connection.
	 * 
	 * @param con
	 *            A JDBC connection that the callback must not close.
	 * 
	 * @return a value produced by the callback.
	 * @throws Exception
	 *             When a database operation fails.
	 */
	T doInConnection(Connection con) throws Exception;

}
