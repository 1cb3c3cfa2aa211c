/*
 * Data-access contract returning a collection of JmsInfo records; database errors surface as
 * SQLException.
 */
package com.torvator.smpp.gate.db.dao;

import com.torvator.smpp.gate.jms.impl.JmsInfo;

import java.sql.SQLException;
import java.util.Collection;

public interface JmsInfoDao {

    Collection<JmsInfo> getAll() throws SQLException;

}
