// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bulatnig.smpp.pdu.PduException;

/**
 * Growable byte sequence: appended at the end (big-endian), removed from the front.
 * Strings are one byte per character (ISO-8859-1) unless a charset is named.
 */
public class ByteBuffer {

    private byte[] data;
    private int head;
    private int tail;

    public ByteBuffer() {
        data = new byte[32];
    }

    /**
     * @param bytes copied; null gives an empty buffer
     */
    public ByteBuffer(byte[] bytes) {
        data = bytes == null ? new byte[32] : bytes.clone();
        tail = bytes == null ? 0 : bytes.length;
    }

    private ByteBuffer append(byte[] bytes, int length) {
        if (tail + length > data.length) {
            byte[] grown = new byte[Math.max(32, 2 * (length() + length))];
            System.arraycopy(data, head, grown, 0, length());
            tail = length();
            head = 0;
            data = grown;
        }
        System.arraycopy(bytes, 0, data, tail, length);
        tail += length;
        return this;
    }

    public ByteBuffer appendByte(int b) {
        return append(new byte[] {(byte) b}, 1);
    }

    public ByteBuffer appendShort(int s) {
        return append(new byte[] {(byte) (s >> 8), (byte) s}, 2);
    }

    public ByteBuffer appendInt(long i) {
        return append(new byte[] {(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i}, 4);
    }

    public ByteBuffer appendBytes(byte[] bytes) {
        return append(bytes, bytes.length);
    }

    public ByteBuffer appendBytes(byte[] bytes, int length) {
        return append(bytes, length);
    }

    /**
     * Appends the string and a 0x00 terminator; null is taken as "".
     */
    public ByteBuffer appendCString(String s) {
        return (s == null ? this : appendString(s)).appendByte(0);
    }

    public ByteBuffer appendString(String s) {
        return appendBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public ByteBuffer appendString(String s, String charsetName) throws UnsupportedEncodingException {
        return appendBytes(s.getBytes(charsetName));
    }

    /**
     * @return a copy of the bytes held now
     */
    public byte[] array() {
        return Arrays.copyOfRange(data, head, tail);
    }

    public int length() {
        return tail - head;
    }

    /**
     * @return the unsigned 4-byte value at the start, not removed
     */
    public long readInt() {
        return readInt(0);
    }

    /**
     * @return the unsigned 4-byte value at the offset, not removed
     */
    public long readInt(int offset) {
        if (offset < 0 || offset + 4 > length()) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length());
        }
        long i = 0;
        for (int n = head + offset; n < head + offset + 4; n++) {
            i = i << 8 | data[n] & 0xFF;
        }
        return i;
    }

    public int removeByte() throws PduException {
        return removeBytes(1)[0] & 0xFF;
    }

    public int removeShort() throws PduException {
        byte[] b = removeBytes(2);
        return (b[0] & 0xFF) << 8 | b[1] & 0xFF;
    }

    public long removeInt() throws PduException {
        return new ByteBuffer(removeBytes(4)).readInt();
    }

    public byte[] removeBytes(int count) throws PduException {
        if (count < 0 || count > length()) {
            throw new PduException("Cannot take " + count + " bytes of " + length() + ".");
        }
        head += count;
        return Arrays.copyOfRange(data, head - count, head);
    }

    /**
     * Removes count bytes; trailing 0x00 bytes are not part of the string.
     */
    public String removeString(int count) throws PduException {
        return new String(removeBytes(count), StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
    }

    /**
     * Removes a C-Octet String with its 0x00 terminator.
     */
    public String removeCString() throws PduException {
        for (int n = head; n < tail; n++) {
            if (data[n] == 0) {
                String s = new String(data, head, n - head, StandardCharsets.ISO_8859_1);
                head = n + 1;
                return s;
            }
        }
        throw new PduException("C-Octet String without terminator.");
    }

    public String hexDump() {
        StringBuilder sb = new StringBuilder();
        for (int n = head; n < tail; n++) {
            sb.append(String.format("%02x", data[n]));
        }
        return sb.toString();
    }
}
