/*
 * Tests that TraceTCPParser.parseOutput turns Linux traceroute text, mtr JSON, Windows tracetcp
 * output and tracert output into hop and destination details inside a TraceTCPCMDOutput. The tests
 * check that it returns whether the destination was reached and throws on output it cannot use.
 * The platform and the tool come from static flags on TraceTCPUtil and NetworkPathConstants, which
 * each test sets through use(). The flags are saved before each test and restored after it, so
 * tests do not depend on the order they run in. Results are compared as text built by hops() and
 * dest().
 */
package com.adventnet.me.opmanager.networkpath.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestDb;

class TraceTCPParserTest {

    /**
     * Values of the shared static flags as found before the test; restore() puts them back.
     */
    private boolean isLinux;
    private boolean tracert;
    private boolean mtr;
    /**
     * A fresh output for each test. Tests that parse more than once create new outputs so that
     * hops from an earlier parse are not mixed in.
     */
    private TraceTCPCMDOutput out;

    @BeforeEach
    void save() {
        isLinux = TraceTCPUtil.isLinux;
        tracert = NetworkPathConstants.POLL_USING_TRACERT;
        mtr = NetworkPathConstants.POLL_USING_MTR;
        out = new TraceTCPCMDOutput();
    }

    @AfterEach
    void restore() {
        TraceTCPUtil.isLinux = isLinux;
        NetworkPathConstants.POLL_USING_TRACERT = tracert;
        NetworkPathConstants.POLL_USING_MTR = mtr;
    }

    private void use(boolean linux, boolean useTracert) {
        TraceTCPUtil.isLinux = linux;
        NetworkPathConstants.POLL_USING_TRACERT = useTracert;
        // MTR is always set to the opposite of tracert, so exactly one tool is in force.
        NetworkPathConstants.POLL_USING_MTR = !useTracert;
    }

    /** One line a hop: number, IP, name, RTTs, packets/lost. */
    private String hops() {
        // A hop that got no reply prints as "null null [] 0/0".
        return out.getAllHopDetailsList().stream()
                .map(h -> h.getHopNumber() + " " + h.getHopIP() + " " + h.getDNSName() + " " + h.getRTTValues() + " " + h.totalPacketCount + "/" + h.packetLossCount)
                .collect(Collectors.joining("\n"));
    }

    /** IP, name, RTTs, packets/lost, reached time. */
    private String dest() {
        TraceTCPDestDetails d = out.getDestinationDetails();
        // The tests expect the reached time to print null when a reached destination gives no
        // time, and 0 when the destination is not reached.
        return d.getDestinationIP() + " " + d.getDestinationDNSName() + " " + d.getRTTValues() + " " + d.totalPacketCount + "/" + d.packetLossCount + " " + d.getDestinationReachedTime();
    }

    @Test
    void linuxTracerouteReached() throws Exception {
        use(true, true);
        String text = """
                traceroute to www.example.com (203.0.113.80), 30 hops max, 60 byte packets
                 1  _gateway (192.168.1.1)  0.412 ms  0.371 ms  0.355 ms
                 2  10.20.0.1  3.118 ms  3.094 ms  3.207 ms
                 3  * * *
                 4  * * core1.isp.example.net (198.51.100.9)  9.842 ms
                 5  * edge2.isp.example.net (198.51.100.33)  *  12.604 ms
                 6  peer.example.org (198.51.100.65)  * *  13.001 ms
                 7  * 198.51.100.97  *  13.5 ms
                 8  www.example.com (203.0.113.80)  14.283 ms  14.117 ms  15.0 ms
                """;
        assertTrue(TraceTCPParser.parseOutput(7, text, out, null, null));
        // Times are rounded up to whole milliseconds: 0.412 gives 1, 13.001 gives 14 and 14.283
        // gives 15. Stars count neither as sent nor as lost, so hop 4 with one reply is 1/0. A hop
        // with no name takes its IP as its name, and the last line becomes the destination instead
        // of hop 8.
        assertEquals("""
                1 192.168.1.1 _gateway [1, 1, 1] 3/0
                2 10.20.0.1 10.20.0.1 [4, 4, 4] 3/0
                3 null null [] 0/0
                4 198.51.100.9 core1.isp.example.net [10] 1/0
                5 198.51.100.33 edge2.isp.example.net [13] 1/0
                6 198.51.100.65 peer.example.org [14] 1/0
                7 198.51.100.97 198.51.100.97 [14] 1/0""", hops());
        assertEquals("203.0.113.80 www.example.com [15, 15, 15] 3/0 null", dest());
    }

