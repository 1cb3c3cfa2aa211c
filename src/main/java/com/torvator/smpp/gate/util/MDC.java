/*
 * Stores, reads and removes the current thread's slf4j MDC value under the key "tag".
 */
package com.torvator.smpp.gate.util;

public enum MDC {

    INSTANCE;

    public static void put(String val) {
        org.slf4j.MDC.put("tag", val);
    }

    public static String get() {
        return org.slf4j.MDC.get("tag");
    }

    public static void remove() {
        org.slf4j.MDC.remove("tag");
    }
}
