/*
 * Plays the SMSC side of one accepted socket to test an ESME. run reads PDUs until the link drops
 * and answers SubmitSm, QuerySm and EnquireLink; everything else is ignored. Replies depend on the
 * last decimal digit of sequence numbers and message ids, so a test can choose errors, missing
 * receipts or query states. Receipts and query replies are built on ThreadPool threads, which is
 * why nextSeq and send are synchronized.
 */
package com.torvator.smpp.gate.test.smpp;

import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smpp.impl.Connection;
import com.torvator.smpp.gate.thread.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.PduParser;
import org.bulatnig.smpp.pdu.impl.DefaultPduParser;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.EnquireLinkResp;
import org.bulatnig.smpp.pdu.impl.GenericNack;
import org.bulatnig.smpp.pdu.impl.QuerySm;
import org.bulatnig.smpp.pdu.impl.QuerySmResp;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.pdu.impl.SubmitSmResp;
import org.bulatnig.smpp.pdu.tlv.Tlv;
import org.bulatnig.smpp.pdu.tlv.impl.TlvImpl;
import org.bulatnig.smpp.util.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedSmppClientSession implements Runnable {
    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final Random rand = new Random();

    private final Connection conn;
    private final Socket socket;

    private final InputStream in;
    private final OutputStream out;

    /**
     * Bytes are read in chunks, and bb keeps them across reads until a whole PDU is there. This
     * handles both a PDU split over several reads and several PDUs in one read.
     */
    private final byte[] bytes = new byte[250];
    private final ByteBuffer bb = new ByteBuffer();
    private final PduParser parser = new DefaultPduParser();
    /**
     * Supplies message ids and DeliverSm sequence numbers. It starts at 0, so the first value
     * handed out is 1.
     */
    private long seq = 0;

    /**
     * SimpleDateFormat is not thread-safe, and receipts and query replies are formatted on pool
     * threads, so each thread gets its own instance.
     */
    private final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyMMddHHmm"));

    private final AtomicBoolean connected = new AtomicBoolean();

    private Future receiptTask;

    public ConnectedSmppClientSession(final Connection conn, final Socket socket) throws IOException {
        this.conn = conn;
        this.socket = socket;
        this.socket.setSoTimeout(0);

        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    public boolean isConnected() {
        return connected.get();
    }

    synchronized int nextSeq() {
        // Wraps from Integer.MAX_VALUE back to 1, so the int cast never overflows and 0 is never
        // returned.
        if(seq == Integer.MAX_VALUE) seq = 1;
        else seq++;
        return (int)seq;
    }

    @Override
    public void run() {
        connected.set(true);

        while(connected.get()) {
            try {
                Pdu pdu = receive();

                // receive returns null after it has closed the session on a read error. Null
                // matches no branch and connected is now false, so the loop ends.
                if(pdu instanceof SubmitSm) process((SubmitSm)pdu);
                else if(pdu instanceof QuerySm) process((QuerySm)pdu);
                else if(pdu instanceof EnquireLink) process((EnquireLink)pdu);
                else if(pdu instanceof DeliverSmResp) ;
            } catch(Exception e) {
                logger.error("error occured", e);
            }
        }
        close();
    }

    synchronized void close() {
        // compareAndSet lets only the first caller, whether run or a failed send, close the
        // streams and socket.
        if(connected.compareAndSet(true, false)) {
            if(receiptTask != null) receiptTask.cancel(false);
            try {
                in.close();
            } catch (IOException e) {
                logger.error("error", e);
            }
            try {
                out.close();
            } catch (IOException e) {
                logger.error("error", e);
            }
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("error", e);
            }
            logger.info(this.getClass().getSimpleName() + " with {} closed.", conn);
        }
    }

    private void process(final SubmitSm submitSm) {
        // For an error status, about half the time (an even draw from 0 to 9) the body still
        // carries a fresh messageId, which uses up a number from nextSeq. Otherwise the default
        // body is used.
        SubmitSmResp submitSmResp = new SubmitSmResp() {
            @Override
            protected ByteBuffer body() {
                if(getCommandStatus() != 0L) {
                    int random = ThreadLocalRandom.current().nextInt(10);
                    if(random % 2 == 0) {
                        final String messageId = String.format("%09d", nextSeq());
                        setMessageId(messageId);
                        logger.info("sequenceNumber={}, commandStatus={} will be sent with messageId={}", getSequenceNumber(), getCommandStatus(), getMessageId());
                        ByteBuffer bb = new ByteBuffer();
                        bb.appendCString(getMessageId());
                        return bb;
                    } else return super.body();
                } else return super.body();
            }
        };
        submitSmResp.setSequenceNumber(submitSm.getSequenceNumber());

        // The status is chosen by the request's sequence number. 21 gives 1580; 42 with protocol
        // id 0x40 gives 1603; 42 with another protocol id, or 43, gives 0.
        String reqSeq = String.valueOf(submitSm.getSequenceNumber());
        long commandStatus = 0L;
        if(reqSeq.endsWith("1")) {
            commandStatus = 1580L;
        }
        else if(reqSeq.endsWith("2") && submitSm.getProtocolId() == 0x40) {
            commandStatus = 1603L;
        }
        submitSmResp.setCommandStatus(commandStatus);

        if(commandStatus == 0L) {
            // The id is zero-padded to nine digits, so nextSeq 17 gives 000000017. The receipt and
            // QuerySm rules read its last digit.
            final String messageId = String.format("%09d", nextSeq());
            submitSmResp.setMessageId(messageId);
            final Date created = new Date();

            if(submitSm.getRegisteredDelivery() == 0x01) {
                // A request with registered delivery 1 and a sequence number ending in 3 gets no
                // receipt, which leaves QuerySm as the only way to learn its state.
                if(!reqSeq.endsWith("3")) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            String stat;
                            // Ids ending in 1 are reported as EXPIRED and all others as DELIVRD.
                            if(messageId.endsWith("1")) stat = "EXPIRED";
                            else stat = "DELIVRD";
                            DeliverSm deliverSm = new DeliverSm();
                            deliverSm.setSourceAddrNpi(1);
                            deliverSm.setSourceAddr(submitSm.getSourceAddr());
                            deliverSm.setDestAddrNpi(1);
                            deliverSm.setDestinationAddr(submitSm.getDestinationAddr());
                            deliverSm.setEsmClass(SmppService.EC_DELIVERY_REP);
                            deliverSm.tlvs = new HashMap<>();

                            // Besides the id: field in the text, the messageId also goes in TLV
                            // tag 0x001E as a null-terminated string.
                            Tlv tlv = new TlvImpl(0x001E);
                            tlv.setValue(new ByteBuffer().appendCString(messageId).array());
                            deliverSm.tlvs.put(0x001E, tlv);

                            deliverSm.setShortMessage(("id:" + messageId + " sub:001 dlvrd:000 submit date:" + sdf.get().format(created) + " done date:" + sdf.get().format(new Date()) + " stat:" + stat + " err:000 text:test").getBytes());
                            deliverSm.setSequenceNumber(nextSeq());

                            ConnectedSmppClientSession.this.send(deliverSm);
                        }
                    };
                    // The receipt is sent 1000 to 3999 ms later on a pool thread, while the
                    // response below is sent at once.
                    receiptTask = ThreadPool.getPool().schedule(task, 1000 + rand.nextInt(3000), TimeUnit.MILLISECONDS);
                } else {
                    logger.info("sequenceNumber={} no receipt sent. Try QuerySm", reqSeq);
                }
            }
        }
        send(submitSmResp);
    }

    private void process(final QuerySm pdu) {
        Runnable querySmRespSender = new Runnable() {
             @Override
             public void run() {
                 QuerySmResp querySmResp = new QuerySmResp();
                 querySmResp.setSequenceNumber(pdu.getSequenceNumber());
                 querySmResp.setMessageId(pdu.getMessageId());
                 // The query state follows the id's last digit. 0 gives state 1 with no final
                 // date; 1 gives state 3; any other digit gives state 2. States 3 and 2 carry a
                 // final date made of the yyMMddHHmm time plus 000+.
                 if(pdu.getMessageId().endsWith("0")) querySmResp.setMessageState(1);
                 else if(pdu.getMessageId().endsWith("1")) {
                     querySmResp.setMessageState(3);
                     querySmResp.setFinalDate(sdf.get().format(new Date()) + "000+");
                 } else {
                     querySmResp.setMessageState(2);
                     querySmResp.setFinalDate(sdf.get().format(new Date()) + "000+");
                 }
                 send(querySmResp);
             }
          };
          ThreadPool.getPool().submit(querySmRespSender);
    }

    private void process(EnquireLink pdu) {
        EnquireLinkResp enquireLinkResp = new EnquireLinkResp();
        enquireLinkResp.setSequenceNumber(pdu.getSequenceNumber());
        send(enquireLinkResp);
    }

    public Pdu receive() throws IOException {
        Pdu pdu = tryToReadBuffer();
        while(pdu == null) {
            try {
                int read = in.read(bytes);
                // End of stream is turned into an IOException so that it takes the same path as a
                // read error: close the session and return null.
                if(read < 0) throw new IOException("Connection closed by ESME");
                bb.appendBytes(bytes, read);
                pdu = tryToReadBuffer();
            }catch(IOException e){
                logger.error("error occured", e);
                close();
                return null;
            }
        }
        logger.info("{} received.", pdu);
        return pdu;
    }

    private Pdu tryToReadBuffer() {
        // Sixteen bytes is the SMPP header. Once the buffer holds the full command length, the
        // sequence number at offset 12 is read and that many bytes are taken out of bb before
        // parsing. For example, a 16-byte EnquireLink parses as soon as its header arrives.
        if(bb.length() >= 16) {
            long commandLength = bb.readInt();
            if(bb.length() >= commandLength) {
                long sequenceNumber = bb.readInt(12);
                try {
                    return parser.parse(new ByteBuffer(bb.removeBytes((int)commandLength)));
                } catch(PduException e) {
                    // The bad PDU's bytes have already been removed, so reading goes on after this
                    // GenericNack, which carries that PDU's sequence number.
                    GenericNack nack = new GenericNack();
                    nack.setSequenceNumber(sequenceNumber);
                    send(nack);
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so the read thread and pool threads never interleave the bytes of two PDUs. A
     * write failure closes the session; a PDU that cannot be encoded is only logged.
     */
    public synchronized void send(Pdu pdu) {
        try {
            out.write(pdu.buffer().array());
            out.flush();
        } catch(IOException e) {
            logger.warn("error.", e);
            close();
            return;
        } catch(PduException e) {
            logger.error("error.", e);
            return;
        }
        logger.info("{} sent.", pdu);
    }

}
