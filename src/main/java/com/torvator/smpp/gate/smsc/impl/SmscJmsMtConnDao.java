/*
 * Returns the SmscJmsMtConn settings, taking no filter; SQLException reaches the caller.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;
import java.util.List;

public interface SmscJmsMtConnDao {
    
    List<SmscJmsMtConn> getSettings() throws SQLException;

}
