package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.log.Level;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.PropertyConfigurator;

import unix.any.NetstatV1;

/**
 * Logger utility class; routes the logging information to the underlying log4j logger.<br>
 * Refer <code>CollectorV2</code> interface of the <i>Collectors framework</i> for what is meant for <i>entry</i> and <i>exit</i> points of a collector.
 */
public class Logger
{
	/** COLUMN SEPARATOR */
    private static final String COLUMN_SEPARATOR = " | ";
    /** The collector instance this logger belongs to */
    private CollectorV2 collector;
    /** Whether logged messages are also to be written to standard output */
    private boolean appendToStdOut;
    /** Date format used in printing all logged messages */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");
    /** staticLoggerInstance - the <i>Logger</i> singleton instance */
    private static Logger staticLoggerInstance;
    /** The current log4j Logger instance. */
    private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(NetstatV1.class.getName());

    /**
     * Constructor
     * @param collector The collector instance for which this instance is created
     */
    public Logger(CollectorV2 collector)
    {
    	this.collector = collector;
    	this.appendToStdOut = false;

    	// initialize the logger instance
    	if (Logger.staticLoggerInstance == null)
    	{
    		// The first Logger constructed becomes the shared instance returned by getInstance();
    		// later instances keep their own collector but never replace it.
    		Logger.staticLoggerInstance = this;
    	}
	}

    /**
     * Singlethon constructor; used only internally
     */
	private Logger()
	{
		appendToStdOut = false;
	}

    /**
     * Factory method
     * @return a single instance of a Logger class
     */
    public static Logger getInstance()
    {
    	if (Logger.staticLoggerInstance == null)
    	{
    		// Created lazily with no collector, so logCollectorEntryInformation() on this instance
    		// logs only the general runtime part. The check and assignment are not synchronized.
    		Logger.staticLoggerInstance = new Logger();
    	}
    	return Logger.staticLoggerInstance;
    }

    /**
     * Writes a DEBUG level message.
     * @param message to be written.
     */
    public void debug(Object message)
    {
    	printLog(Level.DEBUG_MAX,message);
    }

    /**
     * Writes an INFO level message.
     * @param message to be written.
     */
    public void info(Object message)
    {
    	printLog(Level.INFO ,message);
    }

    /**
     * Writes a WARN level message.
     * @param message to be written.
     */
    public void warn(Object message)
    {
    	printLog(Level.WARN,message);
    }

    /**
     * Writes an ERROR level message.
     * @param message to be written.
     */
    public void error(Object message)
    {
    	printLog(Level.ERROR,message);
    }

    /**
     * Writes a FATAL level message.
     * @param message to be written.
     */
    public void fatal(Object message)
    {
    	printLog(Level.FATAL,message);
    }

    /**
     * Sets the flag telling whether the messages to be logged are to be displayed on stdout.
     * @param toBeAppended true if the messages are said to be displayed on std.out; false otherwise
     */
    public void setAppendToStdout(boolean toBeAppended)
	{
    	/* we check "collector.debug" system property; unless this property is set,
    	 * logging will <b>NOT</b> be done in std.out
    	 */
		boolean env_lock = Boolean.getBoolean("collector.debug");

		// Without the "collector.debug" system property set to "true", the flag is forced to false
		// whatever the caller asks.
		this.appendToStdOut = env_lock ? toBeAppended : false;
	}

    /** loggInit - reads the log4j configuration file and loads up the properties */
    public void loggInit()
    {
    	// regular UNIX separator.
    	String logConfigFilePath =  System.getProperty("user.dir")
    							+ "/scripts/"
    							+ NetstatV1.class.getName()
    							+ "/config/Log4j.properties";

    	// The path is relative to the working directory, so the configuration is found only when
    	// the process starts from the directory holding "scripts".
    	PropertyConfigurator.configure(logConfigFilePath);
    }

