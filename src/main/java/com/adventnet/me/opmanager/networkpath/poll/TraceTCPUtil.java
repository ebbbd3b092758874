/*
 * Holds the JVM-wide OS flag, read once when the class loads from the os.name property.
 */
package com.adventnet.me.opmanager.networkpath.poll;

public class TraceTCPUtil {

    /**
     * Whether this server runs on Linux, which decides the output format the parser expects.
     * Set from the OS; a caller may change it.
     */
    public static boolean isLinux = System.getProperty("os.name", "").toLowerCase().contains("linux");
}
