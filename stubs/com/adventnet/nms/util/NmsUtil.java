/*
 * Stand-in for the server's utility class: server parameters are system properties, and
 * messages come from the NmsMessages bundle in the main resources.
 */
package com.adventnet.nms.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NmsUtil {

    /**
     * Null when the parameter is not set.
     */
    public static String getParameter(String name) {
        return System.getProperty(name);
    }

    /**
     * The key itself when the bundle has no such message.
     */
    public static String GetString(String key) {
        try {
            return ResourceBundle.getBundle("NmsMessages").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
