/*
 * Reads a Linux traceroute text file named by the first argument, parses it into a
 * TraceTCPCMDOutput, and prints each hop and then the destination. The static settings are changed
 * before parseOutput, and the result is read only after parseOutput returns.
 */
import com.adventnet.me.opmanager.networkpath.poll.TraceTCPCMDOutput;
import com.adventnet.me.opmanager.networkpath.poll.TraceTCPDestDetails;
import com.adventnet.me.opmanager.networkpath.poll.TraceTCPHopDetails;
import com.adventnet.me.opmanager.networkpath.poll.TraceTCPParser;
import com.adventnet.me.opmanager.networkpath.poll.TraceTCPUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Parses a Linux traceroute output file and prints its hops and destination.
 * Usage: java -cp CLASSPATH example/TraceOutputExample.java example/traceroute.txt
 */
public class TraceOutputExample {

    public static void main(String[] args) throws Exception {
        // Files.readString decodes the file as UTF-8. The program fails at once if no argument is
        // given.
        String output = Files.readString(Path.of(args[0]));

        // Linux traceroute text; with no device name the parser needs no database.
        TraceTCPUtil.isLinux = true;
        // These are JVM-wide statics, so the text-traceroute choice holds for every later user in
        // this process, not just this parse.
        NetworkPathConstants.POLL_USING_TRACERT = true;
        NetworkPathConstants.POLL_USING_MTR = false;

        TraceTCPCMDOutput result = new TraceTCPCMDOutput();
        // The parser fills result in place. Its boolean return is printed below as the
        // destination's "reached" flag.
        boolean reached = TraceTCPParser.parseOutput(1, output, result, null, null);

        // Hops print in the order they were added. A hop with no IP prints "null" for its ip and
        // name.
        for (TraceTCPHopDetails hop : result.getAllHopDetailsList()) {
            System.out.println("hop " + hop.getHopNumber() + ": ip " + hop.getHopIP() + ", name " + hop.getDNSName()
                    + ", rtt " + hop.getRTTValues() + " ms, packets " + hop.totalPacketCount + ", lost " + hop.packetLossCount);
        }
        TraceTCPDestDetails dest = result.getDestinationDetails();
        System.out.println("destination: ip " + dest.getDestinationIP() + ", name " + dest.getDestinationDNSName()
                + ", rtt " + dest.getRTTValues() + " ms, packets " + dest.totalPacketCount + ", lost " + dest.packetLossCount
                + ", reached time " + dest.getDestinationReachedTime() + ", reached " + reached);
    }
}
