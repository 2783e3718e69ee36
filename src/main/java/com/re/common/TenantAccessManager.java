/*
 * Maps tenant ids to the database holding their data and returns a ready ODBCAccess for read,
 * write or report use. The singleton runs as a thread: run first builds one ConnectionsManager per
 * dbaccess row, filed under read, write and report by that row's flags, then refreshes the
 * tenant-to-database map every two minutes. The configuration database is reached through
 * mConfigContext if set, otherwise mConfigSource, so a setConfig method and setLocation must be
 * called before start. getODBCAccess runs on other threads, reading the concurrent maps the
 * refresh writes and loading an unknown tenant on demand.
 */
package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides mapping for accounts to their respective databases.
 * <p>
 * This Class is useful to know where the tenant's data is stored.
 * Information is obtained from "tenants.dbAccessId = dbaccess.dbAccessId"
 * </p>
 *
 * @see         ODBCDataSource
 * @see         DatabaseAccess
 * @see         ODBCAccess
 * @see         ConnectionsManager
 */
public class TenantAccessManager extends Thread {

    private final LoggerI log = Log4jImp.getInstance();
    /**
     * Values accepted for connectionFlag in getODBCAccess; any other value yields null.
     */
    public static int READ_CONNECTION = 1;
    public static int WRITE_CONNECTION = 2;
    public static int REPORT_CONNECTION = 3;


    private volatile boolean alive;

    /**
     * Given to each ConnectionsManager when loadDatabaseConnections builds it, so setLocation has
     * no effect on managers that already exist.
     */
    private String location = "Santa Clara";

    private ODBCContext mConfigContext = null;
    private ODBCDataSource mConfigSource  = null;


    /**
     * Keyed by dbAccessId. One ConnectionsManager instance can sit in several of these maps when
     * its row enables more than one use.
     */
    private Map<Integer, ConnectionsManager>  mMapOfReadConnections = null;
    private Map<Integer, ConnectionsManager>  mMapOfWriteConnections = null;
    private Map<Integer, ConnectionsManager>  mMapOfReportConnections = null;

    /**
     * Maps tenant id to dbAccessId. Entries are only added or overwritten, so a tenant removed
     * from the table keeps its last mapping.
     */
    private Map<Long, Integer> mMapOfTenantsDatabaseId = null;


    /**
     * The holder class defers creating the instance until getInstance is first called, and class
     * initialisation makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        public static final TenantAccessManager INSTANCE = new TenantAccessManager();
    }

    public static TenantAccessManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Adds the entry for one tenant to mMapOfTenantsDatabaseId. Ids below 1 are ignored; like a
     * missing row or a failed connection, this leaves the map unchanged, so getODBCAccess returns
     * null.
     */
    private void loadDatabaseInformationForTenant(long tenantId) {

        log.debug("TenantAccessManagerThread::loadDatabaseInformationForTenant tenantid [%s]",tenantId);
        if (tenantId < 1){
            return;
        }

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation EXCEPTION drive name");
            return;
        }

        ODBCAccess db = new ODBCAccess();

        boolean connected = false;
        // The naming context takes precedence; with neither source configured, nothing is queried.
        if (mConfigContext != null) {
            connected = db.ConnectToContext(mConfigContext);
        } else if (mConfigSource != null) {
            connected = db.ConnectToDataSource(mConfigSource);
        }
        if (!connected) {
            return;
        }

