// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

/**
 * enquire_link_resp, header only.
 */
public class EnquireLinkResp extends AbstractPdu {

    public EnquireLinkResp() {
        super(0x80000015L);
    }
}
