package com.torvator.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

/**
 * Acknowledgement of an {@link MOResponse}, sent by the gate to the application.
 */
@Getter
@ToString
public class MOResponseAck implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String guid;
    /** 0 ok, 1 timed out */
    private final int status;
    private final String errorText;

    public MOResponseAck(String guid, int status, String errorText) {
        this.guid = guid;
        this.status = status;
        this.errorText = errorText;
    }
}
