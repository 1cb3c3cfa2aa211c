/*
 * Loads the Mo mappings for one JMS connection id, passing any SQLException to the caller.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;
import java.util.List;

public interface SmscJmsMoMappingDao {

    List<SmscJmsMoMapping> getMappings(long jmsConnId) throws SQLException;

}
