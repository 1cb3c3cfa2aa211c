/*
 * Three static close methods for JDBC cleanup, each independent of the others and of call order. A
 * finally block can call them one after another, and a failed close in one still leaves the next
 * to run. The catch takes any Exception, runtime ones included, but an Error still propagates.
 */
package com.torvator.common.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null-safe JDBC close helpers: failures are logged and swallowed.
 */
public final class DBUtils {

    private static final Logger logger = LoggerFactory.getLogger(DBUtils.class);

    private DBUtils() {
    }

    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                logger.warn("ResultSet close failed.", e);
            }
        }
    }

    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                logger.warn("Statement close failed.", e);
            }
        }
    }

    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                logger.warn("Connection close failed.", e);
            }
        }
    }
}
