/*
 * Callback receiving a service's new state along with an accompanying exception.
 */
package com.torvator.smpp.gate;

public interface ServiceStateListener {

    void changed(ServiceState newState, Exception ex);

}
