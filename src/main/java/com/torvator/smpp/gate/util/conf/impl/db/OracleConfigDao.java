/*
 * Reads every configuration row through a stored function that returns a cursor, and indexes the
 * rows by name as ConfigItem objects. Each call opens its own connection, and the finally block
 * closes the result set, statement and connection whether the read succeeds or throws.
 */
package com.torvator.smpp.gate.util.conf.impl.db;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.ConfigDao;
import com.torvator.smpp.gate.util.conf.impl.ConfigItem;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public class OracleConfigDao implements ConfigDao {

    private final DataSource dataSource;
    private static final String SELECT = "{? = call SMPPGATE_PKG.SELECT_CONFIGS}";

    public OracleConfigDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override public Map<String, ConfigItem> getConfigItems() throws SQLException {

        Connection conn = null;
        CallableStatement stat = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(SELECT);
            // The function result is parameter 1 and must be registered as a cursor before
            // execute, or the cursor cannot be read back as a ResultSet.
            stat.registerOutParameter(1, OracleTypes.CURSOR);
            stat.execute();
            rs = ResultSet.class.cast(stat.getObject(1));

            Map<String, ConfigItem> items = new HashMap<String, ConfigItem>();

            while (rs.next()) {
                String name = rs.getString("name");
                String value = rs.getString("value");
                // A name that appears in more than one row keeps the value from the last row read.
                items.put(name, new ConfigItem(name, value));
            }

            return items;

        } finally {
            // Resources are closed in reverse order of opening, and any of them may still be null
            // if an earlier step threw.
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }
}
