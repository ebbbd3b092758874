/*
 * Treats the destination as a hop whose IP is the target, adding only a reached-time string. Its
 * reached test combines that time with the RTTs inherited from the hop.
 */
package com.adventnet.me.opmanager.networkpath.poll;

/**
 * The destination of a trace: the hop at the destination IP, probed and counted as hops are,
 * with the time it was reached.
 */
public class TraceTCPDestDetails extends TraceTCPHopDetails {

    private String reachedTime;

    public TraceTCPDestDetails(String destinationIP) {
        super(destinationIP);
    }

    public String getDestinationIP() {
        return getHopIP();
    }

    public String getDestinationDNSName() {
        return getDNSName();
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
        // Example: probes of null and "12.3" leave one kept RTT, so the result is true even with
        // no reached time; probes that were all null and no time give false.
        return reachedTime != null || !getRTTValues().isEmpty();
    }
}
