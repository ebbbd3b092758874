/*
 * Collects one trace's parse result: hops are appended in arrival order to a list the caller reads
 * directly, and the destination is a single slot that holds the last one set.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one trace run: its hops in the order parsed, and its destination.
 */
public class TraceTCPCMDOutput {

    private final List<TraceTCPHopDetails> hopDetailsList = new ArrayList<>();
    private TraceTCPDestDetails destDetails;

    public void addHopDetails(TraceTCPHopDetails hopDetails) {
        hopDetailsList.add(hopDetails);
    }

    public List<TraceTCPHopDetails> getAllHopDetailsList() {
        // Returns the live list, so anything added to it here or by a caller is seen by everyone
        // holding it.
        return hopDetailsList;
    }

    public void addDestinationDetails(TraceTCPDestDetails destDetails) {
        // A second call replaces the first destination; it does not add to it.
        this.destDetails = destDetails;
    }

    public TraceTCPDestDetails getDestinationDetails() {
        // Null until addDestinationDetails has been called.
        return destDetails;
    }
}
