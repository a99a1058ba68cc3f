package unix.utils.netstat;

import java.util.StringTokenizer;

/**
 * One parsed connection line; any field left unset by the parser stays null.
 */
public class NetstatLine {
    public final static String TCP = "tcp";
    public final static String UDP = "udp";
    public final static String SCTP = "sctp";

	protected String  proto = null;
	protected Integer recvq = null;
	protected Integer sendq = null;
	protected String  localAddr = null;
	protected String  localPort = null;
	protected String  remoteAddr = null;
	protected String  remotePort = null;
	protected String  state = null;

	// The following values are SunOS specific
	// and do not occur on other systems (null)

	protected Integer rwind = null;
	protected Integer swind = null;
	protected String  starsio = null;

	public NetstatLine() {

	}


	/**
	 * tell if this object contains data
	 *
	 * @return boolean
	 */
	public boolean isNotEmpty() {
            // True when at least one field was set, so a line whose every setter failed is treated
            // as empty.
            return proto != null ||
                               recvq != null ||
                               sendq != null ||
                               localAddr != null ||
                               localPort != null ||
                               remoteAddr != null ||
                               remotePort != null ||
                               state != null ||
                               rwind != null ||
                               swind != null ||
                               starsio != null;
	}


	/**
	 * @param protocol
	 *            Unix raw protocol value
	 */
	public void setProtocol(String protocol) {
            // Only tcp and udp are folded to lower case; any other protocol text, including sctp,
            // is kept as given.
            if (NetstatLine.TCP.equalsIgnoreCase(protocol))
                proto = NetstatLine.TCP;
            else if (NetstatLine.UDP.equalsIgnoreCase(protocol))
                proto = NetstatLine.UDP;
            else
                proto = protocol;
	}


	public String getProtocol() {
		return proto;
	}


	/**
	 * This method sets both Local IP address and port.
	 *
	 * In Linux, the values are separated by a a colon (:) like this:
	 *							127.0.0.1:site, or
	 *							someword-server:8805, or
	 *							someword-server:site, or
	 *							:::*
	 *
	 * In AIX, the last dot (.) separates address and port.
	 *							203.0.113.73.*
	 *
	 * The problem is that not all information is separated by colon or dot.
	 * Some addresses can be in either format like this:
	 *							127.0.0.1 (i.e.dot separated, and we can't
	 *								   tell if the port is after dot,
	 *								   or is considered as the last bit
	 *								   of the IP address
	 *							other:888 (i.e. colon separated)
	 *							server:888 (i.e. colon separated)
	 *
	 * A value with only dots and exactly four parts is taken as an address without port.
	 * When both separators occur, the later one is used, unless the last dot lies
	 * between two letters (a resolved name), in which case the colon is used.
	 *
	 */
	public void setLocalAddrPort(String buf)
			throws IllegalArgumentException {
		// Find either, whichever is latest
		int	dot = buf.lastIndexOf('.');
		int	colon = buf.lastIndexOf(':');
		int	indice;

		if ((dot > -1) && (colon > -1)) {
			indice = (dot >= colon && !isDotInResolvedAddrAndPortName(buf)) ? dot : colon;
		} else if (dot > -1) {
			// There shall be always four octets (elements) if separated by dot
			StringTokenizer tst = new StringTokenizer(buf, ".");
			if (tst.countTokens() == 4) {
				localAddr = buf;
				return;
			} else
				indice = dot;
		} else if (colon > -1) {
			indice = colon;
		} else {
			throw new IllegalArgumentException("No address/port parts in " + buf);
		}

        localAddr = buf.substring(0, indice);
        if (indice + 1 < buf.length())
		    localPort = buf.substring(indice + 1);
		// The '*' might indicate 0.0.0.0
		if (localAddr != null && localAddr.equals("*"))
			localAddr = "0.0.0.0";

	}

