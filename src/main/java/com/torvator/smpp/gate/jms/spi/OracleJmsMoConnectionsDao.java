/*
 * Loads every JMS MO connection definition from a stored function and builds one JmsMoConnection
 * per row. getAll borrows a connection, registers the function's return as a cursor, executes,
 * reads the cursor row by row, and releases cursor, statement and connection in a finally block.
 * Each call does a full reload and returns a new list, empty if the cursor has no rows.
 */
package com.torvator.smpp.gate.jms.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.JmsMoConnectionDao;
import com.torvator.smpp.gate.jms.impl.JmsMoConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleJmsMoConnectionsDao implements JmsMoConnectionDao {

    private final static Logger logger = LoggerFactory.getLogger(OracleJmsMoConnectionsDao.class);

    private static final String SELECT_CONNECTIONS = "{? = call SMPPGATE_PKG.SELECT_JMS_MO_CONNECTIONS}";

    private DataSource dataSource;

    public OracleJmsMoConnectionsDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<JmsMoConnection> getAll() throws SQLException {
        Connection conn = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        try {

            conn = dataSource.getConnection();
            stmt = conn.prepareCall(SELECT_CONNECTIONS);
            // Without this cursor registration, getObject(1) after execute would not yield the
            // ResultSet read below.
            stmt.registerOutParameter(1, OracleTypes.CURSOR);
            stmt.execute();
            rs = ResultSet.class.cast(stmt.getObject(1));

            List<JmsMoConnection> routings = new ArrayList<JmsMoConnection>();

            while (rs.next()) {
                // The active flag is true only when the column is exactly 1. A NULL port reads as
                // 0 through getInt, while NULL text columns such as host or route are passed on as
                // null.
                JmsMoConnection jmsMoConnection = new JmsMoConnection(
                        rs.getLong("id"),
                        rs.getInt("active") == 1,
                        rs.getLong("smpp_conn_id"),
                        rs.getString("host"),
                        rs.getInt("port"),
                        rs.getString("request_dest"),
                        rs.getString("response_dest"),
                        rs.getString("response_ack_dest"),
                        rs.getString("route")
                );
                routings.add(jmsMoConnection);
            }
            return routings;
        } finally {
            // Cleanup runs even when a row fails to map, so a bad column name or type does not
            // leak the pooled connection.
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }

}
