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
 * What the operator simulators received and sent: each {@link ConnectedSmppClientSession} logs "{} received." with
 * the PDU, in the thread "Client id=&lt;connection id&gt;" once its client is bound, and "{} sent." with the PDU.
 */
public class SimulatorLog {

    /**
     * These must equal the logger's format strings exactly, since getMessage gives the pattern
     * before formatting.
     */
    private static final String RECEIVED = "{} received.";
    private static final String SENT = "{} sent.";

    /** [message, thread name, PDU] of every PDU received or sent while listening. */
    private static final List<Object[]> pdus = new CopyOnWriteArrayList<>();

    /** Collects what the simulators receive and send from now on; call it once, before they start. */
    public static void listen() {
        // Each call adds another appender, so calling listen twice records every PDU twice.
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                if (RECEIVED.equals(event.getMessage()) || SENT.equals(event.getMessage())) {
                    pdus.add(new Object[]{event.getMessage(), event.getThreadName(), event.getArgumentArray()[0]});
                }
            }
        };
        // Logback drops events given to an appender that was not started.
        appender.start();
        ((Logger) LoggerFactory.getLogger(ConnectedSmppClientSession.class.getName())).addAppender(appender);
    }

    /** The formatted messages that the loggers of these classes log from now on, oldest first. */
    public static List<String> messages(Class<?>... sources) {
        // It is a copy-on-write list because logging threads add to it while the test reads it.
        List<String> messages = new CopyOnWriteArrayList<>();
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                messages.add(event.getFormattedMessage());
            }
        };
        appender.start();
        // The appender is never removed, so the list grows for as long as the JVM runs.
        for (Class<?> source : sources) {
            ((Logger) LoggerFactory.getLogger(source.getName())).addAppender(appender);
        }
        return messages;
    }

    /** The PDUs of that type the simulator of the connection received from its bound client, oldest first. */
    public static <T extends Pdu> List<T> received(Class<T> type, long connId) {
        return pdus(RECEIVED, "Client id=" + connId, type);
    }

    /** The last PDU of that type and sequence number the simulator of the connection received, or null. */
    public static <T extends Pdu> T received(Class<T> type, long connId, long sequenceNumber) {
        T last = null;
        for (T pdu : received(type, connId)) {
            // A later match replaces an earlier one, so a repeated sequence number yields the last
            // PDU.
            last = pdu.getSequenceNumber() == sequenceNumber ? pdu : last;
        }
        return last;
    }

    /** The PDUs of that type the simulators sent, oldest first. */
    public static <T extends Pdu> List<T> sent(Class<T> type) {
        // A null thread matches PDUs sent from any thread.
        return pdus(SENT, null, type);
    }

    private static <T extends Pdu> List<T> pdus(String message, String thread, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object[] pdu : pdus) {
            if (message.equals(pdu[0]) && (thread == null || thread.equals(pdu[1])) && type.isInstance(pdu[2])) {
                found.add(type.cast(pdu[2]));
            }
        }
        return found;
    }
}
