/*
 * Persistence contract for message records under a mapping: one method stores a record with
 * command status and both message ids, the other stores the same core fields without them.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

public interface SmscMtDao {
	
	public Long insertSmscMts(long mappingId, long smscSeqNum, String source, long destination, String text, boolean responseRequired, long seqNumber, long commandStatus, String messageId, String smscMessageId) throws SQLException;
	public Long insertSmscMtsRespLost(long mappingId, long smscSeqNumber, String source, long destination, String text, boolean responseRequired, long seqNumber) throws SQLException;

}
