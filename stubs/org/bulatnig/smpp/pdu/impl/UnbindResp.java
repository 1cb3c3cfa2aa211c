// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

/**
 * unbind_resp, header only.
 */
public class UnbindResp extends AbstractPdu {

    public UnbindResp() {
        super(0x80000006L);
    }
}
