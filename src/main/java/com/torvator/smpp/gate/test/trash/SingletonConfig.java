/*
 * Lazily loads one XmlConfig for the whole JVM from the path in the system property config, then
 * returns that same object on later calls.
 */
package com.torvator.smpp.gate.test.trash;

import com.torvator.smpp.gate.util.conf.XmlConfig;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;

/**
 * The test tools' configuration: the config.xml named by the system property "config".
 */
public final class SingletonConfig {

    private static XmlConfig instance;

    private SingletonConfig() {
    }

    public static synchronized XmlConfig getInstance() {
        if (instance == null) {
            String path = System.getProperty("config");
            // Nothing is stored on this failure, so a later call made after setting the property
            // can still succeed.
            if (path == null) {
                throw new IllegalStateException("System property \"config\" (path to config.xml) is not set.");
            }
            instance = new XmlConfigImpl(path);
        }
        return instance;
    }
}
