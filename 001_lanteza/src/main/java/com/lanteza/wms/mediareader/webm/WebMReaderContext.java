/*
 * Passed through every WebMReaderParser call so that each parsed track entry reaches the same
 * listener. With no listener set, the parser still reads but reports nothing.
 */
package com.lanteza.wms.mediareader.webm;

// the state of one WebM parse: the listener that is told what the parser finds
public class WebMReaderContext
{
	WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
