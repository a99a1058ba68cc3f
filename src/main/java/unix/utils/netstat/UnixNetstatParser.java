package unix.utils.netstat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * <p />
 * Different versions of Unix netstat give the following output (DU):
 * <br />
 * <pre>
 * Active Internet connections
 *  Proto  Recv-Q Send-Q  Local Address          Foreign Address        (state)
 *  tcp       24      0  10.7.64.7.4109          203.0.113.17.80        ESTABLISHED
 *  tcp        0      0  localhost.3305          localhost.3312         ESTABLISHED
 * </pre>
 * <br />
 * On HP-UX the output differs and has local and remote address on separate lines:
 * <pre>
 * Active Internet connections
 * Proto Recv-Q Send-Q
 * Local Address
 * Remote Address
 * State
 * tcp        0      0  172.16.0.100.22
 *             203.0.113.36.3101
 *  ESTABLISHED,BOUND </pre>
 */
public class UnixNetstatParser extends NetstatParserBase {
    /**
     * Only rows that begin with tcp or udp are read, so headings and HP-UX continuation lines are
     * ignored. As a result, HP-UX rows split over several lines hold only three tokens and are
     * rejected by the count check.
     */
    @Override
    public NetstatLine[] parseNetstatOutput(ArrayList a_output) {
        NetstatLine[] ret_val = null;
        
        ArrayList results = new ArrayList();
        String line = null;
        
        for (Iterator ait = a_output.iterator(); ait.hasNext(); ) {
            line = (String) ait.next();
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.toLowerCase().startsWith("tcp") || line.toLowerCase().startsWith("udp")) {
                // If we are here then the line should be a connection
                // description.
                log.debug("Line to parse:" + line);
                NetstatLine struct = null;
                try {
                    StringTokenizer st = new StringTokenizer(line);
                    // Five tokens is a row without a state and six is one with a state. Any other
                    // count is logged and the row is skipped before a struct is created.
                    if (st.countTokens() != 5 && st.countTokens() != 6) {
                        log.warn("Unexpected line with incorrect number of tokens :" + line);                   
                        continue;
                    }
                    struct = new NetstatLine();
                    // The first three characters name the protocol, so "tcp4" and "udp6" map to
                    // "tcp" and "udp". This is safe because the line is already known to start
                    // with one of them.
                    struct.setProtocol(st.nextToken().substring(0, 3).toLowerCase());
                    try {
                        // The column order here is Recv-Q before Send-Q, the reverse of Solaris. A
                        // bad number is logged and left unset so the addresses are still read.
                        struct.setRecvq(st.nextToken());
                    } catch (NumberFormatException ne) {
                        log.warn("Badly formed Recvq in line:"
                                        + line);
                    }
                    try {
                        struct.setSendq(st.nextToken());        
                    } catch (NumberFormatException ne) {
                        log.warn("Badly formed Sendq in line:"
                                        + line);
                    }
                    try {
                        struct.setLocalAddrPort(st.nextToken());
                    } catch (IllegalArgumentException ie) {
                        log.warn("Badly formed local address/port in line:"
                                        + line);
                    }
                    try {
                        struct.setRemoteAddrPort(st.nextToken());
                    } catch (IllegalArgumentException ie) {
                        log.warn("Badly formed local address/port in line:"
                                        + line);
                    }
                    // The count check already allows for a missing sixth token, so the state is
                    // read only when it is present.
                    if (st.hasMoreTokens()) {
                        struct.setState(st.nextToken());
                    }
                } catch (NoSuchElementException nse) {
                    log.error("Unexpected line with insufficient number of tokens :"
                                    + line);
                    log.error("Exception message:" + nse.getMessage());
                }
                if (struct != null && struct.isNotEmpty()) {
                    log.debug("Parsed line:" + struct);
                    results.add(struct);
                } else {
                    log.debug("No struct build.");
                }
            }
        }
        
        // put results in return array and return
        ret_val = new NetstatLine[results.size()];
        for (int i = 0; i < results.size(); i++) {
            ret_val[i] = (NetstatLine) results.get(i);
        }
        
        return ret_val;
    }
}
