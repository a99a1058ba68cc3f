/*
 * Reads an input stream on its own thread, decoding with the given charset or the platform
 * default. It trims each line and keeps only the non-empty ones. The caller starts the thread and
 * waits for it to finish, then reads getOutputLines or getException.
 */
package any.utils.DB2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Thread that reads an input stream and keeps its non-empty, trimmed lines.
 */

public class StreamManager extends Thread
{
	private InputStream is;
	private String encoding;
	private String type;
	/**
	 * Stays null until run has built the reader, so it is also null if the charset name is
	 * rejected.
	 */
	private ArrayList outlines = null;
	private IOException ioe = null;

	public StreamManager (InputStream is, String type)
	{
		this(is, null, type);
	}

	public StreamManager(InputStream is, String encoding, String type)
	{
		this.is = is;
		this.encoding = encoding;
		this.type = type;
	}

	public ArrayList getOutputLines()
	{ return outlines; }

	public IOException getException()
	{ return ioe; }

	/**
	 * Only valid once run has created the list; before that, or after a failed reader setup,
	 * outlines is null and this throws.
	 */
	public boolean isEmpty()
	{ return outlines.isEmpty(); }

	public void run()
	{
		try
		{
			InputStreamReader isr;
			if (encoding == null)
			{
				isr = new InputStreamReader(is);
			}
			else
			{
				isr = new InputStreamReader(is, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			if (br != null)
			{ outlines = new ArrayList(); }
			String line = null;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if(!line.equalsIgnoreCase(""))
				{ outlines.add(line); }
			}
		}
		catch (IOException ex)
		{ 
			// Lines read before the failure stay in outlines, so a partial list can sit alongside
			// a stored exception.
			ioe = ex;
		}
	}
}
