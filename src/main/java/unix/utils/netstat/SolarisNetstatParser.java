package unix.utils.netstat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * 
 * <p />
 * Different versions of Solaris <i>netstat</i> give the following output:
 * <p />
 * Output on localhost:<br />
 * <pre>
 * TCP: IPv4
 * Local Address        Remote Address    Swind  Send-Q  Rwind  Recv-Q    State
 * -------------------- -------------------- ----- ------ ----- ------ -----------
 * *.631                *.*                      0      0  49152      0 LISTEN
 * localhost.*          localhost.*              0      0  49152      0 UNBOUND
 * *.*                  *.*                      0      0  49152      0 IDLE
 * </pre>
 * Output on OpenSolaris:
 * <pre>
 * TCP: IPv4
 *    Local Address        Remote Address    Swind Send-Q Rwind Recv-Q    State
 * -------------------- -------------------- ----- ------ ----- ------ -----------
 *       127.0.0.1.2936       127.0.0.1.2936  49152      0 49152      0 TIME_WAIT
 * 
 * UDP: IPv4
 *    Local Address        Remote Address Swind Send-Q Rwind. Recv-Q    State
 * -------------------- -------------------- ----- ------ -----. ------ -------
 *       127.0.0.1.18602     127.0.0.1.18601  49152 49152      0      0 Idle
 *       127.0.0.1.68              127.0.0.1.1023   1024   1024      0 Idle
 *       127.0.0.1.55458    127.0.0.1.2048  49152      0.49152      0 Idle
 * 
 * SCTP: IPv4
 * Local              Remote
 * Address              Port  Address              Port       Swind Rwind Sstrs Rstrs Stack Fl State
 * 127.0.0.1            33010 203.0.113.11         35302          0 65536    10    10 TCP  -- TO_ESTABLISHED
 * 127.0.0.1            48724 203.0.113.12         47290          0 65536    10    10 TCP  -- TO_ESTABLISHED
 * 127.0.0.1            44107 172.16.122.118       38604          0 65536    10    10 TCP  -- COOKIE_WAIT
 * 127.0.0.1            51587 203.0.113.13         12637          0 65536    10    10 TCP  -- COOKIE_WAIT
 * 172.16.122.123       61759 203.0.113.14         39059          0 49152    10    10 STCP -- TO_ESTABLISHED
 * 172.16.122.123       49791 203.0.113.15         35976          0 49152    10    10 STCP -- TO_ESTABLISHED
 * 172.16.122.123       49717 203.0.113.16         23932          0 49152    10    10 STCP -- COOKIE_WAIT
 * localhost.*          localhost.*                   0 49152      0      0 BOUND
 *
 * </pre>
 */
