/*
 * Data-access contract returning the JmsMoMapping list for one JMS connection, chosen by its
 * numeric identifier.
 */
package com.torvator.smpp.gate.db.dao;

import com.torvator.smpp.gate.jms.mo.JmsMoMapping;

import java.sql.SQLException;
import java.util.List;

public interface JmsMoMappingDao {

    List<JmsMoMapping> getMappings(long jmsConnectionId) throws SQLException;

}
