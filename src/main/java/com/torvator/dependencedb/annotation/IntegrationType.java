/*
 * Whether an Integration-annotated method sends to JMS or receives from it.
 */
package com.torvator.dependencedb.annotation;

public enum IntegrationType {
    JMS_SEND, JMS_RECEIVE
}
