package com.torvator.smpp.gate.test.smpp;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bulatnig.smpp.pdu.Pdu;
import org.slf4j.LoggerFactory;

/**
 * What the operator simulators received: each {@link ConnectedSmppClientSession} logs "{} received." with the PDU,
 * in the thread "Client id=&lt;connection id&gt;" once its client is bound.
 */
public class SimulatorLog {

    /** [thread name, PDU] of every PDU received while listening. */
    private static final List<Object[]> received = new CopyOnWriteArrayList<>();

    /** Collects what the simulators receive from now on; call it once, before they start. */
    public static void listen() {
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                if ("{} received.".equals(event.getMessage())) {
                    received.add(new Object[]{Thread.currentThread().getName(), event.getArgumentArray()[0]});
                }
            }
        };
        appender.start();
        ((Logger) LoggerFactory.getLogger(ConnectedSmppClientSession.class.getName())).addAppender(appender);
    }

    /** The PDUs of that type the simulator of the connection received from its bound client, oldest first. */
    public static <T extends Pdu> List<T> received(Class<T> type, long connId) {
        List<T> pdus = new ArrayList<>();
        for (Object[] pdu : received) {
            if (("Client id=" + connId).equals(pdu[0]) && type.isInstance(pdu[1])) {
                pdus.add(type.cast(pdu[1]));
            }
        }
        return pdus;
    }
}
