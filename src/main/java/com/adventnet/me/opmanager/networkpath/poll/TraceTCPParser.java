/*
 * Turns the raw text of one trace run into per-hop records and one destination record, which are
 * stored in a TraceTCPCMDOutput. The parser handles Windows trace output, Linux traceroute output,
 * and mtr JSON reports. It chooses a branch from TraceTCPUtil.isLinux, the monitored device's
 * agent type and vendor, and the NetworkPathConstants poll flags. Outside mtr mode, the header
 * line supplies the destination IP first. Each later line is then tried against the hop patterns
 * in a fixed order, and a hop whose IP equals the destination fills the destination record instead
 * of adding a hop. The only state shared between calls is the set of regular expressions, compiled
 * once in static fields.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything here is static, so callers use parseOutput directly and no instance state survives
 * between calls.
 */
public class TraceTCPParser {

    /**
     * Used with matches(), so the whole trimmed first line must be exactly this message; group 1
     * becomes the TraceTCPError message.
     */
    private static final String WIN_ARP_ERROR_REGEX = "(ARP::whoHas: no response)";
    private static final String WIN_SEND_ERROR_REGEX = "(PacketInterface::sendPacket Failed: Interface not opened)";
    private static final String WIN_DEST_IP_REGEX = "Tracing\\sroute\\sto\\s((?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3})\\s(?:\\[(.+)\\]\\son\\sport(?:.+))";
    /**
     * The trailing alternation ends in .+, so this accepts any header with a dotted IP after "to"
     * plus a space and at least one more character. That makes it the catch-all among the Windows
     * headers.
     */
    private static final String WIN_DEST_IP_REGEX_RT = "Tracing\\sroute\\sto\\s((?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3})\\s(?:\\[(?:.+)\\]\\sover\\sa\\smaximum\\sof(?:.+)|.+)";
    /**
     * Group 1 is the host name, whose labels run 1-63 characters with no leading or trailing
     * hyphen and whose final label is 2-6 letters. Group 2 is the IP. The header must continue
     * after the closing bracket.
     */
    private static final String WIN_DEST_IP_REGEX_RT_WITH_DNS = "Tracing\\sroute\\sto\\s((?:(?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6})\\s\\[((?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3})\\]\\s(?:\\[(?:.+)\\]\\sover\\sa\\smaximum\\sof(?:.+)|.+)";
    /**
     * Same name and IP groups as the pattern above, but the line must end right at the closing
     * bracket.
     */
    private static final String WIN_DEST_IP_REGEX_RT_WITH_DNS_2 = "Tracing\\sroute\\sto\\s((?:(?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6})\\s\\[((?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3})\\]";
    
    private static final String WIN_HOP_REGEX = "([0-9]+)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}((?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3})(?:$|(?:\\s{1,}\\[(.+)\\]))";
    /**
     * Unlike WIN_HOP_REGEX, the name comes first here (group 5) and the IP follows in brackets
     * (group 6). Any further bracketed text is matched but not captured.
     */
    private static final String WIN_HOP_REGEX_RT_DNS = "([0-9]+)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}((?:(?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6})\\s{1,}\\[((?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3})\\](?:$|(?:\\s{1,}\\[(?:.+)\\]))";
    /**
     * All three probes must be "*" and the line must carry "Request timed out" plus at least one
     * more character; group 1 is the hop number.
     */
    private static final String WIN_HOP_REQTIMEOUT_REGEX = "([0-9]+)\\s{1,}\\*\\s{1,}\\*\\s{1,}\\*\\s{1,}Request\\stimed\\sout.+";

    /**
     * A literal tab must sit between the leading number and "Destination", and trimming the line
     * does not remove it. Group 1 is the elapsed milliseconds.
     */
    private static final String WIN_DEST_REACHED_REGEX = "[0-9]+\\tDestination\\sReached\\sin\\s([0-9]+)\\sms\\.\\sConnection\\sestablished\\sto\\s(([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5]))";
    
