/*
 * Holds the JVM-wide switches that pick the Linux trace tool; both are plain mutable statics.
 */
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {

    /**
     * Which tool a poll on Linux used: traceroute (text output) or MTR (JSON report). A caller
     * may change them.
     */
    public static boolean POLL_USING_TRACERT = true;
    /**
     * Nothing here stops both flags from being true, or both false, at once.
     */
    public static boolean POLL_USING_MTR = false;
}
