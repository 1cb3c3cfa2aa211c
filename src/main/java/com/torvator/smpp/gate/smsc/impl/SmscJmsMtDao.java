package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

/**
 * DAO to store MT requests passed through JMS.
 */
public interface SmscJmsMtDao {

    /**
     * Unlike the MO variant, source is text, destination is numeric and seqNumber cannot be null.
     */
    Long insertJmsMt(Long mappingId, String text, String source, Long destination, long seqNumber, String guid) throws SQLException;

}
