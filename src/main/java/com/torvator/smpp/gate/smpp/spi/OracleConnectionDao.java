/*
 * Loads SMPP connection settings from an Oracle database by calling a stored function that returns
 * a cursor, and turns each row into a Connection. Each call takes its own database connection from
 * the DataSource and closes it before returning, so the object keeps no state besides the
 * DataSource.
 */
package com.torvator.smpp.gate.smpp.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.smpp.impl.ConnectionDao;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleConnectionDao implements ConnectionDao {

    private static final Logger logger = LoggerFactory.getLogger(OracleConnectionDao.class);
    private static final String SELECT_CONNECTIONS = "{? = call SMPPGATE_PKG.SELECT_CONNECTIONS}";

    private final DataSource dataSource;

    public OracleConnectionDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }


    @Override
    public Collection<Connection> getConnections() throws SQLException {
        java.sql.Connection conn = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareCall(SELECT_CONNECTIONS);
            // The function result is bound as an Oracle ref cursor, which is why it is read back
            // with getObject and cast to ResultSet.
            stmt.registerOutParameter(1, OracleTypes.CURSOR);
            stmt.execute();
            rs = (ResultSet) stmt.getObject(1);
            Collection<Connection> connections = new ArrayList<Connection>();
            // An empty cursor gives an empty list, not null.
            while (rs.next()) {
                // Only an active value of exactly 1 and a send_enquire_link value of exactly "Y"
                // count as true; any other value, SQL NULL included, gives false.
                connections.add(new Connection(
                        rs.getLong("id"),
                        rs.getString("name"),
                        rs.getByte("active") == 1,
                        rs.getString("host"),
                        rs.getInt("port"),
                        rs.getString("system_id"),
                        rs.getString("password"),
                        rs.getInt("max_msg_per_second"),
                        "Y".equals(rs.getString("send_enquire_link"))));
            }
            return connections;
        } finally {
            // Closing runs in reverse order of opening, whether mapping succeeds or throws.
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }

}
