/*
 * Holds one hop's identity and its probe tally. Each setRTTValue call counts a probe and either
 * records a loss or keeps the RTT string, so the counters and the list always agree.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import java.util.ArrayList;
import java.util.List;

/**
 * One hop of a trace. A hop that never answered has no IP.
 */
public class TraceTCPHopDetails {

    /**
     * Public and changed only by setRTTValue here; totalPacketCount always equals packetLossCount
     * plus the number of kept RTTs.
     */
    public int totalPacketCount;
    public int packetLossCount;

    /**
     * Fixed at construction, so a hop's IP cannot be filled in later.
     */
    private final String hopIP;
    private final List<String> rttValues = new ArrayList<>();
    private int requestID;
    private int hopNumber;
    private String dnsName;

    public TraceTCPHopDetails() {
        this(null);
    }

    public TraceTCPHopDetails(String hopIP) {
        this.hopIP = hopIP;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public void setHopNumber(int hopNumber) {
        this.hopNumber = hopNumber;
    }

    public int getHopNumber() {
        return hopNumber;
    }

    public String getHopIP() {
        return hopIP;
    }

    public void setDNSName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getDNSName() {
        return dnsName;
    }

    /**
     * Counts one probe. A null RTT counts as lost; any other is kept in order.
     */
    public void setRTTValue(String rtt) {
        // Every call counts, even a lost one. Example: "1.2", null, "1.5" gives total 3, lost 1,
        // kept ["1.2", "1.5"].
        totalPacketCount++;
        if (rtt == null) {
            packetLossCount++;
        } else {
            rttValues.add(rtt);
        }
    }

    public List<String> getRTTValues() {
        // The live list of kept RTT strings, in call order, with lost probes absent.
        return rttValues;
    }
}
