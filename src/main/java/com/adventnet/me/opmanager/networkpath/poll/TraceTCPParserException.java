/*
 * Checked exception for trace text the parser rejects, carrying only a message.
 */
package com.adventnet.me.opmanager.networkpath.poll;

/**
 * Trace output that could not be parsed.
 */
public class TraceTCPParserException extends Exception {

    public TraceTCPParserException(String message) {
        super(message);
    }
}