    /**
     *	Returns the caller instance trace for logging purposes.
     *
     * @param loggerDepth Logger depth; 0 means the first depth length, 1 the second one and so on
     *
     * @return The caller trace instance up to the specified depth
     */
    private String getLogCallerTrace(int loggerDepth)
    {
    	// A fresh Throwable captures the current stack; its printed form is parsed to find a
    	// caller frame.
    	Throwable th = new Throwable();
	    CharArrayWriter caw = new CharArrayWriter();
	    th.printStackTrace(new PrintWriter(caw));
	    String printedStack = new String(caw.toCharArray());
		String[] lines = splitString (printedStack, System.getProperty("line.separator"));
		// Index 0 is the "java.lang.Throwable" header line, so depth 0 maps to the first "at ..."
		// frame; a depth beyond the stack throws ArrayIndexOutOfBoundsException.
		String line = lines[loggerDepth+1]; // +1 because the first one will be the fake exception instantiated
		String[] splitted = splitString (line, " ");
		if(splitted.length > 1)
		{
			// A frame line such as "\tat a.B.c(B.java:10)" splits on spaces into "\tat" and
			// "a.B.c(B.java:10)"; the second token is returned.
			return splitted[1];
		}
		return line;
	}


	private static String[] splitString (String string, String match)
	{
		// StringTokenizer treats each character of match as a separate delimiter and drops empty
		// tokens, so "\r\n" splits on either character and blank lines vanish.
		StringTokenizer st = new StringTokenizer(string, match);
		ArrayList tokens = new ArrayList();

		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			tokens.add(token);
		}

		String[] strings = new String[tokens.size()];

		for (int i=0; i<strings.length; i++)
		{
			strings[i] = (String)tokens.get(i);
		}

