// Stand-in for the org.bulatnig.smpp library (not served by any registry): written from its callers and SMPP 3.4.
package org.bulatnig.smpp.pdu.impl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the usual receipt text: "id:IIII sub:SSS dlvrd:DDD submit date:YYMMDDhhmm done date:YYMMDDhhmm
 * stat:DDDDDDD err:E text:...". Missing fields are null; never throws.
 */
public class SmscDeliveryReceipt {

    private static final Pattern FIELD =
            Pattern.compile("\\b(id|sub|dlvrd|submit date|done date|stat|err|text):(\\S*)", Pattern.CASE_INSENSITIVE);
    private final Map<String, String> fields = new HashMap<>();

    public SmscDeliveryReceipt(byte[] shortMessage) {
        Matcher m = FIELD.matcher(shortMessage == null ? "" : new String(shortMessage, StandardCharsets.ISO_8859_1));
        while (m.find() && !fields.containsKey("text")) {
            fields.putIfAbsent(m.group(1).toLowerCase(), m.group(2));
        }
    }

    public String getStat() {
        return fields.get("stat");
    }

    public String getDoneDate() {
        return fields.get("done date");
    }
}
