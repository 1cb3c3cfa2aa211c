package com.torvator.smpp.gate.smsc.impl;

/**
 * MO rerquests JMS connection settings at gate server.
 */
public class SmscJmsMoConn extends SmscJmsConn {

    public SmscJmsMoConn(long id, boolean active, String host, int port, String requestQueue, String responseQueue) {
        super(id, active, host, port, requestQueue, responseQueue);
    }

}
