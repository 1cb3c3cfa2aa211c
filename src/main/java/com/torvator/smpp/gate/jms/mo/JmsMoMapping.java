/*
 * Immutable value describing one mapping tied to a JMS connection: the short numbers and text
 * prefixes it covers, a response mode, and service and ordering-channel details. The constructor
 * copies each input collection into a sorted, unmodifiable set, so later changes to the caller's
 * collection do not reach it. Equality and hashing compare those sets by their string form, which
 * follows the sorted order fixed here.
 */
package com.torvator.smpp.gate.jms.mo;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class JmsMoMapping {
    /**
     * Values meant for responseMode; the constructor stores any int without checking it against
     * these.
     */
    public static final int SEND_RESPONSE_IMMEDIATELY = 1;
    public static final int WAIT_FOR_RESPONSE = 2;

    private final long id;
    private final long jmsConnectionId;
    /**
     * Null when the constructor gets null, otherwise naturally ordered with duplicate strings
     * collapsed.
     */
    private final Set<String> shortNumbers;
    private final Set<String> prefixes;
    private final int responseMode;
    private final String serviceName;
    private final Long serviceId;
    private final String orderingChannel;

    public JmsMoMapping(final long id, final long jmsConnectionId, final Collection<String> shortNumbers, final Collection<String> prefixes, final int responseMode, final String serviceName, final Long serviceId, final String orderingChannel) {
        this.id = id;
        this.jmsConnectionId = jmsConnectionId;
        if (shortNumbers != null) {
            this.shortNumbers = Collections.unmodifiableSet(new TreeSet<String>(shortNumbers));
        } else {
            this.shortNumbers = null;
        }
        if (prefixes != null) {
            // longest prefixes first, then case-insensitive order
            final Set<String> sortedPrefixes = new TreeSet<String>(new Comparator<String>() {
                @Override
                public int compare(final String o1, final String o2) {
                    // String lengths are never negative, so this difference cannot overflow; with
                    // o1 "79" and o2 "7" it gives 1 - 2 = -1, putting "79" first.
                    int res = o2.length() - o1.length();
                    if (res == 0) {
                        // Same-length prefixes differing only in case compare as 0, so only the
                        // first one added is kept.
                        res = o1.compareToIgnoreCase(o2);
                    }
                    return res;
                }
            });
            sortedPrefixes.addAll(prefixes);
            this.prefixes = Collections.unmodifiableSet(sortedPrefixes);
        } else {
            this.prefixes = null;
        }
        this.responseMode = responseMode;
        this.serviceName = serviceName;
        this.serviceId = serviceId;
        this.orderingChannel = orderingChannel;
    }

    public long getId() {
        return id;
    }

    public long getJmsConnectionId() {
        return jmsConnectionId;
    }

    public Set<String> getShortNumbers() {
        return shortNumbers;
    }

    public Set<String> getPrefixes() {
        return prefixes;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getResponseMode() {
        return responseMode;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public String getOrderingChannel() {
        return orderingChannel;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds the high and low 32 bits of the long into one int.
        hash = 71 * hash + (int)(this.id ^ (this.id >>> 32));
        hash = 71 * hash + (int)(this.jmsConnectionId ^ (this.jmsConnectionId >>> 32));
        // Hashes the set's string form to stay consistent with equals, which compares sets the
        // same way.
        hash = 71 * hash + (this.shortNumbers != null ? this.shortNumbers.toString().hashCode() : 0);
        hash = 71 * hash + (this.prefixes != null ? this.prefixes.toString().hashCode() : 0);
        hash = 71 * hash + this.responseMode;
        hash = 71 * hash + (this.serviceName != null ? this.serviceName.hashCode() : 0);
        hash = 71 * hash + (this.serviceId != null ? this.serviceId.hashCode() : 0);
        hash = 71 * hash + (this.orderingChannel != null ? this.orderingChannel.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JmsMoMapping other = (JmsMoMapping)obj;
        // Each object field is matched by identity first, then by equals if non-null; the sets are
        // matched by string form, so two sets with the same elements in the same order compare
        // equal.
        return id == other.id && jmsConnectionId == other.jmsConnectionId && (serviceName == other.serviceName || serviceName != null && serviceName.equals(other.serviceName)) && responseMode == other.responseMode && (prefixes == other.prefixes || prefixes != null && String.valueOf(prefixes).equals(String.valueOf(other.prefixes))) && (shortNumbers == other.shortNumbers || shortNumbers != null && String.valueOf(shortNumbers).equals(String.valueOf(other.shortNumbers))) && (serviceId == other.serviceId || serviceId != null && serviceId.equals(other.serviceId)) && (orderingChannel == other.orderingChannel || orderingChannel != null && orderingChannel.equals(other.orderingChannel));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "id=" + id + ", jmsConnectionId=" + jmsConnectionId + ", shortNumbers=" + shortNumbers + ", prefixes=" + prefixes + ", resposneMode=" + responseMode + ", serviceName=" + serviceName + ", serviceId=" + serviceId + ", orderingChannel=" + orderingChannel + '}';
    }
}