public class SolarisNetstatParser extends NetstatParserBase {
    /**
     * Turns Solaris netstat output into one NetstatLine per connection row. Section headers set
     * the protocol for the rows after them; rows seen before any header are logged and dropped. A
     * null list element would throw from trim, and an empty input gives an empty array, never
     * null.
     */
    @Override
    public NetstatLine[] parseNetstatOutput(ArrayList a_output) {
        NetstatLine[] ret_val = null;
        
        ArrayList results = new ArrayList();
        String line = null;
        String current_protocol = null;
        
        for (Iterator ait = a_output.iterator(); ait.hasNext(); ) {
            line = (String) ait.next();
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            String lcline = line.toLowerCase();
            // Column headings start with the word "local" (the SCTP heading's second line with
            // "address") and rule lines with "-", so none is taken for a connection row; an
            // address such as "localhost.*" is not a heading.
            if (lcline.startsWith("-") || lcline.startsWith("local ") || lcline.startsWith("address ")) {
                // skip headings and separating lines
                continue;
            }
            // Only the protocol word is checked, so "TCP: IPv4" and "TCP: IPv6" both switch to the
            // TCP parser and the address family is not recorded.
            if (lcline.startsWith("tcp")) {
                current_protocol = "tcp";
                log.debug(lcline + " - "
                                + current_protocol + " section start");
                continue;
            }
            if (lcline.startsWith("udp")) {
                current_protocol = "udp";
                log.debug(lcline + " - "
                                + current_protocol + " section start");
                continue;
            }
            if (lcline.startsWith("sctp")) {
                current_protocol = "sctp";
                log.debug(lcline + " - "
                                + current_protocol + " section start");
                continue;
            }
            // If we are here then the line should be a connection
            // description.
            log.debug("Connection line to parse:" + line);
            NetstatLine struct = null;
            // The == tests hold because current_protocol is only ever set from these same string
            // literals, which Java interns; a protocol value built any other way would never
            // match.
            if (current_protocol == "tcp") {
                struct = parseTCPline(line);
            } else if (current_protocol == "udp") {
                struct = parseUDPline(line);
            } else if (current_protocol == "sctp") {
                struct = parseSCTPline(line);
            } else {
                log.warn(
                                "Connection line not parsed due to lack of current protocol ("
                                                + current_protocol + ")");
            }
            // A struct is kept only when it exists and isNotEmpty says it holds data, so rows that
            // fail early are dropped rather than returned half filled.
            if (struct != null && struct.isNotEmpty()) {
                log.debug("Parsed line:" + struct);
                results.add(struct);
            } else {
                log.debug("No struct build.");
            }
        }
        
        // put results in return array and return
        ret_val = new NetstatLine[results.size()];
        // Copies the raw list into a typed array, keeping the order of the input rows.
        for (int i = 0; i < results.size(); i++) {
            ret_val[i] = (NetstatLine) results.get(i);
        }
        
        return ret_val;
    }
    
    /**
     * Reads local address, remote address and state, the last column. The parser may return a
     * partly filled line, or null if the first token is missing, and leaves it to the caller to
     * discard.
     */
    protected NetstatLine parseUDPline(String a_line) {
        NetstatLine ret_val = null;
        
        try {
            StringTokenizer st = new StringTokenizer(a_line);
            /*
             * parse tokens The first token is the local address:port, separated
             * by a '.' character. For the port number an '*' is used to
             * indicate no port. the second token is the remote address:port,
             * separated by a '.' character. The last token is the state; rows
             * with Swind, Send-Q, Rwind and Recv-Q columns hold them before it.
             */
            ret_val = new NetstatLine();
            ret_val.setProtocol("udp");
            try {
                ret_val.setLocalAddrPort(st.nextToken());
            } catch (IllegalArgumentException ie) {
                log.warn("Badly formed local address/port in line:"
                                + a_line);
            }
            // This token is held in a variable so it can be reused as the state if it turns out
            // not to be an address.
            String next_token = st.nextToken();
            try {
                // If the second token is not a valid address it is taken as the state, which copes
                // with rows that have no remote address. If it is a valid address but no third
                // token follows, NoSuchElementException leaves the line with addresses and no
                // state.
                ret_val.setRemoteAddrPort(next_token);
                // ok. The tokens so far have been address and port lines.
                // The line state is the last token
                String state = st.nextToken();
                while (st.hasMoreTokens()) {
                    state = st.nextToken();
                }
                ret_val.setState(state);
            } catch (IllegalArgumentException ie) {
                // The line with the remote addr:port might be missing
                // make this the state line
                ret_val.setState(next_token);
            }
        } catch (NoSuchElementException nse) {
            log.error("Unexpected line with insufficient number of tokens :"
                            + a_line);
            log.error("Exception message:" + nse.getMessage());
        }
        
        return ret_val;
    }
    
