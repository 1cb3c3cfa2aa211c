/*
 * Writes SMSC message records by calling stored database functions through JDBC callable
 * statements, and returns the numeric id each function reports. Both methods follow the same
 * steps. Each takes a connection from the shared DataSource and binds the inputs in call order. It
 * then executes, reads output parameter 1, and closes the statement and then the connection.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscMtDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class OracleSmscMtDao implements SmscMtDao {

  /**
   * Placeholder 1 is the function's return value. The seven after it are bound as parameters 2 to
   * 8, from mappingId through seqNumber.
   */
  public static final String INSERT_RESPLOST = "{? = call SMPPGATE_PKG.INSERT_SMSC_RESPLOST_MT(?,?,?,?,?,?,?)}";

  /**
   * Same shape as INSERT_RESPLOST with ten inputs. The extra three are command status, message id
   * and SMSC message id, bound as parameters 9 to 11.
   */
  public static final String INSERT = "{? = call SMPPGATE_PKG.INSERT_SMSC_MT(?,?,?,?,?,?,?,?,?,?)}";

  private final DataSource dataSource;

  public OracleSmscMtDao(final DataSource datasource) {
    this.dataSource = datasource;
  }

  @Override
  public Long insertSmscMtsRespLost(final long mappingId, final long smscSeqNumber, final String source,
      final long destination, final String text, final boolean responseRequired, final long seqNumber) throws SQLException {

    Connection conn = null;
    CallableStatement stat = null;
    try {
      conn = dataSource.getConnection();
      stat = conn.prepareCall(INSERT_RESPLOST);
      stat.registerOutParameter(1, Types.NUMERIC);
      stat.setLong(2, mappingId);
      stat.setLong(3, smscSeqNumber);
      stat.setString(4, source);
      stat.setLong(5, destination);
      // A null text is bound as an explicit VARCHAR NULL.
      if (text != null) {
        stat.setString(6, text);
      } else {
        stat.setNull(6, Types.VARCHAR);
      }
      // The boolean travels as a number, 1 for true and 0 for false.
      stat.setInt(7, responseRequired ? 1 : 0);
      stat.setLong(8, seqNumber);

      stat.execute();

      Long id = stat.getLong(1);

      // getLong returns 0 for SQL NULL, so wasNull tells a real id of 0 apart from no id; the
      // caller gets null in the second case.
      if (stat.wasNull()) {
        id = null;
      }

      return id;
    } finally {
      DBUtils.closeStatement(stat);
      DBUtils.closeConnection(conn);
    }
  }

  @Override
  public Long insertSmscMts(final long mappingId, final long smscSeqNum, final String src, final long dst,
      final String text, final boolean responseRequired, final long sequenceNumber, final long commandStatus,
      final String messageId, final String smscMessageId) throws SQLException {

    Connection conn = null;
    CallableStatement stat = null;
    try {
      conn = dataSource.getConnection();
      stat = conn.prepareCall(INSERT);
      stat.registerOutParameter(1, Types.NUMERIC);
      stat.setLong(2, mappingId);
      stat.setLong(3, smscSeqNum);
      stat.setString(4, src);
      stat.setLong(5, dst);
      if (text != null) {
        stat.setString(6, text);
      } else {
        stat.setNull(6, Types.VARCHAR);
      }
      stat.setInt(7, responseRequired ? 1 : 0);
      stat.setLong(8, sequenceNumber);
      stat.setLong(9, commandStatus);
      stat.setString(10, messageId);
      stat.setString(11, smscMessageId);

      stat.execute();

      Long id = stat.getLong(1);

      if (stat.wasNull()) {
        id = null;
      }

      return id;
    } finally {
      DBUtils.closeStatement(stat);
      DBUtils.closeConnection(conn);
    }
  }
}
