// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.session.impl;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bulatnig.smpp.net.impl.TcpConnection;
import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.PduParser;
import org.bulatnig.smpp.pdu.impl.DefaultPduParser;
import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.EnquireLinkResp;
import org.bulatnig.smpp.pdu.impl.GenericNack;
import org.bulatnig.smpp.pdu.impl.Unbind;
import org.bulatnig.smpp.pdu.impl.UnbindResp;
import org.bulatnig.smpp.session.MessageListener;
import org.bulatnig.smpp.session.Session;
import org.bulatnig.smpp.session.State;
import org.bulatnig.smpp.session.StateListener;
import org.bulatnig.smpp.util.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESME session over one TCP connection. It answers enquire_link itself, sends its own unless disabled,
 * hands every other PDU to the message listener, and binds again with the same bind PDU when the link is lost.
 */
public class BasicSession implements Session {

    private static final Logger logger = LoggerFactory.getLogger(BasicSession.class);
    private static final int BIND_TIMEOUT = 30000;
    private static final long REBIND_DELAY = 2000;
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "smpp-enquire-link");
        t.setDaemon(true);
        return t;
    });
    private final TcpConnection connection;
    private final PduParser parser = new DefaultPduParser();
    private final AtomicBoolean closed = new AtomicBoolean();
    private MessageListener messageListener;
    private StateListener stateListener;
    private int enquireLinkTimeout = 30000;
    private long sequenceNumber;
    private Pdu bindRequest;
    private volatile boolean bound;
    private volatile long lastRead;
    private Thread reader;
    private ScheduledFuture<?> keepAlive;

    public BasicSession(TcpConnection connection) {
        this.connection = connection;
    }

    @Override
    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setEnquireLinkTimeout(int timeout) {
        enquireLinkTimeout = timeout;
    }

    @Override
    public Pdu open(Pdu bindRequest) throws PduException, IOException {
        this.bindRequest = bindRequest;
        Pdu response;
        try {
            response = bind();
        } finally {
            if (!bound) {
                connection.close();
            }
        }
        if (bound) {
            reader = new Thread(this::read, "smpp-session-" + connection);
            reader.setDaemon(true);
            reader.start();
            if (enquireLinkTimeout > 0) {
                keepAlive = timer.scheduleWithFixedDelay(this::enquireLink,
                        enquireLinkTimeout, enquireLinkTimeout, TimeUnit.MILLISECONDS);
            }
        }
        return response;
    }

    private Pdu bind() throws PduException, IOException {
        bindRequest.setSequenceNumber(nextSequenceNumber());
        byte[] bytes = bindRequest.buffer().array();
        connection.open();
        connection.write(bytes);
        Pdu response = parser.parse(new ByteBuffer(connection.read(BIND_TIMEOUT)));
        lastRead = System.currentTimeMillis();
        bound = response.getCommandStatus() == 0;
        return response;
    }

    @Override
    public synchronized long nextSequenceNumber() {
        sequenceNumber = sequenceNumber >= 0x7FFFFFFF ? 1 : sequenceNumber + 1;
        return sequenceNumber;
    }

    @Override
    public boolean send(Pdu pdu) throws PduException {
        byte[] bytes = pdu.buffer().array();
        synchronized (connection) { // a rebind cannot open a new socket meanwhile
            if (!bound) {
                return false;
            }
            try {
                connection.write(bytes);
                return true;
            } catch (IOException e) {
                logger.warn("Cannot send {}.", pdu, e);
                connection.close();
                return false;
            }
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            if (keepAlive != null) {
                keepAlive.cancel(false);
            }
            if (bound) {
                try {
                    Unbind unbind = new Unbind();
                    unbind.setSequenceNumber(nextSequenceNumber());
                    send(unbind);
                } catch (PduException e) {
                    logger.warn("Cannot send unbind.", e);
                }
            }
            bound = false;
            connection.close();
            if (reader != null) {
                reader.interrupt();
            }
            changed(State.DISCONNECTED, null);
        }
    }

    private void read() {
        while (!closed.get()) {
            try {
                byte[] bytes = connection.read(0);
                lastRead = System.currentTimeMillis();
                try {
                    received(parser.parse(new ByteBuffer(bytes)));
                } catch (PduException e) {
                    logger.warn("Cannot parse {}.", new ByteBuffer(bytes).hexDump(), e);
                    GenericNack nack = new GenericNack();
                    nack.setCommandStatus(3L); // ESME_RINVCMDID: most likely a command not supported here
                    nack.setSequenceNumber(new ByteBuffer(bytes).readInt(12));
                    send(nack);
                }
            } catch (IOException | PduException e) {
                if (!closed.get()) {
                    rebind(e);
                }
            } catch (RuntimeException e) {
                logger.error("Message listener failed.", e);
            }
        }
        connection.close();
    }

    private void received(Pdu pdu) throws PduException, IOException {
        if (pdu instanceof EnquireLink) {
            EnquireLinkResp response = new EnquireLinkResp();
            response.setSequenceNumber(pdu.getSequenceNumber());
            send(response);
        } else if (pdu instanceof Unbind) {
            UnbindResp response = new UnbindResp();
            response.setSequenceNumber(pdu.getSequenceNumber());
            send(response);
            throw new IOException("Unbound by the SMSC.");
        } else if (!(pdu instanceof EnquireLinkResp) && messageListener != null) {
            messageListener.received(pdu);
        }
    }

    private void rebind(Exception cause) {
        logger.warn("Link to {} lost.", connection, cause);
        bound = false;
        connection.close();
        changed(State.RECONNECTING, cause);
        while (!closed.get()) {
            try {
                Thread.sleep(REBIND_DELAY);
                Pdu response = bind();
                if (bound) {
                    changed(State.CONNECTED, null);
                    return;
                }
                logger.warn("Bind refused: {}.", response);
            } catch (InterruptedException | IOException | PduException e) {
                logger.debug("Bind failed.", e);
            }
            connection.close();
        }
    }

    private void enquireLink() {
        if (bound) {
            if (System.currentTimeMillis() - lastRead > 2L * enquireLinkTimeout) {
                logger.warn("No answer from {} to enquire_link.", connection);
                connection.close(); // the reader then binds again
                return;
            }
            try {
                EnquireLink enquireLink = new EnquireLink();
                enquireLink.setSequenceNumber(nextSequenceNumber());
                send(enquireLink);
            } catch (PduException e) {
                logger.warn("Cannot send enquire_link.", e);
            }
        }
    }

    private void changed(State state, Exception e) {
        if (stateListener != null) {
            stateListener.changed(state, e);
        }
    }
}