    /**
     * There are four alternatives, each with its own groups. In order: hop, name, IP, up to three
     * RTTs (groups 1-6); hop, "* *", name, IP, one RTT (7-10); hop, "*", name, IP, "*", one RTT
     * (11-14); hop, name, IP, "* *", one RTT (15-18). The hop loop depends on these start indices
     * 1, 7, 11 and 15.
     */
    private static final String LINUX_HOP_REGEX = "(\\d+)\\s+(?:\\*\\s+)?(?:\\*\\s+)?([\\w.-]+)\\s+\\((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\)\\s+(\\d+\\.\\d+)\\s*ms\\s+(?:(\\d+\\.\\d+)\\s*ms)?\\s*(?:\\*\\s*)?(?:(\\d+\\.\\d+)\\s*ms)?(?:\\s+\\*)?|(\\d+)\\s+\\*\\s+\\*\\s+([\\w.-]+)\\s+\\((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\)\\s+(\\d+\\.\\d+)\\s*ms|(\\d+)\\s+\\*\\s+([\\w.-]+)\\s+\\((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\)\\s+\\*\\s+(\\d+\\.\\d+)\\s*ms|(\\d+)\\s+([\\w.-]+)\\s+\\((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\)\\s+\\*\\s+\\*\\s+(\\d+\\.\\d+)\\s*ms";
    /**
     * This mirrors LINUX_HOP_REGEX without the name, so the alternatives start at groups 1, 6, 9
     * and 12. The first alternative carries IP and three RTTs; each other carries IP and one RTT.
     */
    private static final String LINUX_HOP_REGEX_2 = "(\\d+)\\s+(?:\\*\\s+)?(?:\\*\\s+)?(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+(\\d+\\.\\d+)\\s*ms\\s+(?:(\\d+\\.\\d+)\\s*ms)?\\s*(?:\\*\\s*)?(?:(\\d+\\.\\d+)\\s*ms)?(?:\\s+\\*)?|(\\d+)\\s+\\*\\s+\\*\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+(\\d+\\.\\d+)\\s*ms|(\\d+)\\s+\\*\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+\\*\\s+(\\d+\\.\\d+)\\s*ms|(\\d+)\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+\\*\\s+\\*\\s+(\\d+\\.\\d+)\\s*ms";

    /**
     * Group 1 is the target as typed, group 2 the resolved IP inside the parentheses, group 3 the
     * hop limit and group 4 the packet size.
     */
    private static final String LIN_DEST_IP_REGEX = "^traceroute to (\\S+) \\((\\S+)\\), (\\d+) hops max, (\\d+) byte packets$";
    private static final String LIN_DEST_IP_REGEX_CASE_2 = "^traceroute to (\\S+) \\((\\S+)\\), (\\d+) hops max$";
    private static final String LIN_HOP_REQTIMEOUT_REGEX = "^\\s*\\d+\\s+\\*\\s+\\*\\s+\\*$";
    
    /**
     * Compiling once at class load means each parse only creates Matchers. Pattern objects are
     * immutable and can be shared across threads, while the Matchers built in parseOutput stay
     * local to one call.
     */
    private static final Pattern WIN_ARP_ERROR_PATTERN = Pattern.compile(WIN_ARP_ERROR_REGEX);
    private static final Pattern WIN_SEND_ERROR_PATTERN = Pattern.compile(WIN_SEND_ERROR_REGEX);
    private static final Pattern WIN_DEST_IP_PATTERN = Pattern.compile(WIN_DEST_IP_REGEX);
    private static final Pattern WIN_DEST_IP_PATTERN_RT = Pattern.compile(WIN_DEST_IP_REGEX_RT);
    private static final Pattern WIN_DEST_IP_PATTERN_RT_WITH_DNS = Pattern.compile(WIN_DEST_IP_REGEX_RT_WITH_DNS);
    private static final Pattern WIN_DEST_IP_PATTERN_RT_WITH_DNS_2 = Pattern.compile(WIN_DEST_IP_REGEX_RT_WITH_DNS_2);
    private static final Pattern WIN_HOP_PATTERN = Pattern.compile(WIN_HOP_REGEX);
    private static final Pattern WIN_HOP_PATTERN_RT_DNS = Pattern.compile(WIN_HOP_REGEX_RT_DNS);
    private static final Pattern WIN_HOP_REQTIMEOUT_PATTERN = Pattern.compile(WIN_HOP_REQTIMEOUT_REGEX);
    private static final Pattern WIN_DEST_REACHED_PATTERN = Pattern.compile(WIN_DEST_REACHED_REGEX);
    private static final Pattern LIN_DEST_IP_PATTERN = Pattern.compile(LIN_DEST_IP_REGEX, Pattern.MULTILINE);
    private static final Pattern LIN_DEST_IP_PATTERN_CASE_2 = Pattern.compile(LIN_DEST_IP_REGEX_CASE_2, Pattern.MULTILINE);
    
