/*
 * Configures Logback from a file in the application directory that RealPath reports. Before the
 * file is parsed, if that directory holds a subdirectory named log or logs, each "/tmp/" in the
 * file is rewritten in place to that subdirectory's absolute path. The logging context is then
 * reset and rebuilt from the file.
 */
package com.torvator.smpp.gate.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger initializer.
 */
public enum LoggerInit {

    INSTANCE;

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(LoggerInit.class);

    /**
     * Initialize log.
     *
     * @param loggerConfig  Configuration file name.
     */
    public void initialize(String loggerConfig) {
        logger.debug("Logger initialization started.");

        String realPath = RealPath.INSTANCE.getRealPath();

        String configPath = realPath + File.separator + loggerConfig;

        locateLoggingDir(realPath, configPath);

        // The cast works only when Logback is the SLF4J binding in use; otherwise it throws
        // ClassCastException.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(lc);
            // Reset drops the current appenders and levels, so the file replaces the existing
            // setup instead of adding to it.
            lc.reset();
            configurator.doConfigure(configPath);
        } catch (JoranException je) {
            // The JoranException is not attached as the cause, so callers see only this message.
            throw new IllegalArgumentException("Error during loading Logback config");
        }

        // Status messages are printed only when a warning or error was recorded during
        // configuration.
        StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
    }

    /**
     * Locate current log directory.
     *
     * @param realPath      Current application directory path.
     * @param configPath    Configuration file path.
     */
    private void locateLoggingDir(String realPath, String configPath){
        File file = new File(realPath);
        // If realPath is not a readable directory, listFiles returns null and Arrays.asList
        // throws.
        for (File f : Arrays.asList(file.listFiles())) {
            if (f.isDirectory() && (f.getName().equals("log") || f.getName().equals("logs"))) {
                // Replace default logging dir in the config file with the real log directory if exists.
                replaceLoggingDir(configPath, f.getAbsolutePath() + "/");
                // Only the first match is used, and listFiles gives no guaranteed order.
                break;
            }
        }
    }

    /**
     * Set real logging directory.
     *
     * @param configPath        Configuration file path.
     * @param newLogDir         New logging directory real path.
     */
    private void replaceLoggingDir(String configPath, String newLogDir) {
        logger.info("Replacing default logging dir to {}.", newLogDir);
        StringBuffer sb = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(configPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                // For example, with a logs directory at /app/logs, "/tmp/gate.log" becomes
                // "/app/logs/gate.log".
                line = line.replace("/tmp/", newLogDir);
                sb.append(line);
                sb.append("\n");
            }
            reader.close();

            // FileWriter truncates the file before writing, so the change persists; later runs
            // find no "/tmp/" left to replace.
            BufferedWriter out = new BufferedWriter(new FileWriter(configPath));
            out.write(sb.toString());
            out.close();

            logger.info("Default logging dir successfully replaced.");
        } catch (IOException e) {
            // I/O errors are only logged, and configuration then goes on with the file as it
            // stands.
            logger.info("Error during locating logging directory", e);
        }
    }
}
