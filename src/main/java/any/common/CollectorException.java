package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * Exception carrying a collector message: its key, bundle, text and arguments.
 * Its own message is the text formatted with the arguments.
 */
public class CollectorException extends Exception
{
	private String key;
	private String bundle;
	private String text;
	private Object[] args;

	public CollectorException(String key, String bundle, String text, Object[] args)
	{
		this(key, bundle, text, args, null);
	}

	public CollectorException(String key, String bundle, String text, Object[] args, Throwable cause)
	{
		// The message is formatted once, here; a text that MessageFormat cannot parse throws
		// IllegalArgumentException from this constructor.
		super(MessageFormat.format(text, args), cause);
		this.key = key;
		this.bundle = bundle;
		this.text = text;
		this.args = args;
	}

	/**
	 * Logs this exception's message through the collector framework.
	 * @param collector the collector that caught it
	 * @param method the method in which it was caught
	 */
	public void logMessage(CollectorV2 collector, String method)
	{
		// Passes the unformatted key, bundle, text and arguments, so the framework does the
		// formatting.
		collector.logMessage(key, bundle, text, args);
	}

	/**
	 * Turns an exception into the collector's error message: a CollectorException gives its own
	 * message, any other exception HCVHC0000E naming the collector and the exception's class.
	 */
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e)
	{
		// Only a CollectorException keeps its own key and text. Any other exception is reported by
		// its class name alone, and its message and cause are lost.
		if (e instanceof CollectorException)
		{
			CollectorException ce = (CollectorException) e;
			return new Message[] { collector.errorMessage(ce.key, ce.bundle, ce.text, ce.args) };
		}
		return new Message[] { collector.errorMessage("HCVHC0000E",
				"com.ibm.jac.msg.CollectorMessages",
				"The {0} collector encountered an exception in the executeV2 method. "
			  + "The following exception was not handled: {1}",
				new Object[] { collector.getClass().getName(), e.getClass().getName() }) };
	}
}
