/*
 * Declares a lookup of MT mappings for one SMSC id that fails with SQLException.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;
import java.util.List;

public interface SmscMtMappingDao {
	List<SmscMtMapping> getMappings(long smscId) throws SQLException;
}
