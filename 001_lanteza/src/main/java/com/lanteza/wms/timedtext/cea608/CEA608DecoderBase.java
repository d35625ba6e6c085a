/*
 * Decoders built on this class feed caption commands to a parser they own and report the results
 * to listeners. Each notification runs over a copy of the listener list taken under its lock, so a
 * listener added during a notification is only called from the next one. A listener that throws is
 * logged without stopping the others. The setters either pass straight through to the parser or
 * store fields that subclasses read.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

// what the live CEA-608 decoders share: the stream, the parser that turns commands into captions, their settings and listeners
public abstract class CEA608DecoderBase implements ICEA608Decoder
{
	protected IMediaStream stream = null;
	/**
	 * The field switches, XDS parsing and verbose logging setters all act on this parser rather
	 * than on fields here.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	protected long lastCaptionDTS = 0;
	protected int idleTimeToFlushDecoder = 250;
	protected boolean log608AsRaw = false;
	protected boolean log608AsSCC = false;
	protected int maximumWarnMessages = 0;
	protected int numLogMessages = 0;
	private List<ICEA608CaptionListener> listeners = new ArrayList<ICEA608CaptionListener>();

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		// With a null stream, the parser's context string is left unset.
		if (stream != null)
			parser.setContextStr(stream.getContextStr());
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	private List<ICEA608CaptionListener> copyListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<ICEA608CaptionListener>(listeners);
		}
	}

	protected void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		for (ICEA608CaptionListener listener : copyListeners())
		{
			try
			{
				listener.onCaptionsAdded(this, captions);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CEA608DecoderBase.class).error(e.toString(), e);
			}
		}
	}

	protected void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands)
	{
		for (ICEA608CaptionListener listener : copyListeners())
		{
			try
			{
				listener.onXDSAdded(this, xdsCommands);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CEA608DecoderBase.class).error(e.toString(), e);
			}
		}
	}

	public void setEnableField1(boolean enable)
	{
		// The parser numbers fields from 0, so field 1 is index 0 and field 2 is index 1.
		parser.setFieldEnabled((short)0, enable);
	}

	public void setEnableField2(boolean enable)
	{
		parser.setFieldEnabled((short)1, enable);
	}

	public void setXDSParsingEnabled(boolean enable)
	{
		parser.setXDSParsingEnabled(enable);
	}

	public void setVerboseLogging(boolean verbose)
	{
		parser.setDebugVerboseParsing(verbose);
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	/**
	 * Like the idle flush time and the two logging flags, this value is only stored here for
	 * subclasses to read.
	 */
	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}
}
