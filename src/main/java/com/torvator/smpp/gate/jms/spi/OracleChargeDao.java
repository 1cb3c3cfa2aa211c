/*
 * Persists SMPP charge records in Oracle by calling stored procedures of SMPPGATE_PKG through JDBC
 * callable statements. Each method borrows a connection from the injected DataSource, binds
 * positional parameters, executes one call and closes statement and connection in a finally block,
 * so calls share no state beyond the DataSource. insert returns the procedure's numeric out value,
 * while the other methods address a charge by a long id to update its state, mark its response
 * sent or failed, set its message id or delete it. selectUnknownStateIds reads ids back through a
 * ref cursor, and every SQLException passes to the caller.
 */
package com.torvator.smpp.gate.jms.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.ChargeDao;
import com.torvator.smpp.gate.jms.ResponsePair;
import com.torvator.smpp.gate.jms.charge.ChargeRequest;
import com.torvator.smpp.gate.jms.charge.ChargeResponse;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleChargeDao implements ChargeDao {
	private final static Logger logger = LoggerFactory.getLogger(OracleChargeDao.class);

	/**
	 * Placeholder counts must match the indexes bound below: INSERT takes nine inputs plus one out
	 * value at position 10, and UPDATE takes six inputs followed by seven out values at positions
	 * 7 to 13.
	 */
	private static final String INSERT = "{call SMPPGATE_PKG.INSERT_CHARGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
	private static final String UPDATE = "{call SMPPGATE_PKG.UPDATE_CHARGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

	private static final String UPDATE_RESP_FAILED = "{call SMPPGATE_PKG.UPDATE_CHARGE_RESP_FAILED(?)}";
	private static final String UPDATE_RESP_SENT = "{call SMPPGATE_PKG.UPDATE_CHARGE_RESP_SENT(?)}";
	private static final String UPDATE_MESSAGE_ID = "{call SMPPGATE_PKG.UPDATE_MESSAGEID_CHARGES(?,?)}";

	/**
	 * In function-call syntax position 1 is the returned cursor, so the smpp id binds at position
	 * 2.
	 */
	private static final String SELECT_UNKNOWN_STATE = "{? = call SMPPGATE_PKG.SELECT_UNKNOWN_STATE_CHARGES(?)}";

	private static final String DELETE_CHARGE = "{call SMPPGATE_PKG.DELETE_CHARGE(?, ?)}";

	private final DataSource dataSource;

	public OracleChargeDao(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public long insert(long jmsId, long connId, ChargeRequest charge, long seqNum) throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareCall(INSERT);
			stmt.setLong(1, jmsId);
			stmt.setLong(2, connId);
			stmt.setString(3, charge.getGuid());
			stmt.setString(4, charge.getSource());
			stmt.setLong(5, charge.getDestination());
			stmt.setLong(6, charge.getChargeLevel());
			stmt.setString(7, charge.getService());

			// partnerId is a nullable Long, and unboxing a null into setLong would throw
			// NullPointerException, so SQL NULL is bound as BIGINT instead.
			if (charge.getPartnerId() != null)
				stmt.setLong(8, charge.getPartnerId());
			else
				stmt.setNull(8, Types.BIGINT);
			stmt.setLong(9, seqNum);

			// Out parameters must be registered before execute, or getLong(10) afterwards cannot
			// read the procedure's value.
			stmt.registerOutParameter(10, Types.BIGINT);
			logger.trace("Inserting...");
			stmt.execute();
			logger.trace("Inserted.");
			return stmt.getLong(10);
		} finally {
			// The finally block runs on success and on SQLException alike, so the connection is
			// released even when execute fails.
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}

	}

	@Override
	public ResponsePair updateCharge(long id, String messageId, Long state, String errorText, Date doneDate,
			Date txDate) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(UPDATE);
			stat.setLong(1, id);
			if (messageId != null)
				stat.setString(2, messageId);
			else
				stat.setNull(2, Types.VARCHAR);
			// state is a Long unboxed here, so a null state throws NullPointerException before the
			// procedure runs.
			stat.setLong(3, state);
			if (errorText != null)
				stat.setString(4, errorText);
			else
				stat.setNull(4, Types.VARCHAR);
			if (doneDate != null)
				stat.setTimestamp(5, new Timestamp(doneDate.getTime()));
			else
				stat.setNull(5, Types.TIMESTAMP);
			if (txDate != null)
				stat.setTimestamp(6, new Timestamp(txDate.getTime()));
			else
				stat.setNull(6, Types.TIMESTAMP);

			stat.registerOutParameter(7, Types.VARCHAR);
			stat.registerOutParameter(8, Types.VARCHAR);
			stat.registerOutParameter(9, Types.NUMERIC);
			stat.registerOutParameter(10, Types.NUMERIC);
			stat.registerOutParameter(11, Types.VARCHAR);
			stat.registerOutParameter(12, Types.NUMERIC);
			stat.registerOutParameter(13, Types.NUMERIC);
			stat.execute();
			String guid = stat.getString(7);
			String source = stat.getString(8);
			// getLong returns 0 for SQL NULL, and destination, chargeLevel and jmsId are not
			// checked with wasNull, so a NULL column arrives as 0, unlike service and partnerId
			// below.
			Long destination = stat.getLong(9);
			Long chargeLevel = stat.getLong(10);
			String service = stat.getString(11);
			if (stat.wasNull()) {
				service = null;
			}
			// wasNull reports only on the getter called just before it, so each check must stay
			// directly after its own getter.
			Long partnerId = stat.getLong(12);
			if (stat.wasNull()) {
				partnerId = null;
			}

			Long jmsId = stat.getLong(13);

			// The response combines the fields read back from the row with the state, dates and
			// error text the caller passed in, which are not re-read from the database.
			ChargeResponse resp = new ChargeResponse(id, guid, source, destination, chargeLevel, service, partnerId,
					state, doneDate, errorText, txDate);
			return new ResponsePair(jmsId, resp);
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}

	@Override
	public void responseSentFailed(long id) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(UPDATE_RESP_FAILED);
			stat.setLong(1, id);
			stat.execute();
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}

	}

	@Override
	public void responseSent(long chargeId) throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareCall(UPDATE_RESP_SENT);
			stmt.setLong(1, chargeId);
			stmt.execute();
		} finally {
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}

	}

	@Override
	public Collection<Long> selectUnknownStateIds(long smppId) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(SELECT_UNKNOWN_STATE);
			stat.registerOutParameter(1, OracleTypes.CURSOR);
			stat.setLong(2, smppId);
			stat.execute();

			// The cursor comes back as a plain Object and is cast to ResultSet; rows are read by
			// the column label "id", and an empty cursor yields an empty list.
			rs = ResultSet.class.cast(stat.getObject(1));
			List<Long> list = new ArrayList<Long>();
			while (rs.next()) {
				long id = rs.getLong("id");
				list.add(id);
			}
			return list;
		} finally {
			// Resources close in the reverse order of opening: result set, then statement, then
			// connection.
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}

	}

	@Override
	public void updateMessageId(long id, String messageId) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(UPDATE_MESSAGE_ID);
			stat.setLong(1, id);
			stat.setString(2, messageId);
			stat.execute();
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}

	@Override
	public void deleteCharge(long chargeId, String guid) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(DELETE_CHARGE);
			stat.setLong(1, chargeId);
			stat.setString(2, guid);
			stat.execute();
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}
}
