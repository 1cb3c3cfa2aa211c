/*
 * Loads the MT JMS connection settings from Oracle through a package function that yields a ref
 * cursor, one SmscJmsMtConn per row. Each call takes a new connection from the DataSource, and
 * result set, statement and connection are closed in finally.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtConn;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtConnDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public class OracleSmscJmsMtConnDao implements SmscJmsMtConnDao {

    private final DataSource dataSource;
    /**
     * There are no input placeholders; the only parameter is the cursor the function returns.
     */
    private final String SELECT = "{ ? = call SMPPGATE_PKG.SELECT_SMSC_JMS_MT_CONNS}";

    public OracleSmscJmsMtConnDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }


    @Override
    public List<SmscJmsMtConn> getSettings() throws SQLException {
        Connection conn = null;
        CallableStatement stat = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(SELECT);
            stat.registerOutParameter(1, OracleTypes.CURSOR);
            stat.execute();
            // Cast through Class.cast, which throws ClassCastException if the out value is not a
            // ResultSet.
            rs = ResultSet.class.cast(stat.getObject(1));

            List<SmscJmsMtConn> conns = new ArrayList<>();
            while (rs.next()) {
                long id = rs.getLong("id");
                String host = rs.getString("host");
                int port = rs.getInt("port");
                String requestQueue = rs.getString("REQUEST_QUEUE");
                String responseQueue = rs.getString("RESPONSE_QUEUE");
                // Active only when the column equals 1; SQL NULL reads as 0 and so counts as
                // inactive.
                boolean active = rs.getInt("active") == 1;
                SmscJmsMtConn jmsConn = new SmscJmsMtConn(id, active, host, port, requestQueue, responseQueue);
                conns.add(jmsConn);
            }
            // Empty, not null, if the cursor has no rows.
            return conns;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }
}
