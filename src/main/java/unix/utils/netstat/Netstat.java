package unix.utils.netstat;

import any.common.CollectorException;
import any.common.Logger;
import any.utils.DB2.StreamManager;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Runs netstat, or ss when netstat is absent, for one IP version and turns its output into
 * NetstatLine records; gather blocks until the child process exits.
 */
public class Netstat {



    private static final String LINUX_NETSTAT_LOCATION = "/bin/netstat";
    private static final String OTHERS_NETSTAT_LOCATION = "/usr/bin/netstat";

    /**
     * Used only when the netstat binary for this OS is absent; tried after it, never before.
     */
    private static final String LINUX_SS_LOCATION = "/usr/sbin/ss";

    //ss and netstat flags
    private static final String[] LINUX_INET_SS_FLAGS = new String[] { "-t", "-u", "-a", "-f", "inet" };
    private static final String[] LINUX_INET6_SS_FLAGS = new String[] { "-t", "-u", "-a", "-f", "inet6" };

    private static final String[] LINUX_INET_NETSTAT_FLAGS = new String[] { "-a", "-A", "inet" };
    private static final String[] OTHERS_INET_NETSTAT_FLAGS = new String[] { "-a", "-f", "inet" };

    private static final String[] LINUX_INET6_NETSTAT_FLAGS = new String[] { "-a", "-A", "inet6" };
    private static final String[] OTHERS_INET6_NETSTAT_FLAGS = new String[] { "-a", "-f", "inet6" };

    private static final String SS = "ss";
    private static final String NETSTAT = "netstat";

    /**
     * Added for both netstat and ss whenever addresses are not to be resolved.
     */
    private static final String NUMERIC_ADDRESS_FLAG = "-n";
    /**
     * Only ss gets an explicit resolve flag; netstat resolves by default when -n is left out.
     */
    private static final String RESOLVE_NUMERIC_ADDRESS_SS_FLAG = "-r";

    // IP Version constants
    public static final int IPv4 = 1;
    public static final int IPv6 = 2;

	// the log singleton instance
	private Logger log = null;
	private CollectorV2 collector = null;

	/**
	 * The logger is shared and is switched to also write to stdout for every caller once this
	 * runs.
	 */
	public Netstat(CollectorV2 collector) {
		log = Logger.getInstance();
		log.setAppendToStdout(true);
		this.collector = collector;
	}



