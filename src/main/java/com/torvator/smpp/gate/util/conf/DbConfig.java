/*
 * Contract for a lookup of named config items that notifies registered update tasks and can be
 * closed.
 */
package com.torvator.smpp.gate.util.conf;

import com.torvator.smpp.gate.util.conf.impl.ConfigItem;
import com.torvator.smpp.gate.util.conf.impl.ConfigUpdateTask;

public interface DbConfig {

    void addTask(ConfigUpdateTask task);

    void removeTask(ConfigUpdateTask task);

    ConfigItem getItem(String name);

    void close();

}
