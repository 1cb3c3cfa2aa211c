// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.session;

public enum State {
    CONNECTED, RECONNECTING, DISCONNECTED
}
