/*
 * Builds the reply PDU for an incoming request: query_sm gets a QuerySmResp, submit_sm gets a
 * SubmitSmResp, and any other command gets a generic_nack.
 */
package com.torvator.smpp.gate.smsc.impl;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.impl.GenericNack;
import org.bulatnig.smpp.pdu.impl.QuerySmResp;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;

/**
 * Utility to construct response pdu. 
 */
public class PduResponseFactory {

    static Pdu constructResponse(Pdu request) {
        Pdu response;
        long commandId = request.getCommandId();
        if (3L == commandId) { // query_sm
            response = new QuerySmResp();
        } else if (4L == commandId) { // submit_sm
            response = new SubmitSmResp();
        } else {
            response = new GenericNack();
        }
        // Copies the request's sequence number so the peer can pair this reply with its request.
        response.setSequenceNumber(request.getSequenceNumber());
        return response;
    }

}