        try {
            db.CreatePrepareStatement("SELECT id,dbAccessId FROM tenants WHERE id = ?");
            db.SetField(1, tenantId);

            ResultSet rs = db.Select();

            if (rs.next()) {
                mMapOfTenantsDatabaseId.put(rs.getLong("id"), rs.getInt("dbAccessId"));
            }

        } catch (Exception e) {
            log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation   EXCEPTION select");
        } finally {
            db.Disconnect();
        }
    }


    /**
     * Resolves accountId to a dbAccessId, picks the manager for the requested connection type and
     * wraps one of its pooled connections. For example, tenant 42 mapped to database 3 with
     * connectionFlag 2 uses mMapOfWriteConnections.get(3). Every failure is logged and returns
     * null, including a null accountId, which ConcurrentHashMap.get rejects with
     * NullPointerException.
     */
    public ODBCAccess getODBCAccess(Long accountId, int connectionFlag) {
        long startTime = DbLogUtil.startTimer();
        try {
            Integer dbId = mMapOfTenantsDatabaseId.get(accountId);

            if (dbId == null) {
                loadDatabaseInformationForTenant(accountId);
            }

            // Read again because the load above may have added the entry.
            dbId = mMapOfTenantsDatabaseId.get(accountId);
            if (dbId == null) {
                log.error("TenantAccessManager::getODBCAccess NO Database CONNECTION Configured for tenant [%s]", accountId.toString());
                return null;
            }

            ConnectionsManager cm = null;


            if (connectionFlag == READ_CONNECTION) {
                cm = mMapOfReadConnections.get(dbId);
                if (cm == null) {
                    log.error("TenantAccessManager::getODBCAccess NO READ CONNECTION Configured for tenant [%s]", accountId.toString());
                    return null;
                }
            } else if (connectionFlag == WRITE_CONNECTION) {
                cm = mMapOfWriteConnections.get(dbId);
                if (cm == null) {
                    log.error("TenantAccessManager::getODBCAccess NO WRITE CONNECTION Configured for tenant [%s]", accountId.toString());
                    return null;
                }
            } else if (connectionFlag == REPORT_CONNECTION) {
                cm = mMapOfReportConnections.get(dbId);
                if (cm == null) {
                    log.error("TenantAccessManager::getODBCAccess NO REPORT CONNECTION Configured for tenant [%s]", accountId.toString());
                    return null;
                }
            }

            // Reached only when connectionFlag is none of the three constants.
            if (cm == null) {
                log.error("TenantAccessManager::getODBCAccess  CONNECTION Configured for tenant [%s]", accountId.toString());
                return null;
            }

            Connection conn = cm.getActiveConnection();
            if (conn == null) {
                log.error("TenantAccessManager::getODBCAccess NO Active Connections avaialble for tenant [%s]", accountId.toString());
                return null;
            }

            ODBCAccess db = new ODBCAccess();

            // Label passed with the connection; it becomes BACKUP when the manager reports its
            // master as inactive.
            String serverRole = "Master Database";
            if (!cm.isMasterActive()) {
                serverRole = "BACKUP Database";
            }

            db.setConnection(conn, serverRole);
            return db;
        } catch (Exception e){
            log.exception(e, "Exception getODBCAccess() for tenantId[%d]", accountId);
        } finally {
            // Runs on every return path, so lookups that end in null are timed too.
            DbLogUtil.logQryElapsedTime("ODBCAccess", accountId, null, startTime);
        }
        return null;
    }

    TenantAccessManager() {
        mMapOfReadConnections = new ConcurrentHashMap<Integer, ConnectionsManager>();
        mMapOfWriteConnections = new ConcurrentHashMap<Integer, ConnectionsManager>();
        mMapOfReportConnections = new ConcurrentHashMap<Integer, ConnectionsManager>();

        mMapOfTenantsDatabaseId = new ConcurrentHashMap<Long, Integer>();
        alive = true;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Builds a small pool for the configuration database: id 1, one active, idle, initial and
     * minimum idle connection, and a 30000 ms wait. mConfigSource is set even when configMaster is
     * null; its pool is then never created and getMasterConnection on it returns null.
     */
    public void setConfigDataSourceInformation(String configMaster, String configBackup, String username,String password){

        DatabaseAccess mc = null;
        if (configMaster != null) {
            mc = new DatabaseAccess(1,configMaster, username, password, 1,1,1,30000,1,3*60000);
        }

        mConfigSource = new ODBCDataSource();
        if (mc != null) {
            mConfigSource.createDataSource(mc,ODBCDataSource.CONNECTION_MASTER);
        }
    }

    /**
     * Once set, this context is used instead of mConfigSource by every loader.
     */
    public void setConfigWebContextInformation( String databaseMasterLookup, String databaseSlaveLookup) {
        this.mConfigContext = new ODBCContext( databaseMasterLookup, databaseSlaveLookup);
    }

    /**
     * The loop notices this only when it next tests alive, which can be up to 120 s later if it is
     * sleeping.
     */
    public void stopThread() {
        alive = false;
    }

    /**
     * Runs once, at the start of run, so dbaccess rows added later get no manager.
     */
    private void loadDatabaseConnections() {
        log.debug("TenantAccessManagerThread::loadDatabaseConnections");
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e,"TenantAccessManagerThread::loadDatabaseConnections EXCEPTION drive name");

            return;
        }

        ODBCAccess db = new ODBCAccess();

        boolean connected = false;
        if (mConfigContext != null) {
            connected = db.ConnectToContext(mConfigContext);
        } else if (mConfigSource != null) {
            connected = db.ConnectToDataSource(mConfigSource);
        }
        if (!connected) {
            return;
        }

        try {
            db.CreatePrepareStatement("SELECT dbAccessId,masterURI,backupURI,dbUsername,dbPassword, " +
                    "maxActive,maxIdle,initialSize,maxWait,minIdle, " +
                    "useWrite,useRead,useReports,masterLocation,removeAbandonedTimeout " +
                    "FROM dbaccess");

            ResultSet rs = db.Select();

            while (rs.next()) {

                DatabaseAccess dbMaster = new DatabaseAccess(
                        rs.getInt("dbAccessId"),
                        rs.getString("masterURI"),
                        rs.getString("dbUsername"),
                        rs.getString("dbPassword"),
                        rs.getInt("maxActive"),
                        rs.getInt("maxIdle"),
                        rs.getInt("initialSize"),
                        rs.getInt("maxWait"),
                        rs.getInt("minIdle"),
                        rs.getInt("removeAbandonedTimeout"));

                // One manager per row, shared by each map whose use flag is 1. A row with all
                // three flags at 0 is built but not stored.
                ConnectionsManager cm = new ConnectionsManager(
                        dbMaster,
                        location);

                if (rs.getInt("useWrite") == 1) {
                    mMapOfWriteConnections.put(rs.getInt("dbAccessId"), cm);
                }
                if (rs.getInt("useRead") == 1) {
                    mMapOfReadConnections.put(rs.getInt("dbAccessId"), cm);
                }
                if (rs.getInt("useReports") == 1) {
                    mMapOfReportConnections.put(rs.getInt("dbAccessId"), cm);
                }

                // backupURI is only logged here; a null value is shown as empty text.
                log.debug("loadDatabaseConnections::  Id[%d] masterURI[%s] backupURI[%s] read[%d] write[%d] report[%d]",
                        dbMaster.getId(),
                        dbMaster.getName(),
                        rs.getString("backupURI") != null ? rs.getString("backupURI") : "",
                        rs.getInt("useRead"),
                        rs.getInt("useWrite"),
                        rs.getInt("useReports")
                );
            }

        } catch (Exception e) {
            log.exception(e, "TenantAccessManagerThread::loadDatabaseConnections EXCEPTION select");
        } finally {
            db.Disconnect();
        }

    }

    /**
     * Reloads every tenant row. An exception part way through leaves the rows read so far applied.
     */
    private void loadTenantsDatabaseInformation() {

        log.debug("TenantAccessManagerThread::loadTenantsDatabaseInformation");

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation EXCEPTION drive name");
            return;
        }

        ODBCAccess db = new ODBCAccess();

        boolean connected = false;
        if (mConfigContext != null) {
            connected = db.ConnectToContext(mConfigContext);
        } else if (mConfigSource != null) {
            connected = db.ConnectToDataSource(mConfigSource);
        }
        if (!connected) {
            return;
        }

        try {
            db.CreatePrepareStatementInternal("SELECT id,dbAccessId FROM tenants");

            ResultSet rs = db.SelectInternal();

            while (rs.next()) {
                mMapOfTenantsDatabaseId.put(rs.getLong("id"), rs.getInt("dbAccessId"));
            }

        } catch (Exception e) {
            log.exception(e,"TenantAccessManagerThread::loadTenantsDatabaseInformation   EXCEPTION select");
        } finally {
            db.Disconnect();
        }
    }

    @Override
    public void run() {
        log.debug("TenantAccessManagerThread Started....");

        // Done before the first tenant refresh. Until it finishes, getODBCAccess finds no manager
        // for any database and returns null.
        loadDatabaseConnections();

        while (alive) {
            try {

                loadTenantsDatabaseInformation();

                // 120000 ms is the two-minute refresh period. An interrupt during the sleep is
                // caught below and does not stop the loop.
                Thread.sleep(120000);

            } catch (Exception e) {
                log.exception(e,"PoolMasterDeciderThread EXCEPTION");
            }
        }
        log.debug("PoolMasterDeciderThread Ended...");
    }
}
