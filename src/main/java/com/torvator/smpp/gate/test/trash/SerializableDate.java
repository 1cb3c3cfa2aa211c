/*
 * Serializable holder of one java.util.Date, which may be null. The Date is stored and returned as
 * given, not copied.
 */
package com.torvator.smpp.gate.test.trash;

import java.io.Serializable;
import java.util.Date;

/**
 * A date value stored by DbWrapperTest.
 */
public class SerializableDate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date date;

    public SerializableDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
