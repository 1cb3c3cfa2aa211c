/*
 * Stores mobile-terminated (MT) messages and their delivery outcome through SMPPGATE_PKG stored
 * procedures. insert creates a row and returns its id. updateMt records state, message id and
 * dates, and reads the stored message fields back through OUT parameters to build a response
 * paired with a JMS id. The remaining calls mark whether the response was delivered, set a message
 * id, list ids in an unknown state for an SMPP id, and delete a row. Each method uses its own
 * connection from the DataSource and closes the statement and connection in finally.
 */
package com.torvator.smpp.gate.jms.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.MtDao;
import com.torvator.smpp.gate.jms.ResponsePair;
import com.torvator.smpp.gate.jms.mt.MtRequest;
import com.torvator.smpp.gate.jms.mt.MtResponse;

import java.io.ByteArrayInputStream;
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

public class OracleMtDao implements MtDao {
	private static final Logger logger = LoggerFactory.getLogger(OracleMtDao.class);
	
	/**
	 * Result slot plus 13 IN placeholders, bound as indices 2 to 14 by insert.
	 */
	private static final String INSERT = "{? = call SMPPGATE_PKG.INSERT_MT(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
	private static final String UPDATE_RESP_SENT = "{call SMPPGATE_PKG.UPDATE_MT_RESP_SENT(?)}";
	private static final String UPDATE_RESP_FAILED = "{call SMPPGATE_PKG.UPDATE_MT_RESP_FAILED(?)}";
	/**
	 * The first 7 placeholders are inputs and the last 6 are OUT values read back after execution,
	 * all in one list of 13.
	 */
	private static final String UPDATE = "{call SMPPGATE_PKG.UPDATE_MT(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
	private static final String UPDATE_MESSAGE_ID = "{call SMPPGATE_PKG.UPDATE_MESSAGEID_MTS(?,?)}";
	/**
	 * Slot 1 returns a REF CURSOR of rows with an id column.
	 */
	private static final String SELECT_UNKNOWN_STATE = "{? = call SMPPGATE_PKG.SELECT_UNKNOWN_STATE_MTS(?)}";
	private static final String DELETE_MT = "{call SMPPGATE_PKG.DELETE_MT(?, ?)}";
	
	private final DataSource dataSource;
	
	public OracleMtDao(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Inserts one MT request with its connection ids and sequence number, and returns the id from
	 * slot 1. The response-required flag is sent as 1 or 0.
	 */
	@Override
	public Long insert(long jmsConnectionId, long connId, MtRequest mt, long seqNum) throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareCall(INSERT);
			
			stmt.registerOutParameter(1, Types.BIGINT);
			stmt.setLong(2, jmsConnectionId);
			stmt.setLong(3, connId);
			stmt.setString(4, mt.getGuid());
			stmt.setString(5, mt.getSource());
			stmt.setLong(6, mt.getDestination());
			stmt.setString(7, mt.getText());
			stmt.setString(8, mt.getService());
			stmt.setInt(9, mt.isResponseRequired() ? 1 : 0);
			if (mt.getTid() != null) {
				stmt.setString(10, mt.getTid());
			} else {
				stmt.setNull(10, Types.BIGINT);
			}
			
			stmt.setInt(11, mt.getTidPosition());
			// A null or zero-length UDH is stored as NULL. Otherwise the bytes are streamed from
			// an in-memory array, so a 3-byte UDH is sent as a 3-byte stream.
			if (mt.getUdh() == null || mt.getUdh().length == 0) {
				stmt.setNull(12, Types.LONGVARBINARY);
			} else {
				stmt.setBinaryStream(12, new ByteArrayInputStream(mt.getUdh()));
			}
			stmt.setLong(13, seqNum);
			// A null port is bound as SQL NULL, because setLong cannot take a null Integer.
			if (mt.getSourcePort() != null) {
				stmt.setLong(14, mt.getSourcePort());
			} else {
				stmt.setNull(14, Types.INTEGER);
			}
			logger.trace("Inserting...");
			stmt.execute();
			logger.trace("Inserted.");
			return stmt.getLong(1);
		} finally {
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}

	/**
	 * Records the outcome for MT id and returns the stored message as a response. state must be
	 * non-null, since setLong unboxes it. messageId, errorText, doneDate and txEnd may each be
	 * null and are then bound as typed NULLs.
	 */
	@Override
	public ResponsePair updateMt(long id, String messageId, Long state, String errorText, Date doneDate,
			boolean isResponseRequired, Date txEnd) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(UPDATE);
			
			stat.setLong(1, id);
			if (messageId != null) {
				stat.setString(2, messageId);
			} else {
				stat.setNull(2, Types.VARCHAR);
			}
			stat.setLong(3, state);
			if (errorText != null) {
				stat.setString(4, errorText);
			} else {
				stat.setNull(4, Types.VARCHAR);
			}
			if (doneDate != null) {
				stat.setTimestamp(5, new Timestamp(doneDate.getTime()));
			} else {
				stat.setNull(5, Types.TIMESTAMP);
			}
			stat.setInt(6, isResponseRequired ? 1 : 0);
			if (txEnd != null) {
				stat.setTimestamp(7, new Timestamp(txEnd.getTime()));
			} else {
				stat.setNull(7, Types.TIMESTAMP);
			}
			// These OUT slots return the row's stored fields, so the response is built without a
			// second query.
			stat.registerOutParameter(8, Types.VARCHAR); // guid
			stat.registerOutParameter(9, Types.VARCHAR); // source
			stat.registerOutParameter(10, Types.NUMERIC); // destination
			stat.registerOutParameter(11, Types.VARCHAR); // text
			stat.registerOutParameter(12, Types.VARCHAR); // svc
			stat.registerOutParameter(13, Types.NUMERIC); // jms_id
			stat.execute();
			String guid = stat.getString(8);
			String source = stat.getString(9);
			Long destination = stat.getLong(10);
			String text = stat.getString(11);
			String service = stat.getString(12);
			// wasNull applies only to the most recently read slot, so this check covers service
			// alone.
			if (stat.wasNull()) {
				service = null;
			}
			Long jmsId = stat.getLong(13);
			// Combines the caller's id, state, done date and error text with the values read back
			// from the row.
			MtResponse resp = new MtResponse(id, guid, source, destination, text, service, isResponseRequired, 
					state, doneDate, errorText);
			// Pairs the id returned in slot 13 with the built response.
			return new ResponsePair(jmsId, resp);
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}

	/**
	 * Marks the MT row's response as sent; responseSentFailed below does the same for a failed
	 * send.
	 */
	@Override
	public void responseSent(long mtId) throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareCall(UPDATE_RESP_SENT);
			
			stmt.setLong(1, mtId);
			stmt.execute();
		} finally {
			DBUtils.closeStatement(stmt);
			DBUtils.closeConnection(conn);
		}
	}

	@Override
	public void responseSentFailed(long mtId) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(UPDATE_RESP_FAILED);
			
			stat.setLong(1, mtId);
			stat.execute();
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}

	/**
	 * Collects the id column of every cursor row in the order returned. The result is an empty
	 * list, not null, when no rows match.
	 */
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
			rs = ResultSet.class.cast(stat.getObject(1));
			
			List<Long> list = new ArrayList<Long>();
			
			while (rs.next()) {
				long id = rs.getLong("id");
				list.add(id);
			}
			return list;
		} finally {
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

	/**
	 * Passes both the row id and the guid to the delete procedure.
	 */
	@Override
	public void deleteMt(long mtId, String guid) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(DELETE_MT);
			stat.setLong(1, mtId);
			stat.setString(2, guid);
			stat.execute();
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}
}