    private static final Pattern LINUX_HOP_REGEX_HOP_PATTERN = Pattern.compile(LINUX_HOP_REGEX);
    
	private static final Pattern LINUX_HOP_REGEX_HOP_PATTERN_2 = Pattern.compile(LINUX_HOP_REGEX_2);

	private static final Pattern LIN_HOP_REQTIMEOUT_PATTERN = Pattern.compile(LIN_HOP_REQTIMEOUT_REGEX);
    
    /**
     * Parses one trace run into hop details and destination details, which it adds to
     * traceTCPCMDOutput. Every hop and the destination get requestID. Returns false when the
     * destination was not reached; then at least one hop must have been parsed, or
     * TraceTCPParserException is thrown.
     */
    public static boolean parseOutput(int requestID, String cmdOutput,TraceTCPCMDOutput traceTCPCMDOutput, NetworkPathDetails pathDetails, String deviceName) throws TraceTCPError,TraceTCPParserException {
        
        OpManagerLogger.printLog(4, "TraceTCPParser.parseOutput: CMD OUTPUT: "+cmdOutput+" deviceName :: "+deviceName);
        
        // A blank or whitespace-only output still yields one empty line. No header pattern matches
        // it, so the parse fails at the destination check unless Linux mtr mode is active.
        String [] lines = cmdOutput.trim().split("\\r?\\n");
        
        TraceTCPDestDetails destDetails=null;
      
        String firstLine = lines[0].trim();

        // This stays false unless the server runs Linux and a device name is given. When true,
        // Windows-style output from that device's agent is parsed with the Windows patterns.
        boolean iswindowsagent = false;
        if(TraceTCPUtil.isLinux &&deviceName!=null)
        {
        	OpManagerObject deviceObj = APIUtil.getInstance().getMO(deviceName);	
        	iswindowsagent = deviceObj != null && "MON-AGENT".equals(deviceObj.getAgentType()) && "Microsoft".equalsIgnoreCase(OpManagerUtil.getVendorName(deviceName));
        	OpManagerLogger.printLog(4, "TraceTCPParser.parseOutput: iswindowsagent :: "+iswindowsagent);
        }
        
        if(TraceTCPUtil.isLinux && !iswindowsagent) {
           
        	// Only tracert mode reads a text header on Linux. In mtr mode the destination is built
        	// later from the JSON, which is why the check after the header parsing exempts Linux
        	// with mtr.
        	if(NetworkPathConstants.POLL_USING_TRACERT) {
        		Matcher destIPMatcher = LIN_DEST_IP_PATTERN.matcher(firstLine);
        		Matcher destIPMatcherCase2 = LIN_DEST_IP_PATTERN_CASE_2.matcher(firstLine);
        		// The header that includes the packet size is tried first. Both variants take the
        		// IP from group 2 and the name as typed from group 1.
        		if(destIPMatcher.matches()){
        			String destinationIP = destIPMatcher.group(2);
        			destDetails = new TraceTCPDestDetails(destinationIP);
        			destDetails.setRequestID(requestID);
        			destDetails.setDNSName(destIPMatcher.group(1));
        		}else if (destIPMatcherCase2.matches()) {
        			String destinationIP = destIPMatcherCase2.group(2);
        			destDetails = new TraceTCPDestDetails(destinationIP);
        			destDetails.setRequestID(requestID);
        			destDetails.setDNSName(destIPMatcherCase2.group(1));
				}
        	}	
                
        }else {
                
            // Both error checks run before any header parsing, so a send or ARP failure raises
            // TraceTCPError rather than a parse exception.
            Matcher arpErrorMatch = WIN_ARP_ERROR_PATTERN.matcher(firstLine);
            if(arpErrorMatch.matches()){
                String errorMessage = arpErrorMatch.group(1);
                OpManagerLogger.printLog(1, "TraceTCPParser.parseOutput: ARP ERROR: "+errorMessage+", CMD OUTPUT: "+cmdOutput);
                throw new TraceTCPError(errorMessage);
            }

            Matcher sendErrorMatch = WIN_SEND_ERROR_PATTERN.matcher(firstLine);
            if(sendErrorMatch.matches()){
                String errorMessage = sendErrorMatch.group(1);
                OpManagerLogger.printLog(1, "TraceTCPParser.parseOutput: SEND ERROR: "+errorMessage+", CMD OUTPUT: "+cmdOutput);
                throw new TraceTCPError(errorMessage);
            }

            // matches() needs the whole line, and this pattern needs a dotted IP straight after
            // "to", then a bracketed name and a port. Other headers fall through to the tracert
            // patterns below.
            Matcher destIPMatcher = WIN_DEST_IP_PATTERN.matcher(firstLine);
            if(destIPMatcher.matches()){
            	String destinationIP = destIPMatcher.group(1);
            	destDetails = new TraceTCPDestDetails(destinationIP);
                destDetails.setRequestID(requestID);
                destDetails.setDNSName(destIPMatcher.group(2));
            }
            
            // fall back to the tracert header formats
            if(destDetails == null){
            	// The name-first header with trailing text is tried, then the one ending at the
            	// bracket.
            	destIPMatcher = WIN_DEST_IP_PATTERN_RT_WITH_DNS.matcher(firstLine);
                if(destIPMatcher.matches()){
                	String destinationIP = destIPMatcher.group(2);
                	destDetails = new TraceTCPDestDetails(destinationIP);
                    destDetails.setRequestID(requestID);
                    destDetails.setDNSName(destIPMatcher.group(1)); // DNS NAME
                    OpManagerLogger.printLog(1, "TraceTCPParser.parseOutput: tracert destination dnsname "+destDetails.getDestinationDNSName()+", ipaddress "+destinationIP);
                }
            }
            
            if(destDetails == null){
            	destIPMatcher = WIN_DEST_IP_PATTERN_RT_WITH_DNS_2.matcher(firstLine);
                if(destIPMatcher.matches()){
                	String destinationIP = destIPMatcher.group(2);
                	destDetails = new TraceTCPDestDetails(destinationIP);
                    destDetails.setRequestID(requestID);
                    destDetails.setDNSName(destIPMatcher.group(1)); // DNS NAME
                    OpManagerLogger.printLog(1, "TraceTCPParser.parseOutput: tracert destination dnsname "+destDetails.getDestinationDNSName()+", ipaddress "+destinationIP);
                }
            }
            
            // This catch-all must stay last. Its .+ branch also accepts the port header, which
            // would store the IP as the name instead of the bracketed name that
            // WIN_DEST_IP_PATTERN captures.
            if(destDetails == null){
            	destIPMatcher = WIN_DEST_IP_PATTERN_RT.matcher(firstLine);
                if(destIPMatcher.matches()){
                	String destinationIP = destIPMatcher.group(1);
                	destDetails = new TraceTCPDestDetails(destinationIP);
                    destDetails.setRequestID(requestID);
                    // This header format has no name group, so the IP doubles as the name.
                    destDetails.setDNSName(destinationIP); // IPADDRESS
                    OpManagerLogger.printLog(1, "TraceTCPParser.parseOutput: tracert destination ipaddress "+destinationIP);
                }
            }
        }
        
        // From here on destDetails is non-null in every path that uses it, except Linux mtr mode,
        // which builds its own record.
        if( (destDetails==null) && !(TraceTCPUtil.isLinux && NetworkPathConstants.POLL_USING_MTR)){
            OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: Not able to parse command output. New Pattern: "+cmdOutput);
            OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: Not able to parse command output. New Pattern: First Line "+firstLine);
            throw new TraceTCPParserException("Not able to parse command output. New Pattern");
        }

        if(TraceTCPUtil.isLinux && !iswindowsagent) {

        	if(NetworkPathConstants.POLL_USING_TRACERT) {
        		// Index 0 is the header, so hop parsing starts at 1 and runs through the last
        		// line.
        		for(int i=1; i < lines.length; i++){
        			String line = lines[i].trim();
        			line = line.replaceAll("\\<", ""); // strip '<' markers from the hop line
        			OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: Hop response "+line);

        			Matcher hopMatcher = LINUX_HOP_REGEX_HOP_PATTERN.matcher(line);
        			if(hopMatcher.matches()){
        				String hopNumber = hopMatcher.group(1);
        				String rtt1 = null, rtt2 = null, rtt3 = null; 

        				// These are the group positions of the first alternative; they change only
        				// when that alternative did not match.
        				int dnsIndex = 2, ipIndex = 3, rtt1Index = 4, rtt2Index = 5, rtt3Index = 6;

        				// first alternative did not match; find the alternative that did and shift the group indices
        				if (hopNumber == null) {
        					// Because matches() succeeded, exactly one alternative supplied
        					// groups. The first non-null hop-number group at 7, 11 or 15
        					// identifies it, and name, IP and RTT sit at offsets +1, +2 and +3
        					// from it.
        					int[] indices = {7, 11, 15};
        					for (int index = 0; index < indices.length; index++) {
        						hopNumber = hopMatcher.group(indices[index]);
        						if (hopNumber != null) {
        							dnsIndex = indices[index] + 1;
        							ipIndex = indices[index] + 2;
        							rtt1Index = indices[index] + 3;
        							// Alternatives 2-4 capture a single RTT, so the second and
        							// third RTT slots are disabled.
        							rtt2Index = -1; 
        							rtt3Index = -1;
        							break;
        						}
        					}
        				}

        				if (rtt1Index != -1) rtt1 = hopMatcher.group(rtt1Index);
        				if (rtt2Index != -1) rtt2 = hopMatcher.group(rtt2Index);
        				if (rtt3Index != -1) rtt3 = hopMatcher.group(rtt3Index);

        				String hopIPAddress = hopMatcher.group(ipIndex);
        				String dnsName = hopMatcher.group(dnsIndex);

        				if(hopNumber != null && (rtt1 != null || rtt2 != null || rtt3 != null)){
        					// A hop whose IP equals the header IP is treated as the destination.
        					// Its RTTs go to destDetails and no hop record is added.
        					if(destDetails.getDestinationIP().equals(hopIPAddress)){

        						destDetails.totalPacketCount = 0;
        						destDetails.packetLossCount = 0;

        						// RTTs are rounded up to whole milliseconds: "1.234" becomes "2"
        						// and "0.050" becomes "1". The regex guarantees the digits.digits
        						// form, so parseDouble receives a valid number.
        						if(rtt1 != null) destDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt1)));
        						if(rtt2 != null) destDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt2)));
        						if(rtt3 != null) destDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt3)));

        						OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: tracert destination reached "+hopIPAddress);
        					}else{
        						TraceTCPHopDetails hopDetails = new TraceTCPHopDetails(hopIPAddress);
        						hopDetails.setRequestID(requestID);
        						// The hop number is the line's position after the header, not the
        						// captured number. The two agree only when every hop takes exactly
        						// one line.
        						hopDetails.setHopNumber(i);

        						if(rtt1 != null) hopDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt1)));
        						if(rtt2 != null) hopDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt2)));
        						if(rtt3 != null) hopDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt3)));

        						hopDetails.setDNSName(dnsName);
        						traceTCPCMDOutput.addHopDetails(hopDetails);
        					}
        				}else{
        					OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: New Pattern: "+line);
        				}
        			}else {
        				// hop lines that carry only an IP address, without a DNS name
        				hopMatcher = LINUX_HOP_REGEX_HOP_PATTERN_2.matcher(line);
        				if(hopMatcher.matches()){
        					String hopNumber = hopMatcher.group(1);
        					String rtt1 = null, rtt2 = null, rtt3 = null; 

        					// In this pattern the IP directly follows the hop number, so every
        					// index is one lower than in the name-bearing pattern.
        					int ipIndex = 2, rtt1Index = 3, rtt2Index = 4, rtt3Index = 5;

        					if (hopNumber == null) {
        						int[] indices = {6, 9, 12};
        						for (int index = 0; index < indices.length; index++) {
        							hopNumber = hopMatcher.group(indices[index]);
        							if (hopNumber != null) {
        								ipIndex = indices[index] + 1;
        								rtt1Index = indices[index] + 2;
        								rtt2Index = -1; 
        								rtt3Index = -1;
        								break;
        							}
        						}
        					}

        					if (rtt1Index != -1) rtt1 = hopMatcher.group(rtt1Index);
        					if (rtt2Index != -1) rtt2 = hopMatcher.group(rtt2Index);
        					if (rtt3Index != -1) rtt3 = hopMatcher.group(rtt3Index);

        					String hopIPAddress = hopMatcher.group(ipIndex);

        					if(hopNumber != null && (rtt1 != null || rtt2 != null || rtt3 != null)){
        						if(destDetails.getDestinationIP().equals(hopIPAddress)){

        							destDetails.totalPacketCount = 0;
        							destDetails.packetLossCount = 0;

        							if(rtt1 != null) destDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt1)));
        							if(rtt2 != null) destDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt2)));
        							if(rtt3 != null) destDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt3)));

        							OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: tracert destination reached "+hopIPAddress);
        						}else{
        							TraceTCPHopDetails hopDetails = new TraceTCPHopDetails(hopIPAddress);
        							hopDetails.setRequestID(requestID);
        							hopDetails.setHopNumber(i);

        							if(rtt1 != null) hopDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt1)));
        							if(rtt2 != null) hopDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt2)));
        							if(rtt3 != null) hopDetails.setRTTValue(""+(int)Math.ceil(Double.parseDouble(rtt3)));

        							// No name is captured in this format, so the IP is stored as
        							// the name.
        							hopDetails.setDNSName(hopIPAddress);
        							traceTCPCMDOutput.addHopDetails(hopDetails);
        						}
        					}else{
        						OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: New Pattern: "+line);
        					}
        				}else {
        					Matcher timedOutMatcher = LIN_HOP_REQTIMEOUT_PATTERN.matcher(line);
        					// A line of only three stars becomes a hop with no IP, numbered by
        					// line position. Lines matching none of the three patterns are skipped
        					// silently.
        					if(timedOutMatcher.matches()){
        						TraceTCPHopDetails hopDetails = new TraceTCPHopDetails();
        						hopDetails.setRequestID(requestID);
        						hopDetails.setHopNumber(i);
        						traceTCPCMDOutput.addHopDetails(hopDetails);
        					}
        				}
        			}

        		}
        	}
            else if (NetworkPathConstants.POLL_USING_MTR) {
        		// The raw text is checked before JSON parsing, so this failure raises
        		// TraceTCPParserException and not a JSON error.
        		if (cmdOutput.contains("Failed to resolve host")) {
                    throw new TraceTCPParserException("Failed to resolve host");
				}
        		
        		// The report must have the form report.hubs[], where each hub has host, Best, Wrst
        		// and Loss%. A missing key makes org.json throw, and a number that is not a
        		// BigDecimal fails the casts with ClassCastException.
        		JSONObject output = new JSONObject(cmdOutput);
        		JSONObject report = (JSONObject) output.get("report");
        		JSONArray jsonArray = (JSONArray) report.get("hubs");
        		if (jsonArray != null && !jsonArray.isEmpty()) {
        			int size = jsonArray.length();
        			for (int i = 0; i < size; i++) {
        				JSONObject hop = (JSONObject) jsonArray.get(i);
        				// Hop numbers come from array position, starting at 1.
        				int hopNumber = i + 1;
            			String hopIPAddress = (String)hop.get("host");
            			// Best and worst RTT are rounded up to whole milliseconds, for example
            			// 0.35 becomes "1" and 12.0 becomes "12". Loss% is truncated, so 33.3
            			// becomes 33.
            			String bestRTT = "" + (int) Math.ceil(((BigDecimal)hop.get("Best")).doubleValue());
            			String worstRTT = "" + (int) Math.ceil(((BigDecimal)hop.get("Wrst")).doubleValue());
            			int loss = ((BigDecimal)hop.get("Loss%")).intValue();
            			
            			// A host of "???" marks a hub that gave no reply; such hubs become hops
            			// without an IP.
            			boolean isTimedOutHop = "???".equalsIgnoreCase(hopIPAddress);
            			// The last hub is taken as the destination whenever it replied, and its IP
            			// becomes the destination IP. If the last hub is "???", it is added as a
            			// timed-out hop and destDetails stays null until the fallback below.
            			if ((i == (size - 1)) && !isTimedOutHop) {
                			destDetails = new TraceTCPDestDetails(hopIPAddress);
                			destDetails.setDNSName(hopIPAddress);
                			destDetails.setRequestID(requestID);
                			
                			// Only two loss values record anything. At 0, both best and worst RTT
                			// are added. At 50, only best is added, with 2 packets sent and 1
                			// lost. Any other loss value sets no RTT and leaves the counters
                			// untouched.
                			if (loss == 0) {
                				destDetails.setRTTValue(bestRTT);
                        		destDetails.setRTTValue(worstRTT);
                			}
                			else if (loss == 50) {
                				destDetails.setRTTValue(bestRTT);
                				destDetails.totalPacketCount = 2;
                				destDetails.packetLossCount = 1;
                			}
                			
                    		OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: tracert destination reached "+hopIPAddress);
            			}
            			else {
            				TraceTCPHopDetails hopDetails;
            				if (isTimedOutHop) {
                				hopDetails = new TraceTCPHopDetails();
            				}
            				else {
                				hopDetails = new TraceTCPHopDetails(hopIPAddress);
                				if (loss == 0) {
                    				hopDetails.setRTTValue(bestRTT);
                    				hopDetails.setRTTValue(worstRTT);
                    			}
                    			else if (loss == 50) {
                    				hopDetails.setRTTValue(bestRTT);
                    				hopDetails.totalPacketCount = 2;
                    				hopDetails.packetLossCount = 1;
                    			}

                				hopDetails.setDNSName(hopIPAddress);
            				}
            				hopDetails.setRequestID(requestID);
							hopDetails.setHopNumber(hopNumber);
							traceTCPCMDOutput.addHopDetails(hopDetails);
            			}
        			}
        		}
        		
        		// If no destination hub was found, the configured destination is used without any
        		// RTT.
        		if (destDetails == null) {
        			String destination = pathDetails.getDestination();
        			destDetails = new TraceTCPDestDetails(destination);
        			destDetails.setDNSName(destination);
        			destDetails.setRequestID(requestID);
        		}
        	}
        }
        else {
            // The loop bound skips the final line, so a hop or destination line in that position
            // is never examined. An exact "Trace Complete." line earlier stops the loop.
            for(int i=1; i < lines.length-1; i++){
                    String line = lines[i].trim();
                    line = line.replaceAll("\\<", ""); // strip '<' markers from the hop line
                    OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: Hop response "+line);
                    // The '<' stripped above lets "<1 ms" match the digit group as "1 ms".
                    Matcher hopMatcher = WIN_HOP_PATTERN.matcher(line);
                    if(hopMatcher.matches()){

                            String hopNumber = hopMatcher.group(1);
                            String rtt1 = hopMatcher.group(2);
                            String rtt2 = hopMatcher.group(3);
                            String rtt3 = hopMatcher.group(4);
                            String hopIPAddress = hopMatcher.group(5);

                            // RTT strings go in unconverted, and a probe shown as "*" passes null.
                            if(destDetails.getDestinationIP().equals(hopIPAddress)){

                                destDetails.totalPacketCount = 0;
                                destDetails.packetLossCount = 0;

                                destDetails.setRTTValue(rtt1);
                                destDetails.setRTTValue(rtt2);
                                destDetails.setRTTValue(rtt3);

                                OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: tracert destination reached "+hopIPAddress);
                            }else{
                                TraceTCPHopDetails hopDetails = new TraceTCPHopDetails(hopIPAddress);
                                hopDetails.setRequestID(requestID);
                                // Windows hops use the printed hop number, unlike the Linux
                                // tracert path, which uses line position.
                                hopDetails.setHopNumber(Integer.parseInt(hopNumber));
                                hopDetails.setRTTValue(rtt1);
                                hopDetails.setRTTValue(rtt2);
                                hopDetails.setRTTValue(rtt3);
                                // Group 6 is null when the hop line has no bracketed name.
                                hopDetails.setDNSName(hopMatcher.group(6));
                                traceTCPCMDOutput.addHopDetails(hopDetails);
                            }
                    }else{
                            
                        hopMatcher = WIN_HOP_PATTERN_RT_DNS.matcher(line);
                        if(hopMatcher.matches()){

                        	String hopNumber = hopMatcher.group(1);
                            String rtt1 = hopMatcher.group(2);
                            String rtt2 = hopMatcher.group(3);
                            String rtt3 = hopMatcher.group(4);
                            // In this pattern the IP is group 6 and the name group 5, the reverse
                            // of WIN_HOP_PATTERN.
                            String hopIPAddress = hopMatcher.group(6);
                            
                            if(destDetails.getDestinationIP().equals(hopIPAddress)){

                                destDetails.totalPacketCount = 0;
                                destDetails.packetLossCount = 0;

                                destDetails.setRTTValue(rtt1);
                                destDetails.setRTTValue(rtt2);
                                destDetails.setRTTValue(rtt3);

                                OpManagerLogger.printLog(1,"TraceTCPParser.parseOutput: tracert destination reached "+hopIPAddress);
                            }else{
                                TraceTCPHopDetails hopDetails = new TraceTCPHopDetails(hopIPAddress);
                                hopDetails.setRequestID(requestID);
                                hopDetails.setHopNumber(Integer.parseInt(hopNumber));
                                hopDetails.setRTTValue(rtt1);
                                hopDetails.setRTTValue(rtt2);
                                hopDetails.setRTTValue(rtt3);
                                hopDetails.setDNSName(hopMatcher.group(5));
                                traceTCPCMDOutput.addHopDetails(hopDetails);
                            }
                        }else {
                            Matcher timedOutMatcher = WIN_HOP_REQTIMEOUT_PATTERN.matcher(line);
                            if(timedOutMatcher.matches()){
                                String hopNumber = timedOutMatcher.group(1);
                                TraceTCPHopDetails hopDetails = new TraceTCPHopDetails();
                                hopDetails.setRequestID(requestID);
                                hopDetails.setHopNumber(Integer.parseInt(hopNumber));
                                traceTCPCMDOutput.addHopDetails(hopDetails);
                            }else {
                                // Now trace route reached the destination
                                Matcher destinationMatcher = WIN_DEST_REACHED_PATTERN.matcher(line);
                                if(destinationMatcher.matches()){
                                    // The reached time is set only here, from the "Destination
                                    // Reached in N ms" line, and only in the Windows path.
                                    destDetails.setDestinationReachedTime(destinationMatcher.group(1));
                                }else if(line.equals("Trace Complete.")) {
                                    break;
                                }
                            }
                        }
                    }
            }
        }
        
        boolean destinationReachable = true;
            
        // An unreached destination is accepted only if at least one hop (timed-out hops included)
        // was parsed. It is then recorded as reached time "0" with 3 of 3 packets lost, and the
        // method returns false.
        if(!destDetails.isDestinationReached()){
            List<TraceTCPHopDetails> hopDetailsList = traceTCPCMDOutput.getAllHopDetailsList();
            if(hopDetailsList == null || hopDetailsList.isEmpty()){
                 throw new TraceTCPParserException("HOP Details list is Empty");
             }
            destDetails.setDestinationReachedTime("0");
            destDetails.totalPacketCount = 3;
            destDetails.packetLossCount = 3;
            destinationReachable = false;
        }
        
        // The destination record is stored in every path that returns normally, whether or not the
        // destination was reached.
        traceTCPCMDOutput.addDestinationDetails(destDetails);
        return destinationReachable;
    }


    
}
