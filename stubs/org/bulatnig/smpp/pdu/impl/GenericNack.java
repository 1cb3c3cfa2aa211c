// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

/**
 * generic_nack, header only.
 */
public class GenericNack extends AbstractPdu {

    public GenericNack() {
        super(0x80000000L);
    }
}
