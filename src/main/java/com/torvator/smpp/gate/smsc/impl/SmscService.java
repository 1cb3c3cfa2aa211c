/*
 * Declares a service bound to one SMSC: it starts and stops, forwards MO requests over SMPP or
 * JMS, relays SMPP responses back, and exposes its MO and MT mappings.
 */
package com.torvator.smpp.gate.smsc.impl;

import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.smpp.SmppService;

import java.io.IOException;
import java.util.List;

import javax.jms.JMSException;

import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;

public interface SmscService {
	
	public Smsc getSmsc();

	public void stop();
	
	public void start();
	
	long getLastReceived(); 
	
	long forwardFrom(MoRequest moRequest, SmppService smppService) throws IOException;
	
	/**
	 * This overload passes a guid along with the request and sends it through a JMS service
	 * instead of an SMPP service.
	 */
	long forwardFrom(MoRequest moRequest, String guid, SmscJmsService smscJmsService) throws IOException;
	
	void replyTo(DeliverSmResp smppResp, String guid, SmscJmsMoServiceImpl smscJmsService) throws JMSException;

	void replyFrom(SubmitSmResp submitSmResp, SmscJmsMtServiceImpl smscJmsMtServiceImpl) throws IOException;

	List<SmscMoMapping> getMoMappings();
	
	List<SmscMtMapping> getMtMappings();
}
