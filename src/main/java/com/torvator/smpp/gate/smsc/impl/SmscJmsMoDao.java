package com.torvator.smpp.gate.smsc.impl;

import java.sql.SQLException;

public interface SmscJmsMoDao {

    Long insertJmsMo(Long id, String host, Long systemId, String systemName, Long gatejmsId, String guid) throws SQLException;

}
