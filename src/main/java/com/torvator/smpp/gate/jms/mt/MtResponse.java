/*
 * Carries the outcome of one message request. It holds the request's guid, source, destination,
 * text, service and response flag, together with an id, a numeric state, a completion Date and
 * error text. Every field is final and set only by the constructor, so values can only be read,
 * through the getters.
 */
package com.torvator.smpp.gate.jms.mt;

import java.util.Date;

public class MtResponse {
    private final long id;
    private final String guid;
    private final String source;
    /**
     * A boxed Long, unlike the primitive destination in MtRequest, so it may be null.
     */
    private final Long destination;
    private final String text;
    private final String service;
    private final boolean responseRequired;

    private final Long state;
    private final Date done;
    private final String error_text;


    public MtResponse(long id, String guid, String source, Long destination, String text, String service, boolean responseRequired,
                      Long state, Date done, String error_text) {
        this.id = id;
        this.guid = guid;
        this.source = source;
        this.destination = destination;
        this.text = text;
        this.service = service;
        this.responseRequired = responseRequired;
        this.state = state;
        this.done = done;
        this.error_text = error_text;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getSource() {
        return source;
    }

    public Long getDestination() {
        return destination;
    }

    public String getText() {
        return text;
    }

    public String getService() {
        return service;
    }

    public boolean isResponseRequired() {
        return responseRequired;
    }

    public Long getState() {
        return state;
    }

    public Date getDone() {
        return done;
    }

    public String getError_text() {
        return error_text;
    }

    @Override
    public String toString() {
        // Shows only id, guid, state and error text, and prints error_text under the name
        // errorText.
        return "MtResponse{" +
                "id=" + id +
                ", guid=" + guid +
                ", state=" + state +
                ", errorText=" + error_text +
                '}';
    }
}