    /**
     * This method verifies if the last dot in the string with potentially resolved address and port name
     * lies between two letters, i.e. is part of a resolved host or port name
     * @param buf string to check
     * @return true if the last dot is surrounded by letters
     */
    private boolean isDotInResolvedAddrAndPortName(String buf) {
        char[] charArray = buf.toCharArray();
        int addrAndPortLength = charArray.length;
        int lastIndexOfDot = buf.lastIndexOf('.');
        // A dot at the first or last position never counts, which also keeps the neighbour lookups
        // inside the array.
        boolean notEndsAndStartsWithDot = lastIndexOfDot > 0 && lastIndexOfDot < addrAndPortLength - 1;

        if(notEndsAndStartsWithDot) {
            final int indexOfFirstLeftCharFromDot = lastIndexOfDot - 1;
            final int indexOfFirstRightCharFromDot = lastIndexOfDot + 1;

            if (Character.isLetter(charArray[indexOfFirstLeftCharFromDot]) &&
                    Character.isLetter(charArray[indexOfFirstRightCharFromDot])) {
                return true;
            }
        }
        return false;
    }


	public String getLocalAddr() {
		return localAddr;
	}


	public String getLocalPort() {
		return localPort;
	}



	public Integer getRecvq() {
		return recvq;
	}


	public void setRecvq(String recvq)
			throws NumberFormatException {
		// Throws NumberFormatException for non-numeric text and leaves the previous value in
		// place.
		this.recvq = Integer.valueOf(recvq);
	}



	public void setRemoteAddrPort(String buf) throws IllegalArgumentException {
		// Find either, whichever is latest
		int	dot = buf.lastIndexOf('.');
		int	colon = buf.lastIndexOf(':');
		int indice;

		if ((dot > -1) && (colon > -1)) {
			// Same splitting rules as setLocalAddrPort, applied to the remote fields.
			indice = (dot >= colon && !isDotInResolvedAddrAndPortName(buf)) ? dot : colon;
		} else if (dot > -1) {
			// There shall be always four octets (elements) if separated by dot
			StringTokenizer tst = new StringTokenizer(buf, ".");
			if (tst.countTokens() == 4) {
				remoteAddr = buf;
				return;
			} else
				indice = dot;
		} else if (colon > -1) {
			indice = colon;
		} else {
			throw new IllegalArgumentException("No address/port parts in " + buf);
		}

        remoteAddr = buf.substring(0, indice);
        if (indice + 1 < buf.length())
    		remotePort = buf.substring(indice+1);
        // The '*' might indicate 0.0.0.0
        if (remoteAddr != null && remoteAddr.equals("*"))
			remoteAddr = "0.0.0.0";
	}



	public String getRemoteAddr() {
		return remoteAddr;
	}



	public String getRemotePort() {
		return remotePort;
	}



	public Integer getSendq() {
		return sendq;
	}

	/**
     * @param sendq
     *            Unix raw sendq value
     * @throws NumberFormatException
     *             if the value is not a number
     */
	public void setSendq(String sendq)
			throws NumberFormatException {
		this.sendq = Integer.valueOf(sendq);
	}



	public String getState() {
		return state;
	}

	/**
     * @param state
     *            Unix raw state value
     */
	public void setState(String state) {
		this.state = state;
	}


	// The following values are SunOS specific
	// and do not occur on other systems (null)

	public Integer getRwind() {
		return rwind;
	}



	public void setRwind(String rwind)
			throws NumberFormatException {
		this.rwind = Integer.valueOf(rwind);
	}



	public Integer getSwind() {
		return swind;
	}



	public void setSwind(String swind)
			throws NumberFormatException {
		this.swind = Integer.valueOf(swind);
	}



	public String getStarsIO() {
		return starsio;
	}



	public void setStarsIO(String strs) {
		starsio = strs;
	}


    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(proto);
		sb.append(", ").append(localAddr).append(":").append(localPort);
		sb.append(", ").append(remoteAddr).append(":").append(remotePort);
		sb.append(", ").append(state);
		sb.append(", ").append(recvq).append("/").append(sendq);
		return sb.toString();
	}

}
