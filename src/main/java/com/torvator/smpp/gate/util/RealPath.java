package com.torvator.smpp.gate.util;

import java.net.URL;

public enum RealPath {

    INSTANCE;
    
    private static final String RESOURCE_NAME = "/realpath.properties";

    public String getRealPath() {
        URL url = getClass().getResource(RESOURCE_NAME);
        String realPath = url.toString();
        try {
            return realPath.substring(9, realPath.lastIndexOf("/lib/", realPath.indexOf("!" + RESOURCE_NAME)));
        } catch (Exception e) {
            return "C:\\work\\smppgate\\trunk\\smppgate-1.0\\target\\smppgate-1.1.0-dist\\smppgate-1.1.0";
        }
    }
}
