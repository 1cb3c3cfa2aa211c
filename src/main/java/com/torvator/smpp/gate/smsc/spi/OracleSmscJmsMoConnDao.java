/*
 * Loads the MO JMS connection settings from Oracle by calling a package function that returns a
 * ref cursor, and builds one SmscJmsMoConn per row. Each call takes a fresh connection from the
 * DataSource and closes result set, statement and connection in finally.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMoConn;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMoConnDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public class OracleSmscJmsMoConnDao implements SmscJmsMoConnDao {

    private static final String SELECT = "{ ? = call SMPPGATE_PKG.SELECT_SMSC_JMS_MO_CONNS}";
    private final DataSource dataSource;

    public OracleSmscJmsMoConnDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<SmscJmsMoConn> getSettings() throws SQLException {
        Connection conn = null;
        CallableStatement stat = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(SELECT);
            stat.registerOutParameter(1, OracleTypes.CURSOR);
            stat.execute();
            // Class.cast throws ClassCastException, rather than passing on a wrong type, if the
            // out parameter is not a result set.
            rs = ResultSet.class.cast(stat.getObject(1));

            List<SmscJmsMoConn> conns = new ArrayList<>();
            while(rs.next()) {
                long id = rs.getLong("id");
                String host = rs.getString("host");
                int port = rs.getInt("port");
                // JDBC matches column labels case-insensitively, so the upper-case queue names and
                // the lower-case host and port both refer to the cursor's columns.
                String requestQueue = rs.getString("REQUEST_QUEUE");
                String responseQueue = rs.getString("RESPONSE_QUEUE");
                // Only the value 1 counts as active; 0, other values and SQL NULL (read as 0) are
                // inactive.
                boolean active = rs.getInt("active") == 1;
                SmscJmsMoConn jmsConn = new SmscJmsMoConn(id, active, host, port, requestQueue, responseQueue);
                conns.add(jmsConn);
            }
            // An empty list, never null, when there are no rows.
            return conns;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }
}
