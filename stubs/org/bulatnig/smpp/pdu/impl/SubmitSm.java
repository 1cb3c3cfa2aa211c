// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

/**
 * submit_sm.
 */
public class SubmitSm extends AbstractSm {

    private static final long serialVersionUID = 1L;

    public SubmitSm() {
        super(0x00000004L);
    }
}
