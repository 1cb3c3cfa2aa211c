// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.net.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to an SMSC, framed by command_length. Opened again after each close.
 */
public class TcpConnection {

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int MAX_PDU_LENGTH = 0x10000 + 1024;
    private final InetSocketAddress address;
    private volatile Socket socket;
    private DataInputStream in;
    private OutputStream out;

    public TcpConnection(InetSocketAddress address) {
        this.address = address;
    }

    public synchronized void open() throws IOException {
        Socket s = new Socket();
        socket = s;
        s.connect(address, CONNECT_TIMEOUT);
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
    }

    /**
     * Reads one whole PDU. Called by one thread at a time.
     *
     * @param timeout milliseconds to wait, 0 for ever
     */
    public byte[] read(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
        int length = in.readInt();
        if (length < 16 || length > MAX_PDU_LENGTH) {
            throw new IOException("Bad command_length " + length + ".");
        }
        byte[] pdu = new byte[length];
        pdu[0] = (byte) (length >> 24);
        pdu[1] = (byte) (length >> 16);
        pdu[2] = (byte) (length >> 8);
        pdu[3] = (byte) length;
        in.readFully(pdu, 4, length - 4);
        return pdu;
    }

    public synchronized void write(byte[] pdu) throws IOException {
        out.write(pdu);
        out.flush();
    }

    public void close() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    @Override
    public String toString() {
        return "TcpConnection{" + address + "}";
    }
}
