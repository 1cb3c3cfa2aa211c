/*
 * Declares storage of one MO message received over JMS, returning a Long.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

public interface SmscJmsMoDao {

    Long insertJmsMo(Long mappingId, String text, Long source, String destination, Long seqNumber, String guid) throws SQLException;

}
