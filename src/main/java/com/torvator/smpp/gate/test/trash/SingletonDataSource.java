/*
 * Builds one pooled DataSource from SingletonConfig on the first call and returns it afterwards.
 * It uses its own TomcatDataSource, so its pool is separate from any pool a container provides.
 */
package com.torvator.smpp.gate.test.trash;

import com.torvator.smpp.gate.db.TomcatDataSource;

import javax.sql.DataSource;

/**
 * The test tools' DataSource, built from {@link SingletonConfig}.
 */
public final class SingletonDataSource {

    private static DataSource instance;

    private SingletonDataSource() {
    }

    public static synchronized DataSource getInstance() {
        if (instance == null) {
            instance = new TomcatDataSource().provide(SingletonConfig.getInstance());
        }
        return instance;
    }
}
