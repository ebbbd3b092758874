/*
 * Maps an integer detail level to a java.util.logging level and logs the message at that level.
 */
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

    private static final Logger LOGGER = Logger.getLogger(OpManagerLogger.class.getName());

    /**
     * Logs a server trace message. Level 1 is the least detail (FINE), 2 is FINER, 3 and above
     * are FINEST.
     */
    public static void printLog(int level, String message) {
        // Example: 0 or a negative level logs at FINE, 2 at FINER, and 5 at FINEST. Higher numbers
        // therefore need a more detailed logger level to show.
        LOGGER.log(level <= 1 ? Level.FINE : level == 2 ? Level.FINER : Level.FINEST, message);
    }
}
