// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.session.impl;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.session.MessageListener;
import org.bulatnig.smpp.session.Session;
import org.bulatnig.smpp.session.StateListener;

/**
 * Lets through at most maxMessagesPerSecond sends in any second (none or fewer: no limit), making senders wait.
 */
public class LimitingSession implements Session {

    private final Session session;
    private final int maxMessagesPerSecond;
    /** Times (ns) of the last sends, at most maxMessagesPerSecond of them. */
    private final Queue<Long> sent = new ArrayDeque<>();

    public LimitingSession(Session session, int maxMessagesPerSecond) {
        this.session = session;
        this.maxMessagesPerSecond = maxMessagesPerSecond;
    }

    @Override
    public void setMessageListener(MessageListener listener) {
        session.setMessageListener(listener);
    }

    @Override
    public void setStateListener(StateListener listener) {
        session.setStateListener(listener);
    }

    @Override
    public void setEnquireLinkTimeout(int timeout) {
        session.setEnquireLinkTimeout(timeout);
    }

    @Override
    public Pdu open(Pdu bindRequest) throws PduException, IOException {
        return session.open(bindRequest);
    }

    @Override
    public long nextSequenceNumber() {
        return session.nextSequenceNumber();
    }

    @Override
    public boolean send(Pdu pdu) throws PduException {
        if (maxMessagesPerSecond > 0) {
            waitForSlot();
        }
        return session.send(pdu);
    }

    private synchronized void waitForSlot() {
        if (sent.size() == maxMessagesPerSecond) {
            long wait = sent.remove() + 1000000000L - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        sent.add(System.nanoTime());
    }

    @Override
    public void close() {
        session.close();
    }
}
