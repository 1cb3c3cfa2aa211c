/*
 * Base class holding the final identity, active flag, linked SMPP connection id, host, port and
 * route of a JMS connection. Subclasses inherit read-only getters for these and a toString that
 * names the concrete class.
 */
package com.torvator.smpp.gate.jms;

/**
 * JMS connection entity base class.
 */
public abstract class AbstractJmsConnection {

    protected final long id;
    protected final boolean active;
    protected final long smppConnectionId;
    protected final String host;
    protected final int port;
    protected final String route;

    /**
     * The connId argument is stored as smppConnectionId, and all values are kept exactly as
     * passed, with no validation.
     */
    public AbstractJmsConnection(long id, boolean active, long connId, String host, int port, String route) {
        this.id = id;
        this.active = active;
        this.smppConnectionId = connId;
        this.host = host;
        this.port = port;
        this.route = route;
    }

    /**
     * @return identifier of this JMS connection.
     */
    public long getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public long getSmppConnectionId() {
        return smppConnectionId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getRoute() {
        return route;
    }

    @Override
    public String toString() {
        // Uses getClass(), so a subclass's output starts with its own simple name rather than
        // AbstractJmsConnection.
        return getClass().getSimpleName() + "{" + "id=" + id
                + ", active=" + active
                + ", smppConnectionId=" + smppConnectionId
                + ", host=" + host
                + ", port=" + port
                + ", route=" + route + "}";
    }

}
