/*
 * Turns captured ss output lines into NetstatLine records. Each trimmed line that starts with tcp
 * or udp, in any case, is split on whitespace into exactly six fields: protocol, state, receive
 * queue, send queue, local address/port and remote address/port. These fields are passed to the
 * NetstatLine setters. A bad number or address only logs a warning and leaves that field null, so
 * a partly parsed line is still kept.
 */
package unix.utils.netstat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * SSCommandParser.java
 * Parses output of netstat type of command
 *
 */
public class SSCommandParser extends NetstatParserBase {



    public SSCommandParser() {
    }




	@Override
	public NetstatLine[] parseNetstatOutput(ArrayList output) {

		ArrayList results  = new ArrayList();
		Iterator ait;

		String line = null;
		ait = output.iterator();
		while(ait.hasNext()) {
			line = ((String) ait.next()).trim();
			if(line.length() == 0 ) continue;
			//Take only tcp udp lines
            if(line.toLowerCase().startsWith("tcp") ||
			   line.toLowerCase().startsWith("udp")){

				log.debug("Line to parse:"+line);
		        NetstatLine struct = null;
				try{
				StringTokenizer st = new StringTokenizer(line);
				int tokens= st.countTokens();
				// Any count other than six skips the line, so the fixed field order below always
				// matches.
				if ( tokens != 6 ) {
				    log.warn("Unexpected line with incorrect number of tokens :"+line);
				    continue;
				}
			       /*
				 *  1st = Protocol
				 *  2nd = State
				 *  3rd = Recv-Q
				 *  4th = Send-Q
				 *  5th = Local address/port
				 *  6th = Remote address/port
				 */
				String protocol = st.nextToken();
				String state = st.nextToken();
				String recvQ = st.nextToken();
				String sendQ = st.nextToken();
				String localAddress = st.nextToken();
				String remoteAddress = st.nextToken();

				struct = new NetstatLine();
				struct.setProtocol(protocol);
				struct.setState(state);
				try{
					struct.setRecvq(recvQ);
				} catch(NumberFormatException ne) {
				    log.warn("Badly formed Recvq in line:"+line);
				}
				try {
	                struct.setSendq(sendQ);
				} catch(NumberFormatException ne) {
					log.warn("Badly formed Sendq in line:"+line);
				}
				try {
				    struct.setLocalAddrPort(localAddress);
				} catch(IllegalArgumentException ie) {
					log.warn("Badly formed local address/port in line:"+line);
				}
				try {
				   struct.setRemoteAddrPort(remoteAddress);
				} catch(IllegalArgumentException ie) {
					log.warn("Badly formed local address/port in line:"+line);
				}
				}catch(NoSuchElementException nse){
					log.error("Unexpected line with insufficient number of tokens :"+line);
					log.error("Exception message:"+nse.getMessage());
				}
				// A record is kept only when it was created and at least one of its fields got a
				// value.
				if(struct != null && struct.isNotEmpty()){
					log.debug("Parsed line:"+struct);
					results.add(struct);
				}else{
					log.debug("No struct build.");
				}
			}
		}
		// The raw list is copied into a typed array; input with no matching lines gives an empty
		// array, not null.
		NetstatLine[] ret_val = new NetstatLine[results.size()];
		for(int i= 0; i < results.size(); i++)
			ret_val[i] = (NetstatLine) results.get(i);

		return ret_val;
	}
}
