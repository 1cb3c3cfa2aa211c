/*
 * Declares typed getters over named settings, plus string constants for the setting names, grouped
 * by dotted prefix (cache, backup, db, jms, smsc, mt, mo).
 */
package com.torvator.smpp.gate.util.conf;

import java.util.List;
import java.util.Map;

public interface XmlConfig {

    public static final String CACHE_DIR = "cache.dir";
    public static final String BACKUP_DIR = "backup.path";

    public static final String DB_URL = "db.url";
    public static final String DB_DRIVER = "db.driver";
    public static final String DB_USERNAME = "db.username";
    public static final String DB_PASSWORD = "db.password";

    public static final String JMS_IMQHOME = "jms.imqhome";
    public static final String JMS_VARHOME = "jms.varhome";
    public static final String JMS_BROKERNAME = "jms.brokername";
    public static final String JMS_PORT = "jms.port";

    public static final String SMSC_PORT = "smsc.port";
    public static final String SMSC_BINDTIMEOUT = "smsc.bindTimeout";

    public static final String QUERY_SENDPERIOD = "mt.query-send-period";
    public static final String CACHE_CLEARPERIOD = "mt.cache-clear-period";

    public static final String COMVERSE_CACHE_SIZE = "mo.comverse-cache-size";

    public static final String EARLY_RECEIPT_RETRY_PERIOD = "mt.early-receipt-retry-period";
    public static final String RESEND_PERIOD = "mt.resend-period";

    /**
     * Scalar getters take only a setting name; the int and long variants return primitives, so
     * they cannot signal an absent value with null.
     */
    String getString(String name);

    int getInt(String name);

    long getLong(String name);

    /**
     * The list and map getters take extra strings besides the setting name, which the caller
     * supplies to select entries.
     */
    List<String> getList(String name, String tag);

    Map<String, String> getMap(String name, String key, String value);
}
