/*
 * Lists TCP, UDP and SCTP connections from netstat for IPv4 and IPv6 as rows of the single
 * UNIX_NETSTAT_V1 table. executeV2 configures logging, logs runtime and parameter details, calls
 * internalExecute, and logs what it returns. internalExecute puts a header row in each message,
 * then checks the RESOLVE_ADDRESSES and PROTOCOL values and returns a one-element error message on
 * bad input. It then gathers IPv4 and IPv6 lines through Netstat, narrows them with filter, and
 * appends the converted rows after the header. The STATE values are not checked; they only feed
 * filter.
 */
package unix.any;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import unix.utils.netstat.Netstat;
import unix.utils.netstat.NetstatLine;

public class NetstatV1 extends CollectorV2 {

    private static final int RELEASE = 4;
    private static final String[] TABLENAME = {"UNIX_NETSTAT_V1"};
    private static final String DESCRIPTION = "Description: Collects a list of currently listening TCP and UDP ports. \nCommand: netstat \nDefault Parameters: RESOLVE_ADDRESSES \nDefault value(s): 0(false)";
    /**
     * These names are what getParameters reports, and internalExecute reads each one back with
     * getParameterValues.
     */
    private static final String[] PARAMETERS ={"RESOLVE_ADDRESSES", "PROTOCOL", "STATE"};
    private static final String[] COMPATIBLE_OS = {"LINUX", "SUNOS", "HP-UX", "AIX"};

    /**
     * NETSTATV1_TABLE - Definition of the columns that will be presented in the table.
     */
    private static final CollectorTable.Column[][] TABLE_DEFINITION = { {
            new CollectorTable.Column("PROTOCOL", 12, 12),
            new CollectorTable.Column("RECV_QUEUE", 4, 0),
            new CollectorTable.Column("SEND_QUEUE", 4, 0),
            new CollectorTable.Column("IPV4_LOCAL_ADDRESS", 12, 128),
            new CollectorTable.Column("IPV6_LOCAL_ADDRESS", 12, 128),
            new CollectorTable.Column("LOCAL_PORT", 12, 32),
            new CollectorTable.Column("IPV4_FOREIGN_ADDRESS", 12, 128),
            new CollectorTable.Column("IPV6_FOREIGN_ADDRESS", 12, 128),
            new CollectorTable.Column("FOREIGN_PORT", 12, 32),
            new CollectorTable.Column("STATE", 12, 32)
    }
    };

    /** the logger object for the current collector */
    private Logger log = new Logger(this);