		return strings;
	}

	/**
	 * Logs collector entry information
	 */
	public void logCollectorEntryInformation()
	{
		this.printLog(Level.DEBUG_MIN, "<<<### ----- Collector entry information BEGINS ----- ###>>>");

		// log some general runtime information ...
		this.printLog(Level.DEBUG_MIN, "General runtime information: ");
		this.printLog(Level.DEBUG_MIN, "Timestamp: " + dateFormat.format(new Date()));
		this.printLog(Level.DEBUG_MIN, "\tJava vendor: " + System.getProperty("java.vendor"));
		this.printLog(Level.DEBUG_MIN, "\tJava version: " + System.getProperty("java.version"));
		this.printLog(Level.DEBUG_MIN, "\tClass version: " + System.getProperty("java.class.version"));
		this.printLog(Level.DEBUG_MIN, "\tOS name: " + System.getProperty("os.name"));
		this.printLog(Level.DEBUG_MIN, "\tOS arch: " + System.getProperty("os.arch"));
		this.printLog(Level.DEBUG_MIN, "\tOS vers: " + System.getProperty("os.version"));
		this.printLog(Level.DEBUG_MIN, "\tUser name: " + System.getProperty("user.name"));

		try
		{
			// Loaded by reflection so the logger still works when that class is absent; any
			// failure in the lookup or the calls lands in the catch below.
			Class versionClass = Class.forName("com.ibm.jac.Version");
			Object version = versionClass.newInstance();
			Method m = versionClass.getMethod("getBuildInfo", null);
			Object result = m.invoke(version, null);
			this.printLog(Level.DEBUG_MIN, "\tV. build info: " + result.toString());
			m = versionClass.getMethod("getCMVCInfo", null);
			result = m.invoke(version, null);
			this.printLog(Level.DEBUG_MIN, "\tV. CMVC info : " + result.toString());
			m = versionClass.getMethod("getFix", null);
			result = m.invoke(version, null);
			this.printLog(Level.DEBUG_MIN, "\tV. fix       : " + result.toString());
		}
		catch(Exception e)
		{
			this.printLog(Level.DEBUG_MIN, "client Version class not available in runtime");
		}

		if (collector != null)
		{
			this.printLog(Level.DEBUG_MIN, "Collector Name: " + collector.getClass().getName());
			// log paremeter information (globals and locals)
			this.printLog(Level.DEBUG_MIN, "Collector parameter status: ");

			Vector params = collector.getParameters();

			Iterator paramsIterator = params.iterator();
			// iterate on parameters details
			while (paramsIterator.hasNext()) {
				String parameterName = (String)paramsIterator.next();
				this.printLog(Level.DEBUG_MIN, "\tname: " + parameterName);
				// iterate on parameter's values ...
				Iterator valuesIterator = collector.getParameterValues(parameterName).iterator();
				while (valuesIterator.hasNext())
				{
					String parameterValue = (String)valuesIterator.next();
					this.printLog(Level.DEBUG_MIN, "\tvalue: " + parameterValue);
				}
				// dummy value insurance for no parameter values
				if (collector.getParameterValues(parameterName).size() == 0)
				{
					this.printLog(Level.DEBUG_MIN, "\tvalue: #NO_VALUES_PROVIDED#");
				}
			}

			this.printLog(Level.DEBUG_MIN, "Supported OSes: ");
			String[] supportedOSes = collector.getCompatibleOS();
			for (int i=0;i<supportedOSes.length; i++)
			{
				this.printLog(Level.DEBUG_MIN, "\tplatform: " + supportedOSes[i]);
			}

			this.printLog(Level.DEBUG_MIN, "Collector release number: " + collector.getReleaseNumber());


			// The closing marker sits inside the null check, so without a collector the block has
			// a begin marker but no end marker.
			this.printLog(Level.DEBUG_MIN, "<<<### ----- Collector entry information ENDS ----- ###>>>");
		}
	}

	/**
	 * Logs result messages from the Collectors framework standpoint.
	 */
	public void logResultMessages(Message[] result)
	{
		this.printLog(Level.DEBUG_MIN, new Date().toString() + "<<<%%% ----- Collector EXIT information BEGINS ----- %%%>>>");
		// log the message structure that is about to be returned ...
		for (int i=0; i<result.length; i++)
		{
			Message m = result[i];
			Vector dataVector = m.getDataVector();
			// print the message's table name
			this.printLog(Level.DEBUG_MIN, "Table: " + m.getTable());
			// print table headers
			String [] headers = (String[]) dataVector.elementAt(0);
			StringBuffer headersString = new StringBuffer();
			for (int j=0; j<headers.length; j++)
			{
				if (headersString.length() > 0)
					headersString.append(COLUMN_SEPARATOR);
				headersString.append(headers[j]);
			}
			this.printLog(Level.DEBUG_MIN, "\tTable headers: " + headersString);
			// print table columns
			for (int r=1; r<dataVector.size(); r++)
			{
				Object[] values = (Object[]) dataVector.elementAt(r);
				StringBuffer rowString = new StringBuffer();
				for (int k=0; k<values.length; k++)
				{
					if (rowString.length() > 0)
						rowString.append(COLUMN_SEPARATOR);
					rowString.append(values[k]);
				}
				this.printLog(Level.DEBUG_MIN, "\t    Table row: " + rowString);
			}
			// This end marker is written once per message, inside the loop, while the begin marker
			// is written only once.
			this.printLog(Level.DEBUG_MIN,  new Date().toString() + "<<<%%% ----- Collector EXIT information ENDS ----- %%%>>>");
		}
	}

	/**
	 * Helper method to encapsulate general logging into a single operation; writes the message
	 * to the log4j logger at the matching log4j level, the debug levels at debug.
	 * @param level
	 * @param msg
	 */
	private void printLog(Level level, Object msg)
    {
    	// log4j writes the message only when its level is enabled; the message object's toString
    	// is left to log4j.
    	log.log(level == Level.FATAL ? org.apache.log4j.Level.FATAL
    			: level == Level.ERROR ? org.apache.log4j.Level.ERROR
    			: level == Level.WARN ? org.apache.log4j.Level.WARN
    			: level == Level.INFO ? org.apache.log4j.Level.INFO
    			: org.apache.log4j.Level.DEBUG, msg);
    }
}
