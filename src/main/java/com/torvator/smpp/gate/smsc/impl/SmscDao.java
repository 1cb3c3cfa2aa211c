package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;
import java.util.Collection;

/**
 * DAO to have acceess to SMSC settings.
 */
public interface SmscDao {

    Smsc get(String systemId, String password) throws SQLException;

    Collection<Smsc> getSmscs() throws SQLException;

}
