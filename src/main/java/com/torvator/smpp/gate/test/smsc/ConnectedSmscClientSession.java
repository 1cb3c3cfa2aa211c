/*
 * Acts as a test SMPP client for one SMSC account: the constructor binds a BasicSession as a
 * transceiver and fails if the bind response status is non-zero. Two tasks on the shared pool then
 * run in the background. One submits a random test message every 30 seconds, splitting long texts
 * into UDH-concatenated parts. The other reconciles the MO and MT JMS sender maps with database
 * settings every minute. The message and state listeners answer deliver_sm and enquire_link and
 * record the session state, which isConnected and the submit task read; close stops everything and
 * closes the socket after a delay.
 */
package com.torvator.smpp.gate.test.smsc;

import com.torvator.smpp.gate.smpp.SmppService;
import com.torvator.smpp.gate.smsc.impl.Smsc;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMoConn;
import com.torvator.smpp.gate.smsc.impl.SmscJmsMtConn;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMoConnDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMtConnDao;
import com.torvator.smpp.gate.test.smsc.jms.MoSender;
import com.torvator.smpp.gate.test.smsc.jms.MtSender;
import com.torvator.smpp.gate.test.trash.SingletonDataSource;
import com.torvator.smpp.gate.thread.ThreadPool;
import com.torvator.smpp.gate.util.MDC;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.bulatnig.smpp.pdu.Pdu;
import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.BindTransceiver;
import org.bulatnig.smpp.pdu.impl.DeliverSm;
import org.bulatnig.smpp.pdu.impl.DeliverSmResp;
import org.bulatnig.smpp.pdu.impl.EnquireLink;
import org.bulatnig.smpp.pdu.impl.EnquireLinkResp;
import org.bulatnig.smpp.pdu.impl.SubmitSm;
import org.bulatnig.smpp.session.MessageListener;
import org.bulatnig.smpp.session.State;
import org.bulatnig.smpp.session.StateListener;
import org.bulatnig.smpp.session.impl.BasicSession;
import org.bulatnig.smpp.util.ByteBuffer;
import org.jsmpp.util.HexUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedSmscClientSession {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * SMSC account this session binds for; used in the log lines, the MDC key and toString.
     */
    private final Smsc smsc;
    /**
     * Last state seen: set to CONNECTED after a successful bind, then overwritten by the state
     * listener on every change.
     */
    private State state;
    private final BasicSession basicSession;
    /**
     * Live MO senders keyed by settings id; a concurrent map lets the reconciliation loops remove
     * entries while iterating values().
     */
    private final Map<Long, MoSender> moSenders = new ConcurrentHashMap<Long, MoSender>();
    private final Map<Long, MtSender> mtSenders = new ConcurrentHashMap<Long, MtSender>();

    private Future submitSmTask;
    private Future updateTask;

    /**
     * Test texts picked at random: index 0 is 21 ASCII chars and index 1 is 22 Cyrillic chars, so
     * both go as single messages. Index 2 is 163 ASCII chars and is split. Index 3 is 165 Cyrillic
     * chars and is also split.
     */
    public static String[] MESSAGES = {
            "This is short message",
            "Это короткое сообщение",
            "This is very long 12345678910 11121314151617181920 21222324252627282930 31323334353637383940 41424344454647484950 51525354555657585960 61626364656667686970 message",
            "Это очень длинное 12345678910 11121314151617181920 21222324252627282930 31323334353637383940 41424344454647484950 51525354555657585960 61626364656667686970 сообщение"
    };

    // Maximum length for a single 8-bit or ASCII(7-bit) SMS message is 160 characters.
    private static final String ASCII_CHARSET_NAME = "ASCII";
    // Maximum length for a single UCS2(16-bit) SMS message is 70 characters.
    private static final String UCS2_CHARSET_NAME = "UTF-16BE";
    /**
     * Matches only when every character is in US-ASCII, which decides between the ASCII and
     * UTF-16BE encodings.
     */
    private static final String ASCII_PATTERN = "[\\p{ASCII}]*";

    private static final int MAX_SINGLE_ASCII_MESSAGE_LENGTH = 160;
    private static final int MAX_SINGLE_UCS2_MESSAGE_LENGTH = 70;

    // Pattern to check if text can fit in ASCII or not
    private final Pattern asciiPattern = Pattern.compile(ASCII_PATTERN);

    /**
     * Throws IllegalStateException if the bind is rejected; in that case neither background task
     * is scheduled.
     */
    public ConnectedSmscClientSession(Smsc psmsc, final BasicSession bs, final BindTransceiver bindRequest) throws PduException, IOException {
        this.smsc = psmsc;
        this.basicSession = bs;
        // Listeners are set before open so that PDUs and state changes arriving once the session
        // is up are already handled.
        bs.setMessageListener(new MessageListener() {
            public void received(Pdu pdu) {
                logger.info("{} received.", pdu);

                // Reply for deliver_sm.
                if (pdu instanceof DeliverSm) {
                    DeliverSmResp deliverSmResp = new DeliverSmResp();
                    // A response must carry the request's sequence number so the peer can match it
                    // to its deliver_sm.
                    deliverSmResp.setSequenceNumber(pdu.getSequenceNumber());
                    try {
                        basicSession.send(deliverSmResp);
                        logger.info("{} sent.", deliverSmResp);
                    } catch (PduException e) {
                        logger.error("error", e);
                    }
                }

                // Reply to enquire_link.
                else if (pdu instanceof EnquireLink) {
                    EnquireLinkResp enquireLinkResp = new EnquireLinkResp();
                    enquireLinkResp.setSequenceNumber(pdu.getSequenceNumber());
                    try {
                        basicSession.send(enquireLinkResp);
                    } catch (Exception e) {
                        logger.error("error", e);
                    }
                }
            }
        });
        bs.setStateListener(new StateListener() {
            public void changed(State state, Exception e) {
                // Cancelling with false lets a submit run already in progress finish rather than
                // interrupting it mid-send.
                if (state.equals(State.DISCONNECTED)) {
                    if (submitSmTask != null) {
                        submitSmTask.cancel(false);
                    }
                }
                // State is stored for every transition, not only DISCONNECTED, so isConnected and
                // the submit task see the latest value.
                ConnectedSmscClientSession.this.state = state;
            }
        });

        Pdu pdu = bs.open(bindRequest);

        // In SMPP a command_status of 0 means the bind succeeded; any other value closes the
        // session and aborts construction.
        if (pdu.getCommandStatus() == 0) {
            state = State.CONNECTED;
            logger.info(ConnectedSmscClientSession.class.getSimpleName() + " with {} started.", smsc);
        } else {
            bs.close();
            throw new IllegalStateException("CommandStatus=" + pdu.getCommandStatus());
        }
        // First run after 1 second, then every 30 seconds; each run sends one logical message,
        // which may go out as several submit_sm PDUs.
        submitSmTask = ThreadPool.getPool().scheduleAtFixedRate(new Runnable() {
            Random r = new Random();
            private final String[] dest = {"79000000000", "79000000001", "79000000002", "79000000003"};
            private final String[] src = {"1111", "2222", "3333", "4444", "5555", "Beeline KBP"};

            // Supplies the concatenation reference byte, so consecutive split messages get
            // different reference numbers.
            private final AtomicInteger seriesCounter = new AtomicInteger();

            @Override
            public void run() {
                // Runs before a successful bind or after a disconnect only log, so ticks cost
                // nothing while the session is down.
                if (state.equals(State.CONNECTED)) {
                    MDC.put(ConnectedSmscClientSession.this.getClass().getSimpleName() + "_" + smsc.getId());

                    String text = MESSAGES[r.nextInt(MESSAGES.length)];
                    String srcAddr = src[r.nextInt(src.length)];
                    String destAddr = dest[r.nextInt(dest.length)];

                    // The whole text must match for ASCII, so a single Cyrillic letter switches
                    // the message to UCS2.
                    boolean ascii = asciiPattern.matcher(text).matches();

                    int totalCount = 1;
                    int partSize = 0;
                    boolean split = false;

                    if (ascii) {
                        // ASCII texts up to 160 chars go unsplit; the 163-char sample gives
                        // partSize 150 and totalCount ceil(163/150) = 2.
                        if (MAX_SINGLE_ASCII_MESSAGE_LENGTH < text.length()) {
                            // If Entered text is too big that can not be send as a single SMS then split message and add UDH for each part
                            split = true;
                            // The part size is the maximum single message length minus 10 characters
                            partSize = MAX_SINGLE_ASCII_MESSAGE_LENGTH - 10;
                            // Multiplying by 1.0 forces floating-point division so ceil rounds up;
                            // integer division would drop the short last part.
                            totalCount = (int) Math.ceil(text.length() * 1.0 / partSize);
                        }
                    } else {
                        // If non-ASCII then check if it exceeds max non-ASCII length
                        if (MAX_SINGLE_UCS2_MESSAGE_LENGTH < text.length()) {
                            // If Entered text is too big that can not be send as a single SMS then split message and add UDH for each part
                            split = true;
                            // The part size is the maximum single message length minus 10 characters
                            partSize = MAX_SINGLE_UCS2_MESSAGE_LENGTH - 10;
                            // UCS2 example: the 165-char sample gives partSize 60 and totalCount
                            // ceil(165/60) = 3, sent as 60, 60 and 45 chars.
                            totalCount = (int) Math.ceil(text.length() * 1.0 / partSize);
                        }
                    }

                    logger.debug("length={}, ascii={}, split={}, totalCount={}, partSize={}", text.length(), ascii, split, totalCount, partSize);
                    try {
                        if (!split) {
                            // The text can be send in a single SMS, therefore send the text in SMS as single message
                            SubmitSm submitSm = new SubmitSm();
                            // Each PDU takes a fresh sequence number from the session, so
                            // responses can be told apart.
                            submitSm.setSequenceNumber(basicSession.nextSequenceNumber());
                            // TON and NPI values are the SMPP codes; 1/1 on the destination is
                            // international numbering with the ISDN (E.164) plan.
                            submitSm.setSourceAddrNpi(1);
                            submitSm.setSourceAddrTon(3);
                            submitSm.setSourceAddr(srcAddr);
                            submitSm.setDestAddrTon(1);
                            submitSm.setDestAddrNpi(1);
                            submitSm.setDestinationAddr(destAddr);

                            submitSm.setRegisteredDelivery(0);
                            if (ascii) {
                                submitSm.setShortMessage(text.getBytes(ASCII_CHARSET_NAME));
                            } else {
                                // Data coding 0x08 is UCS2 in SMPP and must agree with the
                                // UTF-16BE bytes; the ASCII branch keeps the default data coding.
                                submitSm.setDataCoding(0x08);
                                submitSm.setShortMessage(text.getBytes(UCS2_CHARSET_NAME));
                            }

                            basicSession.send(submitSm);
                            logger.info("{} sent.", submitSm);
                        } else {
                            // Process message to send using User Data Header to split text at SMSC side
                            // Generate the required bytes for User Data Header, for concatenated short message, 8 bits reference number
                            // UDH Structure
                            // UDH Header        =  [UDHL] [IEI] [IEDL] [CSMS Ref. Num.] [Total Parts] [Part Num.]
                            // UDH Header Values =  [0x05] [0x00] [0x03] [     Ref.    ] [    Total  ] [ Sequence ]

                            byte serie = (byte) Math.abs((byte) seriesCounter.incrementAndGet());
                            // Each loop pass sends and deletes the text's leading partSize chars,
                            // so the loop ends once the text is used up.
                            StringBuilder sb = new StringBuilder(text);
                            // Part numbers start at 1 and rise by one per PDU, matching totalCount
                            // because both come from the same partSize.
                            byte index = 1;

                            while (sb.length() > 0) {
                                SubmitSm submitSm = new SubmitSm();
                                // Prepare mandatory parts for message
                                submitSm.setSequenceNumber(basicSession.nextSequenceNumber());
                                submitSm.setSourceAddrNpi(1);
                                submitSm.setSourceAddrTon(3);
                                submitSm.setSourceAddr(srcAddr);
                                submitSm.setDestAddrTon(1);
                                submitSm.setDestAddrNpi(1);
                                submitSm.setDestinationAddr(destAddr);

                                submitSm.setRegisteredDelivery(0);
                                submitSm.setEsmClass(SmppService.EC_UDH); // This is UDH Indicator flag for submit_sm
                                // Create message body that will be send with User Data Header
                                ByteBuffer bodyBuf = new ByteBuffer();
                                //[UDHL][IEI][IEDL][CSMS Ref. Num.][Total Parts][Part Num.]
                                bodyBuf.appendByte(5).appendByte(0).appendByte(3).appendByte(serie).appendByte(totalCount).appendByte(index);
                                byte[] body;

                                if (ascii) {
                                    // The last part takes whatever is left, e.g. 163 - 150 = 13
                                    // chars for the long ASCII sample.
                                    int min = Math.min(sb.length(), partSize);
                                    body = sb.subSequence(0, min).toString().getBytes(ASCII_CHARSET_NAME);
                                    bodyBuf.appendBytes(body);
                                    submitSm.setShortMessage(bodyBuf.array());
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("body array = {}", HexUtil.conventBytesToHexString(bodyBuf.array()));
                                    }
                                    sb.delete(0, min);
                                } else {
                                    // Every UCS2 part repeats the 0x08 data coding, because each
                                    // PDU is decoded on its own.
                                    submitSm.setDataCoding(0x08);
                                    int min = Math.min(sb.length(), partSize);
                                    body = sb.subSequence(0, min).toString().getBytes(UCS2_CHARSET_NAME);
                                    bodyBuf.appendBytes(body);
                                    submitSm.setShortMessage(bodyBuf.array());
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("body array = {}", HexUtil.conventBytesToHexString(bodyBuf.array()));
                                    }
                                    sb.delete(0, min);
                                }

                                // The hex dump of the fully encoded PDU is built only when debug
                                // logging is on, which avoids that cost otherwise.
                                if (logger.isDebugEnabled()) {
                                    logger.debug("SubmitSm created {}", HexUtil.conventBytesToHexString(submitSm.buffer().array()));
                                }
                                basicSession.send(submitSm);
                                logger.info("{} sent.", submitSm);
                                index++;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, encoding or send, is logged here; later parts of a split
                        // message are then not sent on this run.
                        logger.error("Error occured", e);
                    }
                } else {
                    logger.info("not connected");
                }
            }
        }, 1, 30, TimeUnit.SECONDS);

        // maintain check user settings
        updateTask = ThreadPool.getPool().scheduleAtFixedRate(new Runnable() {
            // Looks for a loaded settings object equal to the sender's current one. No match means
            // the settings were removed or changed, so the sender is stopped and dropped.
            private void checkRemoved(Collection<SmscJmsMoConn> conns) {
                // check removed
                for (MoSender moSender : moSenders.values()) {
                    boolean exists = false;
                    for (SmscJmsMoConn conn : conns) {
                        if (moSender.getSettings().equals(conn)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        // removed
                        moSender.stop();
                        moSenders.remove(moSender.getSettings().getId());
                    }
                }
            }

            // Runs after checkRemoved, so a changed entry arrives here with no sender. For
            // example, if id 7 was edited, checkRemoved stopped it, and here it is rebuilt and
            // started if still active.
            private void checkExisting(Collection<SmscJmsMoConn> conns) {
                for (SmscJmsMoConn conn : conns) {
                    MoSender moSender = moSenders.get(conn.getId());
                    // Inactive settings never keep a sender: an existing one is stopped and
                    // removed, and none is created.
                    if (conn.isActive()) {
                        if (moSender != null) {
                            if (!moSender.getSettings().equals(conn)) {
                                // changed
                                moSender.stop();
                                // A sender is bound to one settings snapshot, so a change needs a
                                // new instance rather than an update.
                                moSender = new MoSender(conn);
                                moSenders.put(conn.getId(), moSender);
                                moSender.start();
                            }   // not changed
                        } else {
                            // new
                            moSender = new MoSender(conn);
                            moSenders.put(conn.getId(), moSender);
                            moSender.start();
                        }
                    } else {    // not active
                        if (moSender != null) {
                            moSender.stop();
                            moSenders.remove(conn.getId());
                        }
                    }
                }
            }

            // Same equality-based removal as checkRemoved, applied to MT senders and their
            // settings.
            private void checkRemovedMt(Collection<SmscJmsMtConn> conns) {
                // check removed
                for (MtSender mtSender : mtSenders.values()) {
                    boolean exists = false;
                    for (SmscJmsMtConn conn : conns) {
                        if (mtSender.getSettings().equals(conn)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        // removed
                        mtSender.stop();
                        mtSenders.remove(mtSender.getSettings().getId());
                    }
                }
            }

            // Same start/restart/stop rules as checkExisting, applied to MT settings and senders.
            private void checkExistingMt(Collection<SmscJmsMtConn> conns) {
                for (SmscJmsMtConn conn : conns) {
                    MtSender mtSender = mtSenders.get(conn.getId());
                    if (conn.isActive()) {
                        if (mtSender != null) {
                            if (!mtSender.getSettings().equals(conn)) {
                                // changed
                                mtSender.stop();
                                mtSender = new MtSender(conn);
                                mtSenders.put(conn.getId(), mtSender);
                                mtSender.start();
                            }   // not changed
                        } else {
                            // new
                            mtSender = new MtSender(conn);
                            mtSenders.put(conn.getId(), mtSender);
                            mtSender.start();
                        }
                    } else {    // not active
                        if (mtSender != null) {
                            mtSender.stop();
                            mtSenders.remove(conn.getId());
                        }
                    }
                }
            }

            @Override
            public void run() {
                try {
                    // DAOs are created on each run, so every reconciliation reads current
                    // settings.
                    DataSource ds = SingletonDataSource.getInstance();
                    OracleSmscJmsMoConnDao dao = new OracleSmscJmsMoConnDao(ds);
                    List<SmscJmsMoConn> moConnections = dao.getSettings();

                    // Removal must come first: it clears senders whose settings changed, so the
                    // next step restarts them from the new settings.
                    checkRemoved(moConnections);
                    checkExisting(moConnections);

                    // check removed and existing mt senders
                    OracleSmscJmsMtConnDao mtDao = new OracleSmscJmsMtConnDao(ds);
                    List<SmscJmsMtConn> mtConnections = mtDao.getSettings();

                    checkRemovedMt(mtConnections);
                    checkExistingMt(mtConnections);

                } catch (SQLException e) {
                    // Only SQL errors are caught; on failure the maps are left as they were until
                    // the next run.
                    logger.error("error occured", e);
                }
            }
        }, 1, 1, TimeUnit.MINUTES);

    }

    /**
     * Any state other than DISCONNECTED counts as connected, including the value set right after
     * the bind.
     */
    public boolean isConnected() {
        return !state.equals(State.DISCONNECTED);
    }

    /**
     * Returns at once: both tasks are cancelled with interrupt, all senders are stopped, and the
     * socket is closed later on its own thread.
     */
    public void close() {
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        // The state listener may already have cancelled the submit task on disconnect, hence the
        // isCancelled check.
        if (submitSmTask != null && !submitSmTask.isCancelled()) {
            submitSmTask.cancel(true);
        }
        for (MoSender moSender : moSenders.values()) {
            moSender.stop();
        }
        for (MtSender mtSender : mtSenders.values()) {
            mtSender.stop();
        }

        // A plain thread, not the pool, waits 30 seconds before closing the SMPP session, so the
        // caller is not blocked.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    logger.error("", e);
                }
                // Runs even if the sleep was interrupted, since the exception is only logged.
                basicSession.close();
                logger.info(ConnectedSmscClientSession.class.getSimpleName() + " with {} stopped.", smsc);
            }
        }.start();
    }

    @Override
    public String toString() {
        return ConnectedSmscClientSession.class.getSimpleName() + "{" + smsc + "}";
    }
}
