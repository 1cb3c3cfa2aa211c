/*
 * Loads the MO mappings for one account id from an Oracle package function that returns a ref
 * cursor, one SmscMoMapping per row. Three text columns, short_numbers, prefixes and comverse_id,
 * are each split on commas or whitespace outside double-quoted parts and unquoted into a
 * fixed-size list, or left null when the column is SQL NULL. Connection, statement and result set
 * last only for the one call.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscMoMapping;
import com.torvator.smpp.gate.smsc.impl.SmscMoMappingDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public class OracleSmscMoMappingDao implements SmscMoMappingDao {

    private static final String SELECT_ACTIVE_SMSC = "{? = call SMPPGATE_PKG.SELECT_ACTIVE_MOSMSC(?)}";
    /**
     * Splits where a comma with optional surrounding whitespace, or a run of whitespace, is
     * followed by an even number of double quotes, that is outside quotes: `7, 8 "9 0"` gives 7, 8
     * and "9 0".
     */
    private static final String split = "(\\s*,\\s*|\\s+)(?=(?:(?:[^\"]*\"){2})*[^\"]*$)";
    /**
     * Used with "$2" to drop the double quotes around each token, so "9 0" with its quotes becomes
     * 9 0.
     */
    public static final String REPLACE = "([\"]*)([^\"]+)([\"]*)";

    private final DataSource dataSource;

    public OracleSmscMoMappingDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<SmscMoMapping> getMappings(long accountId) throws SQLException {

        Connection conn = null;
        CallableStatement stat = null;
        ResultSet rs = null;
        // Returned empty, not null, when the cursor has no rows.
        List<SmscMoMapping> mappings = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(SELECT_ACTIVE_SMSC);
            stat.registerOutParameter(1, OracleTypes.CURSOR);
            stat.setLong(2, accountId);
            stat.execute();
            rs = ResultSet.class.cast(stat.getObject(1));

            while (rs.next()) {
                long id = rs.getLong("id");
                long smppConnId = rs.getLong("smpp_conn_id");
                long smscId = rs.getLong("smsc_id");
                String shortNumber = rs.getString("short_numbers");
                List<String> shortNumbers = null;
                // wasNull refers to the last column read, so each check must follow its own
                // getString directly.
                if (rs.wasNull()) {
                    shortNumbers = null;
                } else {
                    String[] arr = shortNumber.split(split);
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = arr[i].replaceAll(REPLACE, "$2");
                    }
                    shortNumbers = Arrays.asList(arr);
                }
                String prefix = rs.getString("prefixes");
                List<String> prefixes;
                if (rs.wasNull()) {
                    prefixes = null;
                } else {
                    String[] arr = prefix.split(split);
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = arr[i].replaceAll(REPLACE, "$2");
                    }
                    prefixes = Arrays.asList(arr);
                }
                String comverseId = rs.getString("comverse_id");
                List<String> comverseIds = null;
                if (rs.wasNull()) {
                    comverseIds = null;
                } else {
                    String[] arr = comverseId.split(split);
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = arr[i].replaceAll(REPLACE, "$2");
                    }
                    comverseIds = Arrays.asList(arr);
                }
                // The constructor takes smscId before smppConnId, the reverse of the order in
                // which the columns are read above.
                SmscMoMapping moMapping = new SmscMoMapping(id, smscId, smppConnId, shortNumbers, prefixes, comverseIds);
                mappings.add(moMapping);
            }
            return mappings;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }
}
