/*
 * Loads all JMS routing rows from a stored function and turns each row into a JmsInfo. getAll
 * borrows a connection from the data source, calls the function, walks the cursor it returns, and
 * closes everything before returning, so no database state is kept between calls.
 */
package com.torvator.smpp.gate.jms.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.JmsInfoDao;
import com.torvator.smpp.gate.jms.impl.JmsInfo;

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

public class OracleJmsInfoDao implements JmsInfoDao {
	private final static Logger logger = LoggerFactory.getLogger(OracleJmsInfoDao.class);

	private static final String SELECT_CONNECTIONS = "{? = call SMPPGATE_PKG.SELECT_JMS}";

	private final DataSource dataSource;

	public OracleJmsInfoDao(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Collection<JmsInfo> getAll() throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareCall(SELECT_CONNECTIONS);
			// The function's result is a ref cursor, so slot 1 must be registered as a cursor
			// before execute for getObject(1) to hand back a ResultSet.
			stmt.registerOutParameter(1, OracleTypes.CURSOR);
			stmt.execute();
			rs = ResultSet.class.cast(stmt.getObject(1));
			Collection<JmsInfo> routings = new ArrayList<JmsInfo>();
			while (rs.next()) {
				// Each flag is true only when its column equals 1; 0, 2 or SQL NULL (which getInt
				// reads as 0) all give false.
				routings.add(new JmsInfo(
						rs.getLong("id"),
						rs.getInt("active") == 1,
						rs.getLong("conn_id"),
						rs.getInt("charge") == 1,
						rs.getString("selector"),
						rs.getString("request_dest"),
						rs.getString("response_dest")));
			}
			return routings;
		} finally {
			// Closed in reverse order of opening, on both the normal return and any SQLException.
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}

}