    @Test
    void linuxTracerouteNotReachedAndUnparsable() throws Exception {
        use(true, true);
        String text = """
                traceroute to 203.0.113.80 (203.0.113.80), 30 hops max
                 1  _gateway (192.168.1.1)  0.512 ms  0.498 ms  0.470 ms
                 2  * * *
                 3  * * *
                """;
        // Not reached: the destination keeps the IP from the header, uses that IP as its name for
        // want of one, and counts all 3 probes as lost.
        assertFalse(TraceTCPParser.parseOutput(1, text, out, null, null));
        assertEquals("1 192.168.1.1 _gateway [1, 1, 1] 3/0\n2 null null [] 0/0\n3 null null [] 0/0", hops());
        assertEquals("203.0.113.80 203.0.113.80 [] 3/3 0", dest());

        // Text without the traceroute header throws, and a header with no hop lines throws the
        // empty-list message.
        assertThrows(TraceTCPParserException.class, () -> TraceTCPParser.parseOutput(1,
                "traceroute: unknown host www.invalid", new TraceTCPCMDOutput(), null, null));
        TraceTCPParserException e = assertThrows(TraceTCPParserException.class, () -> TraceTCPParser.parseOutput(1,
                "traceroute to 203.0.113.80 (203.0.113.80), 30 hops max, 60 byte packets\n", new TraceTCPCMDOutput(), null, null));
        assertEquals("HOP Details list is Empty", e.getMessage());
    }

    @Test
    void linuxMtr() throws Exception {
        use(true, false);
        String json = """
                {"report": {"mtr": {"src": "nms01", "dst": "www.example.com", "tos": 0, "tests": 10, "psize": "64", "bitpattern": "0x00"},
                  "hubs": [
                    {"count": 1, "host": "192.168.1.1", "Loss%": 0.0, "Snt": 10, "Last": 0.41, "Avg": 0.45, "Best": 0.38, "Wrst": 0.62, "StDev": 0.07},
                    {"count": 2, "host": "10.20.0.1", "Loss%": 50.0, "Snt": 10, "Last": 3.2, "Avg": 3.4, "Best": 3.01, "Wrst": 4.2, "StDev": 0.3},
                    {"count": 3, "host": "???", "Loss%": 100.0, "Snt": 10, "Last": 0.0, "Avg": 0.0, "Best": 0.0, "Wrst": 0.0, "StDev": 0.0},
                    {"count": 4, "host": "203.0.113.80", "Loss%": 0.0, "Snt": 10, "Last": 14.3, "Avg": 14.5, "Best": 14.1, "Wrst": 16.02, "StDev": 0.5}]}}
                """;
        assertTrue(TraceTCPParser.parseOutput(3, json, out, new NetworkPathDetails("www.example.com"), null));
        // Each hub gives two samples, Best and Wrst, rounded up: 0.38 and 0.62 give [1, 1] and
        // 2/0. On hub 2, Loss% of 50 drops one of the two samples, keeping 3.01 as 4, and counts
        // 2/1. The "???" hub has no address. The last hub, whose host is the target, becomes the
        // destination: 14.1 and 16.02 give [15, 17].
        assertEquals("1 192.168.1.1 192.168.1.1 [1, 1] 2/0\n2 10.20.0.1 10.20.0.1 [4] 2/1\n3 null null [] 0/0", hops());
        assertEquals("203.0.113.80 203.0.113.80 [15, 17] 2/0 null", dest());
    }

