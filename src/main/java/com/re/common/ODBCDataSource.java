/*
 * Builds a Tomcat JDBC connection pool for one MySQL database and hands out connections from it.
 * createDataSource must run first: it takes the URI, credentials and pool sizes from a
 * DatabaseAccess and stores the pool in mDataSource1. Before that, getMasterConnection and
 * getActiveConnection return null. getActiveConnection wraps getMasterConnection with timing and
 * pool-size logging. Every failure is logged and turned into a null result rather than thrown.
 */
package com.re.common;

import com.syratec.db.DSPropertyInfo;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Provides Data Source to ODBCAccess.java
 * <p>
 * This Class provides the data source for getting the database connection
 * for ODBCAccess.java.
 * </p>
 *
 * @see         ODBCAccess
 * @see         TenantAccessManager
 */
public class ODBCDataSource {

    protected LoggerI log = Log4jImp.getInstance();

    public static int CONNECTION_MASTER = 1;
    private DataSource mDataSource1 = null;
    /**
     * Shared by all instances; supplies the validation, eviction, abandonment, fairness and JMX
     * settings that do not come from the DatabaseAccess.
     */
    private static DSPropertyInfo DSPROPS = new DSPropertyInfo();

    private final AtomicInteger masterValue = new AtomicInteger(1);


    private DataSource setupDataSource(String connectUri,
                                       String userName, String pwd,
                                       int maxActive, int maxIdle,
                                       int initialSize, int maxWait,
                                       int minIdle, int removeAbandonedTimeout) {

        PoolProperties p = new PoolProperties();
        p.setUrl(connectUri);
        // The driver class is fixed, so connectUri must be a MySQL JDBC URL.
        p.setDriverClassName("com.mysql.jdbc.Driver");
        p.setUsername(userName);
        p.setPassword(pwd);

        // Passed to the driver when connections are opened so that text is exchanged as UTF-8.
        Properties jdbcProperties = new Properties();
        jdbcProperties.put("characterEncoding", "UTF-8");
        jdbcProperties.put("useUnicode", "true");

        p.setDbProperties(jdbcProperties);
        p.setJmxEnabled(DSPROPS.getJmxEnabled());
        p.setTestWhileIdle(DSPROPS.getTestWhileIdle());
        p.setTestOnBorrow(DSPROPS.getTestOnBorrow());
        p.setValidationQuery(DSPROPS.getValidationQuery());
        p.setTestOnReturn(DSPROPS.getTestOnReturn());
        p.setValidationInterval(DSPROPS.getValidationInterval());
        p.setTimeBetweenEvictionRunsMillis(DSPROPS.getTimeBetweenEvictionRunsMillis());
        p.setRemoveAbandonedTimeout(removeAbandonedTimeout);
        p.setMaxActive(maxActive);
        p.setMaxIdle(maxIdle);
        p.setInitialSize(initialSize);
        p.setMaxWait(maxWait);
        p.setMinIdle(minIdle);
        // This call runs after the earlier setRemoveAbandonedTimeout, so the pool keeps the shared
        // DSPROPS value, not the removeAbandonedTimeout argument.
        p.setRemoveAbandonedTimeout(DSPROPS.getRemoveAbandonedTimeout());

        p.setMinEvictableIdleTimeMillis(DSPROPS.getMinEvictableIdleTimeMillis());
        p.setLogAbandoned(DSPROPS.getLogAbandoned());
        p.setRemoveAbandoned(DSPROPS.getRemoveAbandoned());

        p.setFairQueue(DSPROPS.getFairQueue());
        // ConnectionState caches connection settings such as autocommit to avoid repeated driver
        // calls. StatementFinalizer closes statements left open when a connection goes back to the
        // pool.
        p.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;" +
                "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");

        DataSource datasource = new DataSource();
        datasource.setPoolProperties(p);
        return datasource;
    }

    public Connection getMasterConnection() {

        if(null != mDataSource1){
            try {
                // Blocks up to maxWait ms when every pooled connection is in use; the resulting
                // exception is logged below and null is returned.
                return mDataSource1.getConnection();
            }catch ( Exception e) {
                log.exception(e,"ODBCDataSource: Exception in getMasterConnection:");
            }
        }
        return null;
    }

    public ODBCDataSource() {
        log.debug("Creating ODBCDataSource");
    }

    /**
     * masterValue is private and only read here, so as shown this returns true for every instance.
     */
    public boolean isMasterActive() {
        if (masterValue.get() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public Connection getActiveConnection() {
        long startTime = DbLogUtil.startTimer();
        int poolSize = -1;
        try {
            // Throws NullPointerException when createDataSource has not run; the catch logs it and
            // poolSize stays -1 in the elapsed-time log.
            poolSize = mDataSource1.getPoolSize();
            Connection conn = getMasterConnection();
            if (conn == null) {
                return null;
            }
            return conn;
        } catch (Exception e) {
            log.exception(e, "%s ODBCDataSource: Exception in getting DB connection:",
                    Thread.currentThread().getName());
        } finally {
            DbLogUtil.logConnElapsedTime("Connection", startTime, poolSize);
        }
        return null;
    }

    public void createDataSource(DatabaseAccess db,int connectionType) {

        // Only the master data source is created; connectionType is not used
        mDataSource1 = setupDataSource(db.getName(), db.getUsername(), db.getPassword(),
                db.getMaxActive(),db.getMaxIdle(),db.getInitialSize(),db.getMaxWait(),db.getMinIdle(),db.getRemoveAbandonedTimeout());
    }
}
