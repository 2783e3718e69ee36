/*
 * Polls the master database once a second on its own thread to see whether the alive flag for a
 * given location is set. Each pass borrows a connection from the shared ODBCDataSource and reads
 * the dbalive row whose id is the location. The outcome is recorded in a local masterDown flag.
 * stopThread ends the loop after the current pass, about one second later at most.
 */
package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

@Deprecated
public class PoolMasterDeciderThread extends Thread{

    private ODBCDataSource mDataSource;
    private volatile boolean alive;

    private String mMasterLocation;

    PoolMasterDeciderThread(ODBCDataSource dataSource, String masterLocation){
        this.mDataSource = dataSource;
        this.mMasterLocation = masterLocation;
        alive = true;
    }

    public void stopThread(){
        alive = false;
    }

    @Override
    public void run() {
        LoggerI logger = Log4jImp.getInstance();
        logger.debug("PoolMasterDeciderThread Started....");
        boolean masterDown = false;

        while (alive) {
            try {
                // Because the sleep comes first, the first check happens one second after start;
                // an interrupt here is caught below and the loop keeps going.
                Thread.sleep(1000);

                Connection conn = mDataSource.getMasterConnection();
                if (conn != null && masterIsAlive(conn, mMasterLocation)) {

                    if (masterDown) {
                        masterDown = false;
                    }

                    try {
                        conn.close();
                    } catch (SQLException e) {
                        // ignored, the connection is only used for the check
                    }
                } else {
                    masterDown = true;
                }
            } catch (Exception e) {
                logger.exception(e, "PoolMasterDeciderThread EXCEPTION");
            }
        }
        logger.debug("PoolMasterDeciderThread Ended...");
    }



    /**
     * Returns true only when the first matching row has alive equal to 1. No row, any other value
     * or any query error gives false.
     */
    private boolean masterIsAlive(Connection conn, String location) {
        // Check the alive table on the master.

        LoggerI logger = Log4jImp.getInstance();


        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            logger.exception(e,"masterIsAlive::  EXCEPTION drive name");
            return false;
        }

        ODBCAccess db = new ODBCAccess();
        db.setConnection(conn,"Master Database");

        try {
            db.CreatePrepareStatementInternal("SELECT alive FROM dbalive where id = ?");
            db.SetField(1, location);

            ResultSet rs = db.SelectInternal();

            if (rs.next() && rs.getInt("alive") == 1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            logger.exception(e,"masterIsAlive::   EXCEPTION select");
            return false;
        } finally {
            // Runs on every path after the query, including both the true and the false returns.
            db.Disconnect();
        }
    }
}