    @Test
    void linuxMtrWithoutDestinationHub() throws Exception {
        use(true, false);
        NetworkPathDetails path = new NetworkPathDetails("www.example.com");
        String json = """
                {"report": {"mtr": {"src": "nms01", "dst": "www.example.com", "tests": 10},
                  "hubs": [
                    {"count": 1, "host": "192.168.1.1", "Loss%": 0.0, "Snt": 10, "Last": 0.5, "Avg": 0.5, "Best": 0.4, "Wrst": 0.7, "StDev": 0.1},
                    {"count": 2, "host": "???", "Loss%": 100.0, "Snt": 10, "Last": 0.0, "Avg": 0.0, "Best": 0.0, "Wrst": 0.0, "StDev": 0.0}]}}
                """;
        // With no hub for the target, the result is not reached. The destination takes the
        // NetworkPathDetails host as both its IP and its name, with 3 of 3 probes lost.
        assertFalse(TraceTCPParser.parseOutput(3, json, out, path, null));
        assertEquals("1 192.168.1.1 192.168.1.1 [1, 1] 2/0\n2 null null [] 0/0", hops());
        assertEquals("www.example.com www.example.com [] 3/3 0", dest());

        // Empty hubs and a failure to resolve the host both throw; the resolve failure's message
        // is shorter than the raw line.
        TraceTCPParserException e = assertThrows(TraceTCPParserException.class, () -> TraceTCPParser.parseOutput(3,
                "{\"report\": {\"mtr\": {\"dst\": \"www.example.com\"}, \"hubs\": []}}", new TraceTCPCMDOutput(), path, null));
        assertEquals("HOP Details list is Empty", e.getMessage());
        e = assertThrows(TraceTCPParserException.class, () -> TraceTCPParser.parseOutput(3,
                "mtr: Failed to resolve host: www.invalid: Name or service not known", new TraceTCPCMDOutput(), path, null));
        assertEquals("Failed to resolve host", e.getMessage());
    }

    /**
     * tracetcp output shared by two tests. It has a hop with one timed-out probe, a hop that times
     * out completely, and a final line that reports the time to reach the destination.
     */
    private static final String TRACETCP = """
            Tracing route to 203.0.113.80 [www.example.com] on port 80
            Over a maximum of 30 hops.
            1\t<1 ms\t<1 ms\t<1 ms\t192.168.1.1
            2\t3 ms\t*\t4 ms\t10.20.0.1 [gw.isp.example.net]
            3\t*\t*\t*\tRequest timed out.
            4\t10 ms\t11 ms\t10 ms\tcore1.isp.example.net [198.51.100.9]
            5\tDestination Reached in 15 ms. Connection established to 203.0.113.80
            Trace Complete.
            """;

    @Test
    void windowsOutputOnWindowsHost() throws Exception {
        use(false, true);
        assertTrue(TraceTCPParser.parseOutput(5, TRACETCP, out, null, null));
        // tracetcp writes the IP first with the name in brackets, and here a star does count as
        // lost: hop 2's 3 ms, * and 4 ms give [3, 4] and 3/1. "<1 ms" reads as 1. The destination
        // takes its name from the header and 15 as its reached time, with no RTTs and 0/0.
        assertEquals("""
                1 192.168.1.1 null [1, 1, 1] 3/0
                2 10.20.0.1 gw.isp.example.net [3, 4] 3/1
                3 null null [] 0/0
                4 198.51.100.9 core1.isp.example.net [10, 11, 10] 3/0""", hops());
        assertEquals("203.0.113.80 www.example.com [] 0/0 15", dest());

        // tracert: the hop line with the destination's IP fills the destination.
        out = new TraceTCPCMDOutput();
        String tracert = """
                Tracing route to www.example.com [203.0.113.80]
                over a maximum of 30 hops:

                  1    <1 ms    <1 ms    <1 ms  192.168.1.1
                  2     3 ms     4 ms     3 ms  10.20.0.1
                  3    14 ms    15 ms     *     www.example.com [203.0.113.80]

                Trace complete.
                """;
        assertTrue(TraceTCPParser.parseOutput(5, tracert, out, null, null));
        // tracert writes the name first with the IP in brackets. A hop without a name shows null
        // as its name.
        assertEquals("1 192.168.1.1 null [1, 1, 1] 3/0\n2 10.20.0.1 null [3, 4, 3] 3/0", hops());
        assertEquals("203.0.113.80 www.example.com [14, 15] 3/1 null", dest());
    }

