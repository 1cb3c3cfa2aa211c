package com.torvator.smpp.gate.util.conf.impl;

public class ConfigItem {

    //HTTP connection timeout for CVR module interaction
    public static final String CVR_TIMEOUT = "credit-system.http-timeout";

    //Comverse API parameter set
    public static final String CVR_COMVERSE = "credit-system.comverse-api";

    //Timestamp when receipt can be accepted if arrives before response
    public static final String EARLY_RECEIPT_TTL = "mt.early-receipt-ttl";

    //Time to live in TX queue for MT requests
    public static final String SMSC_MT_TX_TTL = "smsc.mt.tx-ttl";

    //Time to live in TX queue for MO requests
    public static final String SMSC_MO_TX_TTL = "smsc.mo.tx-ttl";

    //Time to live in TX queue for MT requests without receipt
    public static final String SMSC_MT_RESPONSE_TIMEOUT = "smsc.mt.response-timeout";

    //Time to live in TX queue for MO requests without receipt
    public static final String SMSC_MO_RESPONSE_TIMEOUT = "smsc.mo.response-timeout";

    //Time to live in TX queue for MO requests
    public static final String MO_TX_TTL = "mo.tx-ttl";

    //Time to live in TX queue for MT requests
    public static final String MT_TX_TTL = "mt.tx-ttl";

    //Time to live in TX queue for Multipart part requests
    public static final String LOST_MULTIPART_TTL = "mo.lost-multipart-ttl";

    //Timeout for sending QUEUED receipts in any direction
    public static final String MT_RECEIPT_TIMEOUT = "mt.receipt-timeout";

    //Timeout for sending response for MT request
    public static final String MT_RESPONSE_TIMEOUT = "mt.response-timeout";

    public static final String MT_RESPONSE_TTL = "mt.response-ttl";

    //Timeout for sending response for MO request
    public static final String MO_RESPONSE_TIMEOUT = "mo.response-timeout";

    public static final String MO_TX_MODE = "mo.tx-mode";

    private String key;

    private String value;

    public ConfigItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "{key=" + key + ", value=" + value + "}";
    }
}
