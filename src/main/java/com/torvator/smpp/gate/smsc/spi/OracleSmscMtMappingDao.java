/*
 * Loads the active SMSC mappings for an account from a stored function that returns a cursor, and
 * builds one SmscMtMapping per row. The short_numbers text column is split into a list of numbers.
 * Separators inside double quotes are kept, and the surrounding quotes are stripped from each
 * item.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.SmscMtMapping;
import com.torvator.smpp.gate.smsc.impl.SmscMtMappingDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public class OracleSmscMtMappingDao implements SmscMtMappingDao {

  private static final String SELECT_ACTIVE_SMSC = "{? = call SMPPGATE_PKG.SELECT_ACTIVE_MTSMSC(?)}";

  private final DataSource dataSource;

  /**
   * Splits on a comma with optional spaces or on a run of whitespace, but only where an even
   * number of quotes follows up to the end, i.e. outside quotes. Example: 1, 2 "3 4" gives 1, 2
   * and "3 4".
   */
  private final static String split = "(\\s*,\\s*|\\s+)(?=(?:(?:[^\"]*\"){2})*[^\"]*$)";

  /**
   * Keeps group 2, dropping leading and trailing quotes: "3 4" becomes 3 4, while 1 stays 1.
   */
  public final static String REPLACE = "([\"]*)([^\"]+)([\"]*)";

  public OracleSmscMtMappingDao(final DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public List<SmscMtMapping> getMappings(final long accountId) throws SQLException {
    Connection conn = null;
    CallableStatement stat = null;
    ResultSet rs = null;
    List<SmscMtMapping> mappings = new ArrayList<SmscMtMapping>();
    try {
      conn = dataSource.getConnection();
      stat = conn.prepareCall(SELECT_ACTIVE_SMSC);
      stat.registerOutParameter(1, OracleTypes.CURSOR);
      stat.setLong(2, accountId);
      stat.execute();
      // The cursor output parameter comes back as an Object and is cast to a ResultSet.
      rs = ResultSet.class.cast(stat.getObject(1));

      while (rs.next()) {
        long id = rs.getLong("id");
        long smppConnId = rs.getLong("smpp_conn_id");
        long smscId = rs.getLong("smsc_id");
        String shortNumber = rs.getString("short_numbers");
        List<String> shortNumbers = null;
        // wasNull refers to the short_numbers read just above. A NULL column gives a null list
        // rather than an empty one.
        if (rs.wasNull()) {
          shortNumbers = null;
        } else {
          String[] arr = shortNumber.split(split);
          for (int i = 0; i < arr.length; i++) {
            arr[i] = arr[i].replaceAll(REPLACE, "$2");
          }
          // Arrays.asList yields a fixed-size list backed by the array.
          shortNumbers = Arrays.asList(arr);
        }
        // The constructor takes smscId before smppConnId, the reverse of the order they are read.
        SmscMtMapping mtMapping = new SmscMtMapping(id, smscId, smppConnId, shortNumbers);
        mappings.add(mtMapping);
      }
    } finally {
      // Closed in reverse order of opening. When there are no rows, the method returns an empty
      // list.
      DBUtils.closeResultSet(rs);
      DBUtils.closeStatement(stat);
      DBUtils.closeConnection(conn);
    }
    return mappings;
  }

}
