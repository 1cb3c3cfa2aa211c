/*
 * Loads the MO mappings of one JMS MO connection from a stored function and parses their list
 * columns. For each cursor row, the short_numbers and prefixes text is split into tokens,
 * surrounding quotes are stripped, and nullable columns are turned into Java nulls before a
 * JmsMoMapping is built. Connection, statement and cursor are opened per call and closed in a
 * finally block.
 */
package com.torvator.smpp.gate.jms.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.JmsMoMappingDao;
import com.torvator.smpp.gate.jms.mo.JmsMoMapping;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleJmsMoMappingDao implements JmsMoMappingDao {

    private static Logger logger = LoggerFactory.getLogger(OracleJmsMoMappingDao.class);

    private static final String SELECT_MAPPINGS = "{? = call SMPPGATE_PKG.SELECT_MO_MAPPINGS(?)}";

    /**
     * Group 2 keeps the text between optional runs of double quotes, so "a b" becomes a b and 12
     * stays 12; an empty token does not match and stays empty.
     */
    public final static String REPLACE = "([\"]*)([^\"]+)([\"]*)";
    /**
     * Splits on a single comma or a run of whitespace only where an even number of quotes follows
     * to the end, i.e. outside quoted text: "a b",12 splits into "a b" and 12.
     */
    private static final String split = "(\\,|\\s+)(?=(?:(?:[^\"]*\"){2})*[^\"]*$)";

    private final DataSource dataSource;

    public OracleJmsMoMappingDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<JmsMoMapping> getMappings(long jmsMoConnectionId) throws SQLException {

        Connection conn = null;
        ResultSet rs = null;
        CallableStatement stat = null;
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(SELECT_MAPPINGS);
            stat.registerOutParameter(1, OracleTypes.CURSOR);
            stat.setLong(2, jmsMoConnectionId);
            stat.execute();

            rs = ResultSet.class.cast(stat.getObject(1));

            List<JmsMoMapping> mappings = new ArrayList<JmsMoMapping>();
            while (rs.next()) {
                // Stays null, not empty, when the column is SQL NULL.
                List<String> shortNumbers = null;
                String shortNumber = rs.getString("short_numbers");
                if (!rs.wasNull()) {
                    // A limit of -1 keeps trailing empty tokens, and a comma followed by a space
                    // splits twice, so 1, 2 gives 1, an empty string, and 2.
                    String[] arr = shortNumber.split(split,-1);
                    for (int i = 0; i < arr.length; i++)
                        arr[i] = arr[i].replaceAll(REPLACE, "$2");
                    shortNumbers = Arrays.asList(arr);
                }
                List<String> prefixes = null;
                String prefix = rs.getString("prefixes");
                if (!rs.wasNull()) {
                    String[] arr = prefix.split(split,-1);
                    for (int i = 0; i < arr.length; i++)
                        arr[i] = arr[i].replaceAll(REPLACE, "$2");
                    prefixes = Arrays.asList(arr);
                }

                String serviceName = rs.getString("service_name");
                if (rs.wasNull()) {
                    serviceName = null;
                }

                // getLong reads SQL NULL as 0, so wasNull is what turns a missing service id into
                // null instead of 0.
                Long serviceId = rs.getLong("service_id");
                if (rs.wasNull()) {
                    serviceId = null;
                }

                String orderingChannel = rs.getString("ordering_channel");
                if (rs.wasNull()) {
                    orderingChannel = null;
                }

                JmsMoMapping mapping = new JmsMoMapping(rs.getLong("id"),
                        rs.getLong("jms_conn_id"),
                        shortNumbers,
                        prefixes,
                        rs.getInt("response_mode"),
                        serviceName,
                        serviceId,
                        orderingChannel
                );

                mappings.add(mapping);
            }
            return mappings;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }

}
