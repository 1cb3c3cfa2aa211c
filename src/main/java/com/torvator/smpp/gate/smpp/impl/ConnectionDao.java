package com.torvator.smpp.gate.smpp.impl;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Work with SMPP connections (SMSC).
 */
public interface ConnectionDao {
    /**
     * Get connections to SMSC's, that is define SMPP session.
     *
     * @return collection of SMPP session settings
     * @throws java.sql.SQLException
     */
    Collection<Connection> getConnections() throws SQLException;
}
