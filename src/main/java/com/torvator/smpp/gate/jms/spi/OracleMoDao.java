/*
 * Stores and reads back mobile-originated (MO) message records by calling SMPPGATE_PKG stored
 * procedures through JDBC callable statements. Each public method takes a fresh connection from
 * the shared DataSource, binds its arguments by position, executes, and closes the statement and
 * then the connection in a finally block. Each insert method returns the new row id from OUT slot
 * 1, or null when the procedure returns SQL NULL. getDelayed rebuilds a cached item from a stored
 * row looked up by sequence number, and updateDelayed writes response and ack data onto a row id.
 */
package com.torvator.smpp.gate.jms.spi;

import com.torvator.common.util.db.DBUtils;
import com.torvator.smpp.gate.db.dao.MoDao;
import com.torvator.smpp.gate.jms.mo.MoCachedItem;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.jms.mo.MoResponse;
import com.torvator.smpp.gate.jms.mo.MoResponseAck;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleMoDao implements MoDao {
	private static final Logger logger = LoggerFactory.getLogger(OracleMoDao.class);
	
	/**
	 * Only shared state: every call borrows its own connection from here and returns it before
	 * exiting, so nothing is held between calls.
	 */
	private final DataSource dataSource;
	
	/**
	 * Slot 1 is the function result (the new id) and 20 IN placeholders follow, matching indices 2
	 * to 21 bound in insertFull; adding a parameter means changing both places.
	 */
	private static final String INSERT_MO = "{ ? = call SMPPGATE_PKG.INSERT_FULL_MO(?,?,?,?,?,?,?,?,?,?,?," +
			"?,?,?,?,?,?,?,?,?)}";
	/**
	 * One result slot plus 13 IN placeholders, bound as indices 2 to 14 by insertResponseLost.
	 */
	private static final String INSERT_RESPONSE_LOST = "{ ? = call SMPPGATE_PKG.INSERT_RESPLOST_MO(?,?,?,?,?,?," +
			"?,?,?,?,?,?,?)}";
	private static final String UPDATE_MO_ACK_SENT = "{call SMPPGATE_PKG.UPDATE_MO_ACK_SENT(?)}";
	/**
	 * Same 13-argument layout as INSERT_RESPONSE_LOST; only the procedure differs.
	 */
	private static final String INSERT_SENT_FAILED = "{ ? = call SMPPGATE_PKG.INSERT_FAILED_MO(?,?,?,?,?,?," +
			"?,?,?,?,?,?,?)}";
	/**
	 * Same 13-argument layout, bound by insertImmediate.
	 */
	private static final String INSERT_IMMEDIATE = "{ ? = call SMPPGATE_PKG.INSERT_IMMED_MO(?,?,?,?,?,?,?,?,?," +
			"?,?,?,?)}";
	/**
	 * One fewer argument than the other short inserts because no mapping id is passed: 12 IN
	 * placeholders, indices 2 to 13.
	 */
	private static final String INSERT_NOT_MAPPED = "{ ? = call SMPPGATE_PKG.INSERT_NOTMAPPED_MO(?,?,?,?,?,?," +
			"?,?,?,?,?,?)}";
	/**
	 * Slot 1 returns a REF CURSOR, and slot 2 takes the sequence number.
	 */
	private static final String SELECT_DELAYED = "{ ? = call SMPPGATE_PKG.SELECT_DELAYED_MO(?)}";
	/**
	 * Eight IN arguments and no result slot: row id, three response fields, and four ack fields.
	 */
	private static final String UPDATE_DELAYED = "{call SMPPGATE_PKG.UPDATE_DELAYED_MO(?,?,?,?,?,?,?,?)}";
	
	public OracleMoDao(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Records a request whose response was lost, together with its service and mapping ids, and
	 * returns the generated id. The received date must be non-null, because getTime() on null
	 * throws before the call executes; the finally block still releases the connection.
	 */
	@Override
	public Long insertResponseLost(MoRequest moRequest, long smppServiceId, long moMappingId) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(INSERT_RESPONSE_LOST);
			
			// The OUT slot must be registered before execute, or the driver cannot return the
			// function result.
			stat.registerOutParameter(1, Types.BIGINT);
			stat.setLong(2, smppServiceId);
			stat.setLong(3, moMappingId);
			stat.setLong(4, moRequest.getSource());
			stat.setString(5, moRequest.getDestination());
			stat.setString(6, moRequest.getText());
			stat.setLong(7, moRequest.getSequenceNumber());
			stat.setString(8, moRequest.getTid());
			stat.setInt(9, moRequest.getTidPosition());
			stat.setTimestamp(10, new Timestamp(moRequest.getReceivedDate().getTime()));
			stat.setString(11, moRequest.getSourceSubaddress());
			stat.setString(12, moRequest.getDestSubaddress());
			stat.setString(13, moRequest.getCallbackNum());
			// The port is a nullable Integer, and passing null to setInt would throw while
			// unboxing, so SQL NULL is bound with an explicit INTEGER type.
			if (moRequest.getSourcePort() != null) {
				stat.setInt(14, moRequest.getSourcePort());
			} else {
				stat.setNull(14, Types.INTEGER);
			}
			stat.execute();
			// getLong yields 0 for SQL NULL, so wasNull tells a missing id apart from a real one.
			// If the procedure returns NULL, the method returns null, not 0.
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
	
	/**
	 * Stores a request together with its response and the response ack in a single procedure call
	 * and returns the new id. Slots 14 to 16 come from the response and slots 17 to 20 from the
	 * ack, and the ack's received date must be non-null.
	 */
	@Override
	public Long insertFull(MoRequest moRequest, MoResponse moResponse, MoResponseAck moResponseAck,
			long smppServiceId, long moMappingId, boolean resendAck) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(INSERT_MO);
			
			stat.registerOutParameter(1, Types.BIGINT);
			stat.setLong(2, smppServiceId);
			stat.setLong(3, moMappingId);
			stat.setLong(4, moRequest.getSource());
			stat.setString(5, moRequest.getDestination());
			// Null text is bound as an explicit VARCHAR NULL.
			if (moRequest.getText() == null) {
				stat.setNull(6, Types.VARCHAR);
			} else {
				stat.setString(6, moRequest.getText());
			}
			stat.setLong(7, moRequest.getSequenceNumber());
			stat.setString(8, moRequest.getTid());
			stat.setInt(9, moRequest.getTidPosition());
			stat.setTimestamp(10, new Timestamp(moRequest.getReceivedDate().getTime()));
			stat.setString(11, moRequest.getSourceSubaddress());
			stat.setString(12, moRequest.getDestSubaddress());
			stat.setString(13, moRequest.getCallbackNum());
			stat.setString(14, moResponse.getGuid());
			stat.setLong(15, moResponse.getCommandStatus());
			// Boolean flags are sent as numbers: isSendAck() true gives 1, false gives 0.
			// resendAck at slot 19 is encoded the same way.
			stat.setInt(16, moResponse.isSendAck() ? 1 : 0);
			stat.setTimestamp(17, new Timestamp(moResponseAck.getReceivedDate().getTime()));
			stat.setLong(18, moResponseAck.getStatus());
			stat.setInt(19, resendAck ? 1 : 0);
			// A missing error text is bound as a typed VARCHAR NULL.
			if (moResponseAck.getErrorText() == null) {
				stat.setNull(20, Types.VARCHAR);
			} else {
				stat.setString(20, moResponseAck.getErrorText());
			}
			if (moRequest.getSourcePort() != null) {
				stat.setInt(21, moRequest.getSourcePort());
			} else {
				stat.setNull(21, Types.INTEGER);
			}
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
	
	/**
	 * Same parameter layout and null handling as insertResponseLost; only the stored procedure
	 * differs.
	 */
	@Override
	public Long insertSendFailed(MoRequest moRequest, long smppServiceId, long moMappingId) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(INSERT_SENT_FAILED);
			
			stat.registerOutParameter(1, Types.BIGINT);
			stat.setLong(2, smppServiceId);
			stat.setLong(3, moMappingId);
			stat.setLong(4, moRequest.getSource());
			stat.setString(5, moRequest.getDestination());
			stat.setString(6, moRequest.getText());
			stat.setLong(7, moRequest.getSequenceNumber());
			stat.setString(8, moRequest.getTid());
			stat.setInt(9, moRequest.getTidPosition());
			stat.setTimestamp(10, new Timestamp(moRequest.getReceivedDate().getTime()));
			stat.setString(11, moRequest.getSourceSubaddress());
			stat.setString(12, moRequest.getDestSubaddress());
			stat.setString(13, moRequest.getCallbackNum());
			if (moRequest.getSourcePort() != null) {
				stat.setInt(14, moRequest.getSourcePort());
			} else {
				stat.setNull(14, Types.INTEGER);
			}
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
	
	/**
	 * Same parameter layout as insertResponseLost, sent to the immediate-insert procedure.
	 */
	@Override
	public Long insertImmediate(MoRequest moRequest, long smppServiceId, long moMappingId) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(INSERT_IMMEDIATE);
			
			stat.registerOutParameter(1, Types.BIGINT);
			stat.setLong(2, smppServiceId);
			stat.setLong(3, moMappingId);
			stat.setLong(4, moRequest.getSource());
			stat.setString(5, moRequest.getDestination());
			stat.setString(6, moRequest.getText());
			stat.setLong(7, moRequest.getSequenceNumber());
			stat.setString(8, moRequest.getTid());
			stat.setInt(9, moRequest.getTidPosition());
			stat.setTimestamp(10, new Timestamp(moRequest.getReceivedDate().getTime()));
			stat.setString(11, moRequest.getSourceSubaddress());
			stat.setString(12, moRequest.getDestSubaddress());
			stat.setString(13, moRequest.getCallbackNum());
			if (moRequest.getSourcePort() != null) {
				stat.setInt(14, moRequest.getSourcePort());
			} else {
				stat.setNull(14, Types.INTEGER);
			}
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

	/**
	 * Marks the given record's ack as sent. The procedure has no OUT parameter, so the method
	 * returns the id it was given, boxed and therefore never null.
	 */
	@Override
	public Long updateMoResponseAckSent(long id) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(UPDATE_MO_ACK_SENT);
			
			stat.setLong(1, id);
			stat.execute();
		} finally {
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	return id;
	}

	/**
	 * With no mapping id, every request field sits one index lower than in the other inserts. For
	 * example, source is at 3 instead of 4 and the source port at 13 instead of 14.
	 */
	@Override
	public Long insertNotMapped(MoRequest moRequest, long smppServiceId) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(INSERT_NOT_MAPPED);
			
			stat.registerOutParameter(1, Types.BIGINT);
			stat.setLong(2, smppServiceId);
			stat.setLong(3, moRequest.getSource());
			stat.setString(4, moRequest.getDestination());
			stat.setString(5, moRequest.getText());
			stat.setLong(6, moRequest.getSequenceNumber());
			stat.setString(7, moRequest.getTid());
			stat.setInt(8, moRequest.getTidPosition());
			stat.setTimestamp(9, new Timestamp(moRequest.getReceivedDate().getTime()));
			stat.setString(10, moRequest.getSourceSubaddress());
			stat.setString(11, moRequest.getDestSubaddress());
			stat.setString(12, moRequest.getCallbackNum());
			if (moRequest.getSourcePort() != null) {
				stat.setInt(13, moRequest.getSourcePort());
			} else {
				stat.setNull(13, Types.INTEGER);
			}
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

	@Override
	public MoCachedItem getDelayed(long sequenceNumber) throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(SELECT_DELAYED);
			
			stat.registerOutParameter(1, OracleTypes.CURSOR);
	        stat.setLong(2, sequenceNumber);
	        stat.execute();
	        // The cursor OUT parameter comes back as an Object and is cast to ResultSet. It is
	        // closed in finally, ahead of the statement.
	        rs = ResultSet.class.cast(stat.getObject(1));
	        
	        // Only the first row is used, and any further rows are ignored. An empty cursor makes
	        // the method return null.
	        if (!rs.next()) {
	        	return null;
	        }
	        
	        long id = rs.getLong("id");
			long source = rs.getLong("source");
			String destination = rs.getString("destination");
			String text = rs.getString("text");
			String tid = rs.getString("tid");
			int tidPosition = rs.getInt("tid_position");
			Date receivedDate = rs.getTimestamp("received_date");
			String sourceSubadress = rs.getString("source_subaddress");
			String destSubaddress = rs.getString("dest_subaddress");
			String callbackNum = rs.getString("callback_num");
			// getInt gives 0 for NULL, so the port is reset to null when wasNull is true. The
			// check must come straight after getInt, because wasNull reflects only the last column
			// read.
			Integer sourcePort = rs.getInt("source_port");
			if(rs.wasNull()) {
				sourcePort = null;
			}
			
			MoRequest moRequest = new MoRequest(source, destination, text, tid, tidPosition, receivedDate);
			moRequest.setSourceSubAddress(sourceSubadress);
			moRequest.setDestSubAddress(destSubaddress);
			moRequest.setCallbackNum(callbackNum);
			moRequest.setSourcePort(sourcePort);
			
			// Every item returned here has waitForResponse set to true, and its mapping id is
			// taken from the mapping_id column.
			MoCachedItem mo = new MoCachedItem();
			mo.setId(id);
			mo.setMoRequest(moRequest); 
			mo.setMoMappingId(rs.getLong("mapping_id"));
			mo.setWaitForResponse(true);
			return mo;
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}

	/**
	 * Writes response and ack data onto the existing row id, using the same 1/0 flag encoding and
	 * VARCHAR NULL for missing error text as insertFull. The ack's received date must be non-null.
	 */
	@Override
	public void updateDelayed(long id, MoResponse moResponse, MoResponseAck moResponseAck, boolean resendAck)
			throws SQLException {
		Connection conn = null;
		CallableStatement stat = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			stat = conn.prepareCall(UPDATE_DELAYED);
			
			stat.setLong(1, id);
			stat.setString(2, moResponse.getGuid());
			stat.setLong(3, moResponse.getCommandStatus());
			stat.setInt(4, moResponse.isSendAck() ? 1 : 0);
			stat.setTimestamp(5, new Timestamp(moResponseAck.getReceivedDate().getTime()));
			stat.setLong(6, moResponseAck.getStatus());
			stat.setInt(7, resendAck ? 1 : 0);
			if (moResponseAck.getErrorText() == null) {
				stat.setNull(8, Types.VARCHAR);
			} else {
				stat.setString(8, moResponseAck.getErrorText());
			}
			stat.execute();
		} finally {
			DBUtils.closeResultSet(rs);
			DBUtils.closeStatement(stat);
			DBUtils.closeConnection(conn);
		}
	}
	
}
