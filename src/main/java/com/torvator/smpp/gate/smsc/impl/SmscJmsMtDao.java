package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

/**
 * DAO to store MT requests passed through JMS.
 */
public interface SmscJmsMtDao {

    Long insertJmsMt(Long id, String host, String system, Long smppConnId, long seqNumber, String guid) throws SQLException;

}
