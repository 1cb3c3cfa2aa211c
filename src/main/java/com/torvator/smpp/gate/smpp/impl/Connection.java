/*
 * Immutable settings for one SMPP link: address, login, throughput limit and whether enquire_link
 * is sent. Lombok makes equals and hashCode cover all nine fields, the password included, while
 * toString leaves the password out. Two rows read at different times therefore compare equal only
 * when nothing, not even the password, has changed.
 */
package com.torvator.smpp.gate.smpp.impl;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Settings of one SMPP connection to an operator's SMSC (one database row).
 * Equal when all settings are equal.
 */
@Getter
@EqualsAndHashCode
@ToString(exclude = "password")
public class Connection {

    private final long id;
    private final String name;
    private final boolean active;
    private final String host;
    private final int port;
    private final String systemId;
    private final String password;
    private final int maxMsgPerSecond;
    private final boolean sendEnquireLink;

    public Connection(long id, String name, boolean active, String host, int port,
                      String systemId, String password, int maxMsgPerSecond, boolean sendEnquireLink) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.host = host;
        this.port = port;
        this.systemId = systemId;
        this.password = password;
        this.maxMsgPerSecond = maxMsgPerSecond;
        this.sendEnquireLink = sendEnquireLink;
    }
}
