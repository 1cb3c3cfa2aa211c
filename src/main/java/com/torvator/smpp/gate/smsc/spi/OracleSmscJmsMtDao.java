/*
 * Inserts one message record through the stored database function SMPPGATE_PKG.INSERT_SMSC_JMS_MT
 * and returns the id it produces. Each call opens, uses and releases its own connection and
 * callable statement, and no state is kept between calls.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class OracleSmscJmsMtDao implements SmscJmsMtDao {

    private final DataSource dataSource;
    private static final String INSERT = "{? = call SMPPGATE_PKG.INSERT_SMSC_JMS_MT(?,?,?,?,?,?)}";

    public OracleSmscJmsMtDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Long insertJmsMt(Long mappingId, String text, String source, Long destination, long seqNumber, String guid) throws SQLException {
        Connection conn = null;
        CallableStatement stat = null;
        try {
            conn = dataSource.getConnection();
            stat = conn.prepareCall(INSERT);
            stat.registerOutParameter(1, Types.BIGINT);
            if (mappingId != null) {
                stat.setLong(2, mappingId);
            } else {
                stat.setNull(2, Types.INTEGER);
            }
            stat.setString(3, text);
            stat.setString(4, source);
            // A null destination fails on unboxing, while the primitive seqNumber is always bound
            // as a value and can never be SQL NULL.
            stat.setLong(5, destination);
            stat.setLong(6, seqNumber);
            if (guid != null) {
                stat.setString(7, guid);
            } else {
                // A null guid is bound explicitly as a VARCHAR SQL NULL instead of being passed to
                // setString.
                stat.setNull(7, Types.VARCHAR);
            }
            stat.execute();
            // A NULL return would read as 0, so wasNull turns it back into null for the caller.
            Long id = stat.getLong(1);
            if (stat.wasNull()) id = null;
            return id;
        } finally {
            // These close calls run on success and on SQLException alike, closing the statement
            // before the connection it was prepared on.
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }
}
