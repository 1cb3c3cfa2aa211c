package com.torvator.smpp.gate.smpp.impl;

/**
 * This exception is thrown when recieved message has wrong format.
 * 
 */
public class WrongFormatException extends Exception {

    /**
     * Constructor.
     * 
     * @param message the detail message.
     */
    public WrongFormatException(String message) {
        super(message);
    }

}
