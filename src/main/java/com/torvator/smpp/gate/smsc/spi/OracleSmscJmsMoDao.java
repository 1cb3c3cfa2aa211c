/*
 * Inserts one message record through the stored database function SMPPGATE_PKG.INSERT_SMSC_JMS_MO
 * and returns the id that function yields. Each call takes its own connection from the data
 * source, binds the six arguments to one callable statement, runs it, and closes both in finally,
 * so calls share no state.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMoDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class OracleSmscJmsMoDao implements SmscJmsMoDao {

    /**
     * Placeholder 1 receives the function's return value, and placeholders 2 to 7 take the six
     * method arguments in declaration order.
     */
    private static final String INSERT = "{ ? = call SMPPGATE_PKG.INSERT_SMSC_JMS_MO(?,?,?,?,?,?)}";
    private final DataSource dataSource;

    public OracleSmscJmsMoDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Long insertJmsMo(Long mappingId, String text, Long source, String destination, Long seqNumber, String guid) throws SQLException {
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
            // The boxed source is unboxed here, so a null source throws NullPointerException
            // before the call is executed.
            stat.setLong(4, source);
            stat.setString(5, destination);
            if (seqNumber != null) {
                stat.setLong(6, seqNumber);
            } else {
                stat.setNull(6, Types.INTEGER);
            }
            stat.setString(7, guid);
            stat.execute();
            // getLong gives 0 for an SQL NULL result, so wasNull is checked and a missing id is
            // returned as null rather than 0.
            Long id = stat.getLong(1);
            if (stat.wasNull()) id = null;
            return id;
        } finally {
            DBUtils.closeStatement(stat);
            DBUtils.closeConnection(conn);
        }
    }
}
