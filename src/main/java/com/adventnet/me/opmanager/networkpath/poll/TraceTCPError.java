/*
 * Checked exception that carries only the tool's own error message.
 */
package com.adventnet.me.opmanager.networkpath.poll;

/**
 * An error that the trace tool itself reported, such as an ARP or send failure.
 */
public class TraceTCPError extends Exception {

    public TraceTCPError(String message) {
        super(message);
    }
}