	/**
	 * Returns an empty array, never null, when the output holds no parsable lines, and logs
	 * HCVHC0034W in that case.
	 */
	public NetstatLine[] gather(boolean resolveAddress, int ipversion) throws CollectorException {

		int exit_code = -1;
		String[] command = null;
		Process pid = null;
		StreamManager stdout = null;
		StreamManager stderr = null;

        NetstatOutputParser parser = null;


		log.debug("gather called for RA:" + resolveAddress +", ipv:" + ipversion);

		try {

            // Throws CollectorException before any process starts if neither binary exists or
            // ipversion is neither IPv4 nor IPv6.
            command = setupBinaryCall(resolveAddress, ipversion);


   			for(int i=0; i < command.length; i++)
   			    log.info("Calling " + command[i]);
            pid = Runtime.getRuntime().exec(command);

           	log.debug("Process created " + pid);

            // Both streams are drained on their own threads before waitFor, so the child cannot
            // block on a full pipe buffer.
            stdout = new StreamManager(pid.getInputStream(), "STDOUT");
            stderr = new StreamManager(pid.getErrorStream(), "STDERR");

            stdout.start();
            stderr.start();

            log.debug("stream readers threads started");

            // Blocks until the child exits; the finally block then joins the reader threads so all
            // output is collected before parsing.
            exit_code = pid.waitFor();

           	log.debug("Process finished with exit code " + exit_code);

 			// Any error messages -> log and exit
			// For Linux an exit code of 1 is not treated as an error, for other Unix systems any positive exit code is.
		} catch (CollectorException ce) {
			// No usable command could be set up
			throw ce;
		} catch (IOException ioe) {
			log.fatal(ioe.getMessage());
			throw new CollectorException("HCVHC0006E", "com.ibm.jac.msg.CollectorMessages",
											   "An error occurred running the {0} command.",
											   new Object[]{command != null ? command[0] : NETSTAT},
											   ioe);
		} catch (InterruptedException iex) {
			// An interrupt is only logged and does not rethrow; exit_code stays -1, so the exit
			// code checks below let parsing continue on whatever output was read.
			log.warn(iex.getMessage());
			collector.logMessage("HCVHC0037W", "com.ibm.jac.msg.CollectorMessages",
								"The {0} executable file returned the following error message: {1}.",
								new Object[] { command != null ? command[0] : NETSTAT , iex.getMessage() });
				// Make sure we end up in the finally block
		} catch (Exception ex) {
			log.warn(ex.getMessage());
			collector.logMessage("HCVHC0037W", "com.ibm.jac.msg.CollectorMessages",
					"The {0} executable file returned the following error message: {1}.",
					new Object[] { command != null ? command[0] : NETSTAT, ex.getMessage() });
			// Make sure we end up in the finally block
		} finally {
			// Make sure the monitoring threads was joined
            try {
                // stderr is joined before stdout; both joins happen even when an exception was
                // caught above.
                if (stderr != null)
                    stderr.join();
                if (stdout != null)
                	stdout.join();
            } catch (InterruptedException iex) {
				log.warn(iex.getMessage());
            }

 			// Destroy the process
            if (pid != null)
            	pid.destroy();
            pid = null;
		}

		// Any stderr text is reported as a warning but does not by itself stop parsing.
		if (stderr != null && !stderr.isEmpty()) {
			collector.logMessage("HCVHC0033W", "com.ibm.jac.msg.CollectorMessages",
								"The {0} command returned the following error message: {1}.",
								new Object[]{ command[0], stderr.getOutputLines()});
		}
		stderr = null;

		
        // Error information has been written out in previous steps

        if ((exit_code == 1) && "LINUX".equalsIgnoreCase(System.getProperty("os.name"))) {
            // Exit code 1 for Linux does not indicate an error,
            // so log that exit code has been received and proceed further
            collector.logMessage("HCVHC0033W", "com.ibm.jac.msg.CollectorMessages",
                    "The {0} command returned the following error message: {1}.",
                    new Object[]{ command[0], "process exit code " + exit_code});
        } else if (exit_code > 0) {
    		// On any non-Linux OS, and for Linux exit codes above 1, a positive exit code aborts
    		// the call after logging.
    		collector.logMessage("HCVHC0033W", "com.ibm.jac.msg.CollectorMessages",
                            "The {0} command returned the following error message: {1}.",
                            new Object[]{ command[0], "process exit code " + exit_code});
    		throw new CollectorException("HCVHC0014E", "com.ibm.jac.msg.CollectorMessages",
                    "The {0} executable file returned the following error message: {1}.",
                    new Object[]{ command[0], new Integer(exit_code)});
        }

		// Parse the netstat output. Do slightly different
		// things on sun and non-sun systems.

		String usedCommand = command[0].substring(command[0].lastIndexOf("/") + 1);

        // The parser is chosen from the basename of the executable, for example "/usr/sbin/ss"
        // gives "ss".
        if (usedCommand.equals(SS)) {
            parser = new SSCommandParser();
            log.info("Generic Unix ss command parser created");
        }
        else if (usedCommand.equals(NETSTAT)) {
            if ("SUNOS".equalsIgnoreCase(System.getProperty("os.name"))) {
                parser = new SolarisNetstatParser();
                log.info("SunOS netstat parser created");
            } else {
                parser = new UnixNetstatParser();
                log.info("Generic Unix netstat parser created");
            }
        }

        // parser stays null if the basename is neither ss nor netstat; chooseBinaryFileName only
        // returns those two paths, so this is always set here.
        NetstatLine[] ret_val = parser.parseNetstatOutput(stdout.getOutputLines());

		if (ret_val.length < 1) {
			collector.logMessage("HCVHC0034W", "com.ibm.jac.msg.CollectorMessages",
								     "The {0} command did not return any valid data.",
								     new Object[]{ command[0] });
		}

		return ret_val;
	}

	/**
	 *
	 * @param resolveAddress boolean, if set to true resolve numeric addresses
	 * @param ipversion int, IP version of the command
	 * @return String[], array of calling parameters for native call
	 * @throws CollectorException thrown in one of the following cases: no such executable command exists, when incorrect ipversion value is given
	 */
	private String[] setupBinaryCall(boolean resolveAddress, int ipversion) throws CollectorException{

        // Order matters: the executable path must be element 0, because error messages and the
        // parser choice read command[0].
        Vector fullCommand = new Vector();

        String binaryFileName = chooseBinaryFileName();

        Vector commandFlags = getPreprocessedCommandFlags(binaryFileName, resolveAddress, ipversion);

        fullCommand.add(binaryFileName);
        fullCommand.addAll(commandFlags);

        return toStringArray(fullCommand.toArray());

    }

    private String[] toStringArray(Object[] array){
        String[] stringOutArray = new String[array.length];

        for (int i=0; i < array.length; i++)
           stringOutArray[i] = (String) array[i];

        return stringOutArray;
    }

