package com.torvator.smpp.gate.db.dao;

import com.torvator.smpp.gate.util.conf.impl.ConfigItem;

import java.sql.SQLException;
import java.util.Map;

public interface ConfigDao {

    /**
     * Gets all config items.
     *
     * @return Map with all items from config
     * @throws SQLException
     */
    Map<String, ConfigItem> getConfigItems() throws SQLException;

}
