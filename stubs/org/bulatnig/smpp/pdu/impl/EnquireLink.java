// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

/**
 * enquire_link, header only.
 */
public class EnquireLink extends AbstractPdu {

    public EnquireLink() {
        super(0x00000015L);
    }
}
