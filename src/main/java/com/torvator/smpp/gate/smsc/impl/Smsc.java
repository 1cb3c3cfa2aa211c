/*
 * Holds one SMSC client's settings as values set by the constructor, with value-based equality so
 * two instances built from the same settings compare equal.
 */
package com.torvator.smpp.gate.smsc.impl;

/**
 * Holds SMSC client settings.
 */
public class Smsc {

    private final long id;
    private final String name;
    private final boolean active;
    private final String systemId;
    private final String password;
    private final int maxMsgSecond;
    /**
     * Unlike the other fields this is not final, but no method here changes it after construction.
     */
    private boolean sendEnquireLink; // Flag indicating whether gate sends enquire link requests (from server)

    public Smsc(long id, String name, boolean active, String systemId, String password, int maxMsgSecond, boolean sendEnquireLink) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.systemId = systemId;
        this.password = password;
        this.maxMsgSecond = maxMsgSecond;
        this.sendEnquireLink = sendEnquireLink;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxMsgSecond() {
        return maxMsgSecond;
    }

    public boolean isSendEnquireLink() {
        return sendEnquireLink;
    }

    @Override
    public int hashCode() {
        // sendEnquireLink is left out of the hash even though equals compares it; equal objects
        // still get equal hashes.
        int hash = 7;
        // The cast keeps only the low 32 bits of id, so ids that differ only in their high bits
        // hash alike, while equals still tells them apart.
        hash = 31 * hash + (int) this.id;
        hash = 31 * hash + (null == name ? 0 : name.hashCode());
        hash = 31 * hash + (active ? 1 : 0);
        hash = 31 * hash + maxMsgSecond;
        hash = 31 * hash + (null == systemId ? 0 : systemId.hashCode());
        hash = 31 * hash + (null == password ? 0 : password.hashCode());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match is used instead of instanceof, so a subclass instance never equals
        // a plain Smsc and equals stays symmetric.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        Smsc account = (Smsc) obj;
        // Strings are compared null-safely: two nulls match, but a null and a non-null do not.
        return id == account.id
                && (name == account.name || (name != null && name.equals(account.name)))
                && active == account.active
                && maxMsgSecond == account.maxMsgSecond
                && (systemId == account.systemId || (systemId != null && systemId.equals(account.systemId)))
                && (password == account.password || (password != null && password.equals(account.password)))
                && sendEnquireLink == account.sendEnquireLink;
    }

    @Override
    public String toString() {
        return "Smsc{" + "id=" + id + ", systemId=" + systemId + ", password=" + password + ", maxMsgSecond=" + maxMsgSecond
                + ", sendEnquireLink=" + sendEnquireLink + "}";
    }

}
