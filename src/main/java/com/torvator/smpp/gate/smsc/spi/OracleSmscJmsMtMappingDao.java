/*
 * Loads the MT JMS mappings for a given JMS connection id from an Oracle package function that
 * returns a ref cursor, one SmscJmsMtMapping per row. The short_numbers text is split on commas or
 * whitespace outside double-quoted parts and each token is unquoted, giving a fixed-size list, or
 * null for SQL NULL.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtMapping;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtMappingDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public class OracleSmscJmsMtMappingDao implements SmscJmsMtMappingDao {
    private static final String SELECT = "{ ? = call SMPPGATE_PKG.SELECT_SMSC_JMS_MT_MAPPINGS(?)}";
    /**
     * The lookahead allows a split only when an even number of double quotes follows, so
     * separators inside quotes are kept: `1 "2 3",4` splits into 1, "2 3" and 4.
     */
    private static final String split = "(\\s*,\\s*|\\s+)(?=(?:(?:[^\"]*\"){2})*[^\"]*$)";
    /**
     * Replacing with group 2 drops the double quotes around each run of non-quote text, so "2 3"
     * with its quotes becomes 2 3.
     */
    public static final String REPLACE = "([\"]*)([^\"]+)([\"]*)";
    private final DataSource dataSource;

    public OracleSmscJmsMtMappingDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<SmscJmsMtMapping> getMappings(long jmsId) throws SQLException {

        Connection conn = null;
        CallableStatement stat = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(SELECT);
            stat.registerOutParameter(1, OracleTypes.CURSOR);
            // The JMS connection id is the function's single input, bound after the cursor result
            // at position 1.
            stat.setLong(2, jmsId);
            stat.execute();
            rs = ResultSet.class.cast(stat.getObject(1));

            List<SmscJmsMtMapping> mappings = new ArrayList<>();
            while (rs.next()) {
                long id = rs.getLong("id");
                long jmsConnId = rs.getLong("jms_mt_conn_id");
                long smscId = rs.getLong("smsc_id");
                List<String> shortNumbers = null;
                String shortNumber = rs.getString("short_numbers");
                // Checked straight after reading short_numbers, because wasNull refers to the last
                // column read.
                if (!rs.wasNull()) {
                    String[] arr = shortNumber.split(split);
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = arr[i].replaceAll(REPLACE, "$2");
                    }
                    shortNumbers = Arrays.asList(arr);
                }
                SmscJmsMtMapping mapping = new SmscJmsMtMapping(id, jmsConnId, smscId, shortNumbers);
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
