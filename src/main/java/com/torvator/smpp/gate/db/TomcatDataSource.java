/*
 * PicoContainer provider that builds one Tomcat JDBC pool from the config's database URL, driver,
 * user and password. Any other pool setting keeps the Tomcat pool's default.
 */
package com.torvator.smpp.gate.db;

import com.torvator.smpp.gate.util.conf.XmlConfig;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.picocontainer.injectors.Provider;

/**
 * Provides the application's pooled DataSource, built from the db.* settings of the XML config.
 */
public class TomcatDataSource implements Provider {

    private DataSource dataSource;

    /**
     * Synchronized so that two threads asking at once cannot build two pools. Once the pool
     * exists, the config passed on later calls is ignored.
     */
    public synchronized DataSource provide(XmlConfig config) {
        if (dataSource == null) {
            PoolProperties props = new PoolProperties();
            props.setUrl(config.getString(XmlConfig.DB_URL));
            props.setDriverClassName(config.getString(XmlConfig.DB_DRIVER));
            props.setUsername(config.getString(XmlConfig.DB_USERNAME));
            props.setPassword(config.getString(XmlConfig.DB_PASSWORD));
            dataSource = new org.apache.tomcat.jdbc.pool.DataSource(props);
        }
        return dataSource;
    }
}
