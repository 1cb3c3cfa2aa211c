/*
 * Finds the application's base directory from where the realpath.properties resource was loaded.
 */
package com.torvator.smpp.gate.util;

import java.io.File;
import java.net.URI;
import java.net.URL;

public enum RealPath {

    INSTANCE;
    
    private static final String RESOURCE_NAME = "/realpath.properties";

    public String getRealPath() {
        URL url = getClass().getResource(RESOURCE_NAME);
        String realPath = url.toString();
        try {
            // Drops the first four characters, then takes the path up to the last "/lib/" before
            // "!/realpath.properties"; any failure returns the fixed path below.
            return new File(new URI(realPath.substring(4, realPath.lastIndexOf("/lib/", realPath.indexOf("!" + RESOURCE_NAME))))).getPath();
        } catch (Exception e) {
            return "C:\\work\\smppgate\\trunk\\smppgate-1.0\\target\\smppgate-1.1.0-dist\\smppgate-1.1.0";
        }
    }
}
