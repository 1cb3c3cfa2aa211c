package com.torvator.smpp.gate;

/**
 * JMS and SMPP services states.
 */
public enum ServiceState {
    STARTED, STOPPED, CLOSED, CLOSING
}
