/*
 * Immutable holder of one path's destination string, as given to the constructor.
 */
package com.adventnet.me.opmanager.networkpath.server;

/**
 * A configured network path.
 */
public class NetworkPathDetails {

    private final String destination;

    public NetworkPathDetails(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