    /**
     * Expects seven whitespace separated columns: local, remote, Swind, Send-Q, Rwind, Recv-Q,
     * state. A bad address or number is logged and left unset so the rest of the row is still
     * read, but a missing column before the state ends the parse at that point.
     */
    protected NetstatLine parseTCPline(String a_line) {
        NetstatLine ret_val = null;
        
        try {
            StringTokenizer st = new StringTokenizer(a_line);
            /*
             * parse tokens The first token is the local address:port, separated
             * by a '.' character. For the port number an '*' is used to
             * indicate no port. the second token is the remote address:port,
             * separated by a '.' character, an '*' is used to indicate no port
             * The third token is the Swind line. The fourth token is the Send-Q
             * line. The fifth token is the Rwind line. The sixth token is the
             * Recv-Q line. The seventh token is the state.
             */
            ret_val = new NetstatLine();
            ret_val.setProtocol("tcp");
            try {
                ret_val.setLocalAddrPort(st.nextToken());
            } catch (IllegalArgumentException ie) {
                log.warn("Badly formed local address/port in line:"
                                + a_line);
            }
            try {
                ret_val.setRemoteAddrPort(st.nextToken());
            } catch (IllegalArgumentException ie) {
                log.warn("Badly formed local address/port in line:"
                                + a_line);
            }
            try {
                ret_val.setSwind(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Swind in line:"
                                + a_line);
            }
            try {
                ret_val.setSendq(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Sendq in line:"
                                + a_line);
            }
            try {
                ret_val.setRwind(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Rwind in line:"
                                + a_line);
            }
            try {
                ret_val.setRecvq(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Recvq in line:"
                                + a_line);
            }
            // ok. The first 6 tokens have been read, the 7th should be
            // the connection state. It is possible, however, that this
            // token is not present as might be the case for netstat lines
            // with UNBOUND state
            if (st.hasMoreTokens()) {
                ret_val.setState(st.nextToken());
            }
            
        } catch (NoSuchElementException nse) {
            log.error("Unexpected line with insufficient number of tokens :"
                            + a_line);
            log.error("Exception message:" + nse.getMessage());
        }
        
        return ret_val;
    }

    /**
     * Reads the same first six columns as TCP, then a streams column and the state. In the SCTP
     * sample the address and port are separate tokens, so these positions are taken as they come
     * and the setters reject any token they cannot use.
     */
    protected NetstatLine parseSCTPline(String a_line) {
        NetstatLine ret_val = null;
        
        try {
            StringTokenizer st = new StringTokenizer(a_line);
            /*
             * parse tokens The first token is the local address:port, separated
             * by a '.' character. For the port number an '*' is used to
             * indicate no port. the second token is the remote address:port,
             * separated by a '.' character, an '*' is used to indicate no port
             * The third token is the Swind line. The fourth token is the Send-Q
             * line. The fifth token is the Rwind line. The sixth token is the
             * Recv-Q line. The seventh token is the streams I/O and the eighth
             * token is the state.
             */
            ret_val = new NetstatLine();
            ret_val.setProtocol("sctp");
            try {
                ret_val.setLocalAddrPort(st.nextToken());
            } catch (IllegalArgumentException ie) {
                log.warn("Badly formed local address/port in line:"
                                + a_line);
            }
            try {
                ret_val.setRemoteAddrPort(st.nextToken());
            } catch (IllegalArgumentException ie) {
                log.warn("Badly formed local address/port in line:"
                                + a_line);
            }
            try {
                ret_val.setSwind(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Swind in line:"
                                + a_line);
            }
            try {
                ret_val.setSendq(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Sendq in line:"
                                + a_line);
            }
            try {
                ret_val.setRwind(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Rwind in line:"
                                + a_line);
            }
            try {
                ret_val.setRecvq(st.nextToken());
            } catch (NumberFormatException ne) {
                log.warn("Badly formed Recvq in line:"
                                + a_line);
            }
            // Unlike the TCP parser these two reads are required; if they are missing,
            // NoSuchElementException leaves the fields set so far and no state.
            ret_val.setStarsIO(st.nextToken());
            ret_val.setState(st.nextToken());
            
        } catch (NoSuchElementException nse) {
            log.error("Unexpected line with insufficient number of tokens :"
                            + a_line);
            log.error("Exception message:" + nse.getMessage());
        }
        
        return ret_val;
    }

}
