package com.torvator.smpp.gate.smsc.impl;

/**
 * MT rerquests JMS connection settings at gate server.
 */
public class SmscJmsMtConn extends SmscJmsConn {

    public SmscJmsMtConn(long id, boolean active, String host, int port, String requestQueue, String responseQueue) {
        super(id, active, host, port, requestQueue, responseQueue);
    }

}
