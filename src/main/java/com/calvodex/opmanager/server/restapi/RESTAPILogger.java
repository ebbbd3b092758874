/*
 * Static wrappers around the one java.util.logging logger named "RESTAPI"; each method fixes the
 * level of its message.
 */
package com.calvodex.opmanager.server.restapi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The REST API log. critical messages are always written (INFO), debug ones only when FINE is
 * enabled.
 */
public class RESTAPILogger {

    private static final Logger LOGGER = Logger.getLogger("RESTAPI");

    public static void critical(String message) {
        LOGGER.info(message);
    }

    /**
     * throwable may be null.
     */
    public static void error(String message, Throwable throwable) {
        // SEVERE records carry the throwable's stack trace when a throwable is given.
        LOGGER.log(Level.SEVERE, message, throwable);
    }

    public static void debug(String message) {
        // The caller builds the message even when FINE is off.
        LOGGER.fine(message);
    }
}
