/*
 * Data-access contract returning a list of JmsMoConnection entities, signalling database errors
 * through SQLException.
 */
package com.torvator.smpp.gate.db.dao;

import com.torvator.smpp.gate.jms.impl.JmsMoConnection;

import java.sql.SQLException;
import java.util.List;

public interface JmsMoConnectionDao {

    List<JmsMoConnection> getAll() throws SQLException;

}
