/*
 * Persistence contract that records one message with its source, destination, text and sequence
 * numbers under a mapping.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

public interface SmscMoDao {
	public Long insertSmscMo(long mappingId, long seqNumber, long source, String destination, String text, long smscSeqNumber) throws SQLException;
}
