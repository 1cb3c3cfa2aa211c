package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

public interface SmscMtDao {
	
	public Long insertSmscMts(long smppConnId, long smscId, String source, long seqNum, String text, boolean respLostImpl, long timestamp, long tsResp, String jmsId, String prevJmsId) throws SQLException;
	public Long insertSmscMtsRespLost(long smppConnId, long smscId, String source, long seqNum, String text, boolean respLostImpl, long timestamp) throws SQLException;

}
