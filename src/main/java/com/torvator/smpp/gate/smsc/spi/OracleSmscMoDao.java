/*
 * Inserts one MO message record through an Oracle package function and returns the number it gives
 * back, or null if that result is SQL NULL. The connection from the DataSource is opened and
 * closed within the single call.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscMoDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class OracleSmscMoDao implements SmscMoDao {

    private static final String INSERT_MO = "{? = call SMPPGATE_PKG.INSERT_SMSC_MO(?,?,?,?,?,?)}";
    private final DataSource dataSource;

    public OracleSmscMoDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Long insertSmscMo(long mappingId, long seqNumber, long source, String destination, String text, long smscSeqNumber) throws SQLException {

        Connection conn = null;
        CallableStatement stat = null;
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(INSERT_MO);
            // Output 1 is the function's numeric result, and inputs 2 to 7 follow the order of the
            // method's parameters.
            stat.registerOutParameter(1, Types.NUMERIC);
            stat.setLong(2, mappingId);
            stat.setLong(3, seqNumber);
            stat.setLong(4, source);
            stat.setString(5, destination);
            if (text != null) {
                stat.setString(6, text);
            } else {
                // A null text is bound as an explicit SQL NULL of type VARCHAR.
                stat.setNull(6, Types.VARCHAR);
            }
            stat.setLong(7, smscSeqNumber);
            stat.execute();
            // getLong yields 0 for SQL NULL, so only wasNull tells a real 0 apart from no value.
            Long id = stat.getLong(1);
            if (stat.wasNull()) id = null;
            return id;
        } finally {
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }
}
