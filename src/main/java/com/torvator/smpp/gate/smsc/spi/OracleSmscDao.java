/*
 * Reads SMSC account records from Oracle through stored functions of SMPPGATE_PKG that hand back a
 * ref cursor, and turns each row into an Smsc. get finds one account by system id and password,
 * while getSmscs returns every row the listing function yields. Each call borrows its own
 * connection from the shared DataSource and releases result set, statement and connection in
 * finally, so nothing stays open between calls.
 */
package com.torvator.smpp.gate.smsc.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.smsc.impl.Smsc;
import com.torvator.smpp.gate.smsc.impl.SmscDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link com.torvator.smpp.gate.smsc.impl.SmscDao}
 * for Oracle db.
 *
 * @see com.torvator.smpp.gate.smsc.impl.SmscDao
 */

public class OracleSmscDao implements SmscDao {

    private static final Logger logger = LoggerFactory.getLogger(OracleSmscDao.class);
    /**
     * JDBC escape call: placeholder 1 receives the function's cursor result, and placeholders 2
     * and 3 take the system id and password.
     */
    private static final String FIND_ACCOUNT = "{? = call  SMPPGATE_PKG.SELECT_ACCOUNT(?,?)}";
    private static final String SELECT_SMSC_ACCOUNTS = "{? = call SMPPGATE_PKG.SELECT_SMSC}";
    private final DataSource dataSource;

    public OracleSmscDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Smsc get(String systemId, String password) throws SQLException {
        Connection conn = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareCall(FIND_ACCOUNT);
            // Registering the result as an Oracle cursor is what lets getObject(1) be cast to a
            // ResultSet after execute.
            stmt.registerOutParameter(1, OracleTypes.CURSOR);
            stmt.setString(2, systemId);
            stmt.setString(3, password);

            stmt.execute();
            rs = (ResultSet) stmt.getObject(1);

            // Only the first row is read, and any further matches are ignored.
            if (!rs.next()) {
                // The requested account with systemId:password has not been found.
                return null;
            }

            // An active value of 1 means enabled, and anything else means disabled, including SQL
            // NULL, which getInt reads as 0; send_enquire_link is true only for exactly "Y".
            return new Smsc(rs.getLong("id"), // smsc_id
                    rs.getString("name"), // name
                    rs.getInt("active") == 1, // enabled
                    rs.getString("system_id"), // systemId
                    rs.getString("password"), // password
                    rs.getInt("max_msg_per_second"), // MPS
                    "Y".equals(rs.getString("send_enquire_link")));
        } finally {
            // Closed in reverse order of opening, and the cursor rows must already be read by now,
            // because the result set comes from the statement.
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }

    @Override
    public Collection<Smsc> getSmscs() throws SQLException {
        Connection conn = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareCall(SELECT_SMSC_ACCOUNTS);
            stmt.registerOutParameter(1, OracleTypes.CURSOR);

            stmt.execute();
            rs = (ResultSet) stmt.getObject(1);

            // Stays empty, not null, when the cursor has no rows.
            Collection<Smsc> activeAccounts = new ArrayList<>();
            while (rs.next()) {
                activeAccounts.add(new Smsc(rs.getLong("id"), // smsc_id
                        rs.getString("name"), // name
                        rs.getInt("active") == 1, // enabled
                        rs.getString("system_id"), // systemId
                        rs.getString("password"), // password
                        rs.getInt("max_msg_per_second"), // MPS
                        "Y".equals(rs.getString("send_enquire_link"))));
            }
            return activeAccounts;
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(stmt);
            DBUtils.closeConnection(conn);
        }
    }

}
