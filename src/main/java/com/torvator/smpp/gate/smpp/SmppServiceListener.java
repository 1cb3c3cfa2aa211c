/*
 * Callback contract that hands implementors a Pdu together with an SmppService.
 */
package com.torvator.smpp.gate.smpp;

import org.bulatnig.smpp.pdu.Pdu;

public interface SmppServiceListener {
	
	public void process(Pdu pdu, SmppService service);
	
}
