/*
 * Callback run with the DbConfig on registration and after each reload.
 */
package com.torvator.smpp.gate.util.conf.impl;

import com.torvator.smpp.gate.util.conf.DbConfig;

public interface ConfigUpdateTask {
    void onUpdate(DbConfig dbConfig);
}
