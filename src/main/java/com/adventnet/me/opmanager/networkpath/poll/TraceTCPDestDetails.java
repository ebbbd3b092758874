package com.adventnet.me.opmanager.networkpath.poll;

import java.util.ArrayList;
import java.util.List;

/**
 * The destination of a trace.
 */
public class TraceTCPDestDetails {

    public int totalPacketCount;
    public int packetLossCount;

    private final String destinationIP;
    private final List<String> rttValues = new ArrayList<>();
    private int requestID;
    private String dnsName;
    private String reachedTime;

    public TraceTCPDestDetails(String destinationIP) {
        this.destinationIP = destinationIP;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public String getDestinationIP() {
        return destinationIP;
    }

    public void setDNSName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getDestinationDNSName() {
        return dnsName;
    }

    /**
     * Counts one probe. A null RTT counts as lost; any other is kept in order.
     */
    public void setRTTValue(String rtt) {
        totalPacketCount++;
        if (rtt == null) {
            packetLossCount++;
        } else {
            rttValues.add(rtt);
        }
    }

    public List<String> getRTTValues() {
        return rttValues;
    }

    public void setDestinationReachedTime(String reachedTime) {
        this.reachedTime = reachedTime;
    }

    public String getDestinationReachedTime() {
        return reachedTime;
    }

    /**
     * True when a reached time was set or at least one RTT was kept.
     */
    public boolean isDestinationReached() {
        return reachedTime != null || !rttValues.isEmpty();
    }
}
