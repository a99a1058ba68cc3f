package unix.utils.netstat;

import any.common.CollectorException;

import java.util.ArrayList;

/**
 * parses output of netstat
 *
 */
public interface NetstatOutputParser {


    /**
     * Read the output of the netstat command and
     * interpret the information and return with an array of netstat lines
     *
     * @param output Arraylist with netstat output to be parsed.
     * @return Array of interpreted netstat data.
     */
    public NetstatLine[] parseNetstatOutput(ArrayList output) throws CollectorException;
}
