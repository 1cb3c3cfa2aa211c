package com.torvator.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Charging request, sent by an application to the gate.
 * <p>
 * Over Oracle AQ it travels as text (see {@link #serializeToString()}): the fields as
 * {@code name=value} pairs joined by {@code &}, values URL-encoded in UTF-8, null fields left out, e.g.
 * {@code msisdn=79000000001&chargeLevel=881000300&guid=...&serviceName=StressTest&shortNumber=1212&sendResponse=true}.
 */
@ToString
public class ChargeMTRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    private final Long msisdn;
    /** tariff id */
    @Getter
    private final Long chargeLevel;
    @Getter
    private final String guid;
    @Getter
    private final String serviceName;
    @Getter
    private final String shortNumber;
    @Getter
    private Long partnerId;
    @Setter
    private boolean sendResponse;

    public ChargeMTRequest(Long msisdn, Long chargeLevel, String guid, String serviceName, String shortNumber) {
        this.msisdn = msisdn;
        this.chargeLevel = chargeLevel;
        this.guid = guid;
        this.serviceName = serviceName;
        this.shortNumber = shortNumber;
    }

    /** Same as {@link #getServiceName()}. */
    public String getService() {
        return serviceName;
    }

    public String serializeToString() {
        return toText("msisdn", msisdn, "chargeLevel", chargeLevel, "guid", guid, "serviceName", serviceName,
                "shortNumber", shortNumber, "partnerId", partnerId, "sendResponse", sendResponse);
    }

    /**
     * @throws IllegalArgumentException (or NumberFormatException) if the text is not in the form of {@link #serializeToString()}
     */
    public static ChargeMTRequest deserializeFromString(String text) {
        Map<String, String> fields = new HashMap<>();
        try {
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                if (i < 0) {
                    throw new IllegalArgumentException("Wrong ChargeMTRequest text: " + text);
                }
                fields.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        ChargeMTRequest request = new ChargeMTRequest(toLong(fields.get("msisdn")), toLong(fields.get("chargeLevel")),
                fields.get("guid"), fields.get("serviceName"), fields.get("shortNumber"));
        request.partnerId = toLong(fields.get("partnerId"));
        request.sendResponse = Boolean.parseBoolean(fields.get("sendResponse"));
        return request;
    }

    private static Long toLong(String value) {
        return value == null ? null : Long.valueOf(value);
    }

    /** Builds the text form from name, value, name, value, ...; null values are left out. */
    static String toText(Object... namesAndValues) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (namesAndValues[i + 1] != null) {
                    sb.append(sb.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                            .append(URLEncoder.encode(namesAndValues[i + 1].toString(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
