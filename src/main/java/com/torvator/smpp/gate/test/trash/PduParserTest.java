/*
 * Parses one fixed hex-encoded SMPP PDU with DefaultPduParser and prints the resulting object,
 * throwing PduException if the bytes do not parse.
 */
package com.torvator.smpp.gate.test.trash;

import org.bulatnig.smpp.pdu.PduException;
import org.bulatnig.smpp.pdu.impl.DefaultPduParser;
import org.bulatnig.smpp.util.ByteBuffer;
import org.jsmpp.util.HexUtil;

public class PduParserTest {

	public static void main(String... args) throws PduException {
		System.out.println(new DefaultPduParser().parse(new ByteBuffer(HexUtil.convertHexStringToBytes("0000001a80000004000006460000001931333334363038373400"))));
	}
}
