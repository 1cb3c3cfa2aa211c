// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

/**
 * unbind, header only.
 */
public class Unbind extends AbstractPdu {

    public Unbind() {
        super(0x00000006L);
    }
}