    /**
     * Return a list of supported OS'es for this collector.
     *
     * @see com.ibm.jac.CollectorV2#getCompatibleOS
     */
    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }

    /**
     * Return the collector's release number.
     *
     * @see com.ibm.jac.CollectorV2#getReleaseNumber
     */
    public int getReleaseNumber() {
        return RELEASE;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public Vector getParameters() {
        // A new Vector is built on each call, so callers may change it without touching
        // PARAMETERS.
        Vector params = new Vector();
        params.addAll(Arrays.asList(PARAMETERS));
        return params;
    }

    /**
     * Return a CollectorTable representation of the tables in this collector.
     *
     */
    public CollectorTable[] getTables() {
        // TABLENAME and TABLE_DEFINITION are index-aligned: table i takes its columns from row i,
        // so both arrays must keep the same length.
        CollectorTable[] tables = new CollectorTable[TABLENAME.length];
        for (int i = 0; i < TABLENAME.length; i++) {
            tables[i] = new CollectorTable(TABLENAME[i]);
            for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
                tables[i].addColumn(TABLE_DEFINITION[i][j]);
            }
        }
        return tables;
    }


    /**
     * Internal collect method which calls the Netstat collector class
     * and returns the collected data.
     */
    public Message[] internalExecute() {

        Vector columns[] = null;
        CollectorTable[] tables = null;
        Message stats[] = null;
        String[] headers = null;

        entry(this, "internalExecute");
        tables = getTables();

        columns = new Vector[TABLENAME.length];
        stats = new Message[TABLENAME.length];

        for (int i = 0; i < TABLENAME.length; i++) {
            stats[i] = new Message(TABLENAME[i]);
            columns[i] = tables[i].getColumns();
            // Element 0 of each data vector is this String[] of column names; every later element
            // is a data row, and logResultMessages reads them in that layout.
            headers = new String[columns[i].size()];
            for (int j = 0; j < columns[i].size(); j++)
                headers[j] = ((CollectorTable.Column)columns[i].elementAt(j)).getName();
            stats[i].getDataVector().addElement(headers);
        }

        /*
         * Actual data collection starts here ...
         */
        try
        {
            boolean resolveAddress = false;
            Vector  resolv_address = getParameterValues("RESOLVE_ADDRESSES");
            // drop null or empty values
            for (int i=0; i<resolv_address.size(); i++)
            {
                // After a removal, i is stepped back so the element that moved into slot i is
                // checked too. For ["", "", "1"], both blanks are dropped and "1" ends up at index
                // 0.
                if(resolv_address.elementAt(i) == null || resolv_address.elementAt(i).equals(""))
                {
                    resolv_address.remove(i);
                    i--;
                }
            }
            Vector  prot_param = getParameterValues("PROTOCOL");
            // drop null or empty values
            for (int i=0; i<prot_param.size(); i++)
            {
                if(prot_param.elementAt(i) == null || prot_param.elementAt(i).equals(""))
                {
                    prot_param.remove(i);
                    i--;
                }
            }            
            Vector states = getParameterValues("STATE");
            for(int i = 0; i < states.size(); i++)
            {
                if(states.elementAt(i) == null || states.elementAt(i).equals(""))
                {
                    states.remove(i);
                    i--;
                }
            }

            // With no value, addresses stay unresolved. Exactly one value is allowed, and it must
            // be "1" (resolve) or "0" (don't); anything else returns an error message before any
            // data is gathered.
            if (! resolv_address.isEmpty())
            {
                if (resolv_address.size() > 1)
                {
                    exit(this, "executeV2");

                    return new Message[] {
                            errorMessage("HCVHC0010E"
                                    , "com.ibm.jac.msg.CollectorMessages"
                                    , "Parameter {0} cannot have more than one value."
                                    , new Object[] { "RESOLVE_ADDRESSES" })
                            };
                }

                if (((String)resolv_address.elementAt(0)).equals("1"))
                {
                    resolveAddress = true;
                }
                else if (((String)resolv_address.elementAt(0)).equals("0"))
                {
                    resolveAddress = false;
                }
                else
                {
                    exit(this, "executeV2");

                    return new Message[] {
                            errorMessage("HCVHC0009E"
                                    , "com.ibm.jac.msg.CollectorMessages"
                                    , "Incorrect values for parameter {0} were specified."
                                    , new Object[] { "RESOLVE_ADDRESSES" })
                            };
                }
            }
            
            // The validated protocol values; they are lowercased later in filter().
            Vector protocols = new Vector();
            // Each value must be tcp, udp or sctp, in any case. The first value that fails, for
            // example "icmp", ends the call with an error message that names it.
            if(! prot_param.isEmpty())
            {
                for(int i = 0, count = prot_param.size(); i < count; 
                        i++)
                {
                    String value = (String)prot_param.elementAt(i);
                    if(value.equalsIgnoreCase("tcp") || 
                            value.equalsIgnoreCase("udp") || 
                            value.equalsIgnoreCase("sctp"))
                    {
                        protocols.add(value);
                    }
                    else
                    {
                        exit(this, "executeV2");
                        return new Message[] { errorMessage("HCVHC0030E"
                                , "com.ibm.jac.msg.CollectorMessages"
                                , "An incorrect value {0} for parameter {1} was specified."
                                , new Object[] { value, "PROTOCOL"})};
                    }
                }
            }
            
            // One Netstat instance serves both address families, and the same resolveAddress flag
            // is used for each.
            Netstat netstat_process = new Netstat(this);

            NetstatLine ipv4_cn[] = null;
            NetstatLine ipv6_cn[] = null;

            Vector results = new Vector();

            log.debug("Trying to get ports from IPv4...");

            ipv4_cn = netstat_process.gather(resolveAddress, Netstat.IPv4);
            log.debug("Done geting ports from IPv4, " + ipv4_cn.length + " connection(s) found"); 
            
            // This returns the same array unchanged when neither PROTOCOL nor STATE has values.
            ipv4_cn = filter(protocols, states, ipv4_cn);

            // IPv4 and IPv6 rows go into the same results vector, so all IPv4 rows come before the
            // IPv6 rows.
            netstat_process.touaNetstatV1Message(ipv4_cn, Netstat.IPv4, results);

            log.debug("Trying to get ports from IPv6...");

            ipv6_cn = netstat_process.gather(resolveAddress, Netstat.IPv6);
            log.debug("Done geting ports from IPv6, " + ipv6_cn.length + " connection(s) found");

            ipv6_cn = filter(protocols, states, ipv6_cn);
            
            netstat_process.touaNetstatV1Message(ipv6_cn, Netstat.IPv6, results);
  

            Iterator rit = results.iterator();
            // packing to the stats
            while (rit.hasNext()) {
                // Rows are copied only here, after both families have been gathered. A failure
                // anywhere earlier leaves stats holding just the header row.
                stats[0].getDataVector().addElement(rit.next());
            }
        }
        catch (CollectorException cex)
        {
            // The header-only stats are still returned after this branch, not an error message.
            log.warn("Collector exception while getting ports: " + cex.toString());
            cex.logMessage(this, "executeV2");
        }
        catch (Exception e)
        {
            // Any other exception replaces the table with a single error message that names the
            // exception class.
            stackTrace(e, this, "executeV2");
            exit(this, "executeV2"); // just for book keeping
            return new Message[] {errorMessage("HCVHC0000E",
                    "com.ibm.jac.msg.CollectorMessages",
                    "The {0} collector encountered an exception in the executeV2 method. "
                  + "The following exception was not handled: {1}", new Object[] {
                            "unix.any.NetstatV1",
                            e.getClass().getName() })};
        }
        
        // Returns the collected stats
        exit(this, "executeV2");
        return stats;
    }
    
    /**
     * Filters the connections based on the protocol and state parameters;
     * a connection matching a protocol is kept, otherwise it is kept if its state matches.
     * 
     * @param protocols - the collector protocols parameter
     * @param states - the collector states parameter
     * @param conns - connections which would be filtered
     * 
     * @return return the filtered connections(protocol and state based)
     */
    private NetstatLine[] filter(Vector protocols, Vector states, NetstatLine[] conns)
    {
        boolean proto_filter = false;
        if(protocols != null && protocols.size() > 0)
        {
            proto_filter = true;
            // Lowercases the vector in place by taking each head element and appending its
            // lowercase form, size times, which keeps the order: ["TCP","Udp"] becomes
            // ["tcp","udp"]. This changes the caller's vector, and a second call for IPv6
            // lowercases it again with no further effect.
            for(int ploop = protocols.size(); ploop > 0; ploop--)
            {
                protocols.addElement(((String)protocols.remove(0)).toLowerCase());
            }
        }
        boolean status_filter = false;
        if(states != null && states.size() > 0)
        {
            status_filter = true;
        }
        // With no protocol and no state filters, the input array itself is returned.
        if(!proto_filter && !status_filter)
        {
             return conns;   
        }
        ArrayList ret_val = new ArrayList();
        for(int idx = 0; idx < conns.length; idx++)
        {
            // Matching is by prefix, so a protocol of "tcp6" or "udp6" matches the filter values
            // "tcp" or "udp".
            String protocol = conns[idx].getProtocol().toLowerCase();
            boolean protocolMatched = false;
            for(int pidx = 0; pidx < protocols.size(); pidx++)
            {
                if(protocol.startsWith((String)protocols.get(pidx)))
                {
                    ret_val.add(conns[idx]);
                    protocolMatched = true;
                    break;
                }
            }
            // The two filters are combined with OR: a line is kept if its protocol matches, or
            // else if its state matches. With protocols ["tcp"] and states ["LISTEN"], a udp line
            // whose state is "listen" is still kept. When states is empty this loop does not run,
            // so lines whose protocol does not match are dropped.
            if(protocolMatched)
            {
                continue;
            }
            String state = conns[idx].getState();
            for(int sidx = 0; sidx < states.size(); sidx++)
            {
                if(((String)states.get(sidx)).equalsIgnoreCase(state))
                {
                    ret_val.add(conns[idx]);
                    break;
                }
            }    
        }
        // Copies the kept lines into an array in their original order; an empty result gives a
        // zero-length array.
        NetstatLine ret_val2[] = new NetstatLine[ret_val.size()];
        Iterator ait = ret_val.iterator();
        int i = 0;
        while(ait.hasNext())
        {
            ret_val2[i++] = (NetstatLine)ait.next();
        }
        return ret_val2;
    }

    /**
     * Override the base implemenation method to execute the collector.
     * This just redirects the call to internalExecute() and
     * puts try/catch structure around it
     *
     */
    public Message[] executeV2() {
        
        // Initialize the Logger.
        log.loggInit();
        // This takes effect only when the collector.debug system property is true; otherwise the
        // flag stays false.
        log.setAppendToStdout(true);
        log.logCollectorEntryInformation();


        Message result[] = null;
        try {
            result = this.internalExecute();
            // Only a normal return is logged here, including error-message results that
            // internalExecute built itself.
            log.logResultMessages(result);
            return result;
        }
        catch (Exception e) {
            stackTrace(e, this, "executeV2");
            // Exceptions that escape internalExecute or the result logging are turned into error
            // messages, so the framework still gets messages back.
            return CollectorException.createErrorMessagesFromException(this, e);
        }
    }

}