    /**
     *
     * @param binaryFileName String, binary file name
     * @param resolveAddress boolean, if set to true resolve numeric addresses
     * @param ipversion int, IP version of the command
     * @return Vector, filled with corresponding flags for the concrete command executable
     * @throws CollectorException incorrect ip version value
     */
    private Vector getPreprocessedCommandFlags(String binaryFileName, boolean resolveAddress, int ipversion) throws CollectorException{

        String osname = System.getProperty("os.name");
        boolean isUsedNetstatCommand;
        boolean isUsedSScommand;

        String commandName = binaryFileName.substring(binaryFileName.lastIndexOf("/") + 1);
        isUsedNetstatCommand = commandName.equals(NETSTAT);
        isUsedSScommand = commandName.equals(SS);

        Vector flags = new Vector();


        // With resolving off, -n is the first flag, for example "/bin/netstat -n -a -A inet" on
        // Linux for IPv4.
        if (!resolveAddress)
            flags.add(NUMERIC_ADDRESS_FLAG);
        else
            if (isUsedSScommand)
                flags.add(RESOLVE_NUMERIC_ADDRESS_SS_FLAG);

        // A binary that is neither netstat nor ss gets no family flags at all, only the address
        // flag.
        if (ipversion == IPv4) {

            if (isUsedNetstatCommand)
                if (osname.equalsIgnoreCase("LINUX"))
                    flags.addAll(Arrays.asList(LINUX_INET_NETSTAT_FLAGS));
                else
                    flags.addAll(Arrays.asList(OTHERS_INET_NETSTAT_FLAGS));
            else
                if (isUsedSScommand)
                    flags.addAll(Arrays.asList(LINUX_INET_SS_FLAGS));

        } else if (ipversion == IPv6) {

            if (isUsedNetstatCommand)
                if (osname.equalsIgnoreCase("LINUX"))
                    flags.addAll(Arrays.asList(LINUX_INET6_NETSTAT_FLAGS));
                else
                    flags.addAll(Arrays.asList(OTHERS_INET6_NETSTAT_FLAGS));
            else
                if (isUsedSScommand)
                    flags.addAll(Arrays.asList(LINUX_INET6_SS_FLAGS));

        } else {
            log.debug("Incorrect value "+ipversion+" for ip version ");
            throw new CollectorException("HCVHC0030E", "com.ibm.jac.msg.CollectorMessages",
        			"An incorrect value {0} for parameter {1} was specified.",
        			new Object[] {new Integer(ipversion), "PROTOCOL"});
        }

        return flags;

    }


    /**
     * Chooses the corresponding netstat binary location depending on the OS,
     * falling back to ss when netstat is not present
     * @return string name of executable file
     * @throws CollectorException when no such binary exists
     */
    private String chooseBinaryFileName() throws CollectorException{

        // os.name is compared ignoring case, so "Linux" selects /bin/netstat and every other OS
        // /usr/bin/netstat.
        String osname = System.getProperty("os.name");
        String binaryFileName = null;
        File binaryFile;

        if (osname.equalsIgnoreCase("LINUX"))
            binaryFileName = LINUX_NETSTAT_LOCATION;
        else
            binaryFileName = OTHERS_NETSTAT_LOCATION;

        binaryFile = new File(binaryFileName);

        if (binaryFile.exists())
            return binaryFileName;

        binaryFile = new File(LINUX_SS_LOCATION);
        binaryFileName = LINUX_SS_LOCATION;

        if (binaryFile.exists()) {
            return binaryFileName;
        }

        // The message names the ss path, the last one tried.
        log.fatal("The command " + binaryFileName +" does not exist");
        throw new CollectorException("HCVHC0005E", "com.ibm.jac.msg.CollectorMessages",
                "The {0} command was not found.", new Object[] {binaryFileName});
    }

    /**
     * Version 1 of signature: Netstat v1 compatible nomenclating data structure of NT netstat command
     * @param connections NetstatLine[]
     * @param ipversion int
     * @param ret_val Vector
     */
    public void touaNetstatV1Message(NetstatLine[] connections, int ipversion, Vector ret_val) {

        /**
         * NetstatLine {
         * 0: String proto
         * 1: Integer recvq
         * 2: Integer sendq
         * 3: String localAddr (IPv4)
         * 4: String localAddr6 (IPv6)
         * 5: String localPort
         * 6: String remoteAddr (IPv4)
         * 7: String remoteAddr6 (IPv6)
         * 8: String remotePort
         * 9: String state
         * }
         */

        for(int i = 0; i < connections.length; i++) {
            Object[] elm= {   /* 0 */ connections[i].getProtocol(),
                              /* 1 */ connections[i].getRecvq(),
                              /* 2 */ connections[i].getSendq(),
                              /* 3 */ null,
                              /* 4 */ null,
                              /* 5 */ connections[i].getLocalPort(),
                              /* 6 */ null,
                              /* 7 */ null,
                              /* 8 */ connections[i].getRemotePort(),
                              /* 9 */ connections[i].getState(),

            };
            // For an ipversion other than IPv4 or IPv6, all four address slots stay null.
            if (ipversion == IPv4) {
                elm[3] = connections[i].getLocalAddr();
                elm[6] = connections[i].getRemoteAddr();
            } else if (ipversion == IPv6) {
                elm[4] = connections[i].getLocalAddr();
                elm[7] = connections[i].getRemoteAddr();
            }
            ret_val.addElement(elm);
        }

    }

}
