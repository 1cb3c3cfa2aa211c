package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

public interface SmscMoDao {
	public Long insertSmscMo(long smscId, long smppConnId, long timestamp, String dest, String source, long tsReceived) throws SQLException;
}
