package com.torvator.smpp.gate.smsc;

import com.torvator.data.MORequest;
import com.torvator.smpp.gate.jms.mo.MoRequest;
import com.torvator.smpp.gate.jms.mt.MtRequest;
import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.SmppServiceManager;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMoServiceImpl;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtServiceImpl;
import com.torvator.smpp.gate.smsc.impl.SmscService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;

public interface SmscServiceManager {

    void start() throws Exception;

    void stop();

    void onServiceClosed(SmscService smscService);

    SmscService process(MoRequest moRequest, SmppService smppService) throws IOException;

    /**
     * Forwards MO request from JMS service to SMSC service.
     * @param moRequest mo request
     * @param moService JMS service the request came from
     * @return SMSC service the request was forwarded to
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    SmscService forwardFrom(MORequest moRequest, SmscJmsMoServiceImpl moService) throws UnsupportedEncodingException, IOException;

    /**
     * Forwards MT request from SMSC service to JMS service to send to Gate Service.
     * @param mtRequest mt request
     * @param smscService SMSC service
     * @return JMS service
     * @throws JMSException if JMS error occurs
     */
    SmscJmsMtServiceImpl forwardFrom(MtRequest mtRequest, SmscService smscService) throws JMSException, UnsupportedEncodingException;

    SmscService getSmscService(long id);

    SmscJmsMoServiceImpl getSmscMoJmsService(long id);

    SmscJmsMtServiceImpl getSmscMtJmsService(long id);

    void setSmppServiceManager(SmppServiceManager smppServiceManager);

}
