// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.session;

import org.bulatnig.smpp.pdu.Pdu;

public interface MessageListener {

    void received(Pdu pdu);
}
