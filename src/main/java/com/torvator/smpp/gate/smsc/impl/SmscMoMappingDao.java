/*
 * Declares a lookup of MO mappings for one SMSC id that fails with SQLException.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;
import java.util.List;

public interface SmscMoMappingDao {
	List<SmscMoMapping> getMappings(long smscId) throws SQLException;
}
