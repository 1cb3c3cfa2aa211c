/*
 * Holds a listener together with a flag that records whether a response is required; the flag is
 * false until the setter changes it.
 */
package com.torvator.smpp.gate.smpp.impl;

import com.torvator.smpp.gate.smpp.SmppServiceListener;

public class CachedRequest {
    /**
     * Fixed at construction and never null-checked.
     */
    private final SmppServiceListener listener;
    private boolean responseRequired = false;

    public CachedRequest(SmppServiceListener listener) {
        this.listener = listener;
    }

    public void setResponseRequired(
            boolean waitSmscDeliveryReceipt) {
        // Overwrites the flag with the argument each time, so a later false clears an earlier
        // true.
        this.responseRequired = waitSmscDeliveryReceipt;
    }

    public SmppServiceListener getListener() {
        return listener;
    }

    public boolean isResponseRequired() {
        return responseRequired;
    }

    @Override
    public String toString() {
        return "CachedRequest{" +
                "responseRequired=" + responseRequired +
                ", listener=" + listener +
                '}';
    }
}