    @Test
    void windowsHeadersAndErrors() throws Exception {
        use(false, true);
        String hop = "\n1\t1 ms\t1 ms\t1 ms\t192.168.1.1\nTrace Complete.";
        String[][] headers = {
                {"Tracing route to 203.0.113.80 [www.example.com] on port 80", "www.example.com"},
                {"Tracing route to 203.0.113.80 over a maximum of 30 hops", "203.0.113.80"},
                {"Tracing route to www.example.com [203.0.113.80] over a maximum of 30 hops", "www.example.com"},
                {"Tracing route to www.example.com [203.0.113.80]", "www.example.com"}};
        // Each header form, followed by one hop and no destination line, parses as not reached.
        // The destination IP is found on either side of the brackets, and the name falls back to
        // the IP when the header gives none.
        for (String[] header : headers) {
            out = new TraceTCPCMDOutput();
            assertFalse(TraceTCPParser.parseOutput(1, header[0] + hop, out, null, null), header[0]);
            assertEquals("203.0.113.80 " + header[1] + " [] 3/3 0", dest(), header[0]);
        }

        // Lines reporting ARP or packet interface failures throw TraceTCPError with the line,
        // minus its newline, as the message. An unresolvable name throws the parser's own
        // exception.
        TraceTCPError error = assertThrows(TraceTCPError.class, () -> TraceTCPParser.parseOutput(1, "ARP::whoHas: no response\n", out, null, null));
        assertEquals("ARP::whoHas: no response", error.getMessage());
        error = assertThrows(TraceTCPError.class, () -> TraceTCPParser.parseOutput(1, "PacketInterface::sendPacket Failed: Interface not opened", out, null, null));
        assertEquals("PacketInterface::sendPacket Failed: Interface not opened", error.getMessage());
        assertThrows(TraceTCPParserException.class, () -> TraceTCPParser.parseOutput(1, "Unable to resolve target system name www.invalid." + hop, out, null, null));
    }

    @Test
    void windowsAgentOutputOnLinuxServer() throws Exception {
        use(true, true);
        // On a Linux server, the device's OpManagerObject row decides the format. winsrv01, a
        // MON-AGENT device from Microsoft, is read as Windows output; each of the other rows
        // differs from it in the vendor or the agent type, or is absent.
        TestDb.clear("OpManagerObject");
        String insert = "INSERT INTO OpManagerObject (NAME, CATEGORY, AGENTTYPE, VENDORNAME) VALUES (?, ?, ?, ?)";
        TestDb.exec(insert, "winsrv01", "Server", "MON-AGENT", "Microsoft");
        TestDb.exec(insert, "linsrv01", "Server", "MON-AGENT", "Net-SNMP");
        TestDb.exec(insert, "winsrv02", "Server", "SNMP", "Microsoft");

        assertTrue(TraceTCPParser.parseOutput(5, TRACETCP, out, null, "winsrv01"));
        assertEquals(4, out.getAllHopDetailsList().size());
        assertEquals("203.0.113.80 www.example.com [] 0/0 15", dest());
        // another vendor, another agent type or no row: read as Linux traceroute, whose header it lacks
        for (String device : new String[] {"linsrv01", "winsrv02", "unknown01"}) {
            assertThrows(TraceTCPParserException.class, () -> TraceTCPParser.parseOutput(5, TRACETCP, new TraceTCPCMDOutput(), null, device), device);
        }
    }
}
