/*
 * Abstract base holding one JMS connection row: id, active flag, broker host and port, and request
 * and response queue names. equals needs the exact same runtime class, so instances of two
 * subclasses with identical fields are never equal. A subclass's own fields take no part unless it
 * overrides these methods.
 */
package com.torvator.smpp.gate.smsc.impl;

import java.util.Objects;

import lombok.Getter;

/**
 * JMS connection settings at gate server (one database row).
 * Equal when of the same class and all settings are equal.
 */
@Getter
public abstract class SmscJmsConn {

    private final long id;
    private final boolean active;
    private final String host;
    private final int port;
    private final String requestQueue;
    private final String responseQueue;

    public SmscJmsConn(long id, boolean active, String host, int port, String requestQueue, String responseQueue) {
        this.id = id;
        this.active = active;
        this.host = host;
        this.port = port;
        this.requestQueue = requestQueue;
        this.responseQueue = responseQueue;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects give equal hashes. The
        // class is left out, so different subclasses may collide but still compare unequal.
        return Objects.hash(id, active, host, port, requestQueue, responseQueue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        SmscJmsConn other = (SmscJmsConn) obj;
        return id == other.id
                && active == other.active
                && port == other.port
                && Objects.equals(host, other.host)
                && Objects.equals(requestQueue, other.requestQueue)
                && Objects.equals(responseQueue, other.responseQueue);
    }

    @Override
    public String toString() {
        // Prints the runtime subclass name, so log lines show which kind of connection this is.
        return getClass().getSimpleName() + "{id=" + id + ", active=" + active + ", host=" + host + ", port=" + port
                + ", requestQueue=" + requestQueue + ", responseQueue=" + responseQueue + "}";
    }
}
