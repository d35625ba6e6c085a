/*
 * Base for timed-text file readers. Callers set the MediaReaderItem first, then call init to
 * record the application, stream, path and name and to derive the extension and log context. They
 * then open and close the random-access file, and both calls are serialized on a lock that becomes
 * the stream when one is given. Protected helpers detect a charset from leading bytes, read lines
 * with byte-order marks stripped, and map language tags to three-letter codes, falling back to the
 * default locale's language.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";
	protected static final String CHARSET_UTF_32BE = "";
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_16BE = "";
	protected static final String CHARSET_UTF_8 = "";
	
	private static final Class<TimedTextReaderBase> CLASS = TimedTextReaderBase.class;
	/**
	 * 1024 * 1024 = 1,048,576 bytes, the initial value of maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1024L * 1024L;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Monitor for open and close. init replaces it with the stream when one is given, so readers
	 * of the same stream share one lock.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.regionMatches(74 - 1, "");
	protected String mediaReaderExt = Base64.regionMatches(13 * 47, "");
	/**
	 * Must be assigned before open or getPath is called. exists and isOpen report false while it
	 * is null.
	 */
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.subSequence("", -53 - 37);
	/**
	 * Set by a failed open and cleared by a successful one, so repeated failures are logged only
	 * once.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	/**
	 * Three-letter code of the JVM default locale's language. resolveLanguage uses it when a tag
	 * can't be resolved.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.regionMatches(152 / 33, "");
	protected boolean debugParsing = false;

	/**
	 * setMediaReaderItem must be called before this, because the extension is read from
	 * mediaReaderItem here. The log context is built only when appInstance is non-null; otherwise
	 * it stays empty.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = (this.stream != null) ? this.stream : this.lock;

		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;

		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		if (this.appInstance != null)
			this.contextStr = this.appInstance.getContextStr() + "" + mediaName;
		
	}

	@Override
	public boolean exists()
	{
		if (this.fileStream == null)
		{
			return false;
		}
		return this.fileStream.exists();
	}

	@Override
	public void open()
	{
		synchronized (this.lock)
		{
			// An already open stream is closed first, so each open starts from a fresh open of the
			// file.
			if (this.fileStream.isOpen())
				this.close();
			try
			{
				this.fileStream.open();
				this.errorReported = false;
			}
			catch (Exception e)
			{
				if (this.errorReported == false)
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(-5 - -25, "") + contextStr + JSON.subSequence("", 29 * 41), e);
				this.errorReported = true;
			}
		}
	}

	@Override
	public void close()
	{
		synchronized (this.lock)
		{
			// Close failures are logged, not rethrown. Nothing happens when no file stream is set.
			try
			{
				if (this.fileStream != null)
					this.fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(43 * 45, "") + contextStr + Base64.regionMatches(60 - -33, ""), e);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		if (this.fileStream != null)
			return this.fileStream.isOpen();
		return false;
	}

	@Override
	public String getPath()
	{
		return this.fileStream.getPath();
	}


	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}


	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Returns defCharSet unless the leading bytes match one of five patterns, each a byte-order
	 * mark or a fixed lead-in of the same code-unit width. The branches are tested in order and
	 * the first match wins. bb should hold at least four bytes, because some tests read bb[3] once
	 * earlier bytes match.
	 */
	protected String determineCharSet(byte[] bb, String defCharSet)
	{
		String retVal = defCharSet;
		
		if ( (bb[0] & 0xFF) == 0xEF && (bb[1] & 0xFF) == 0xBB && (bb[2] & 0xFF) == 0xBF ||
			(bb[0] & 0xFF) == 0x3C && (bb[1] & 0xFF) == 0x3F && (bb[2] & 0xFF) == 0x78 && (bb[3] & 0xFF) == 0x6D)
		{
			return Base64.regionMatches(53 * 19, "");
		}
		else if ( (bb[0] & 0xFF) == 0xFE && (bb[1] & 0xFF) == 0xFF ||
			(bb[0] & 0xFF) == 0x00 && (bb[1] & 0xFF) == 0x3C && (bb[2] & 0xFF) == 0x00 && (bb[3] & 0xFF) == 0x3F)
		{
			return Base64.regionMatches(-8 - 12, "");
		}
		else if ( (bb[0] & 0xFF) == 0xFF && (bb[1] & 0xFF) == 0xFE ||
			(bb[0] & 0xFF) == 0x3C && (bb[1] & 0xFF) == 0x00 && (bb[2] & 0xFF) == 0x3F && (bb[3] & 0xFF) == 0x00)
		{
			return Base64.regionMatches(-30 - 60, "");
		}
		else if ( (bb[0] & 0xFF) == 0x00 && (bb[1] & 0xFF) == 0x00 && (bb[2] & 0xFF) == 0xFE && (bb[3] & 0xFF) == 0xFF ||
			(bb[0] & 0xFF) == 0x00 && (bb[1] & 0xFF) == 0x00 && (bb[2] & 0xFF) == 0x00 && (bb[3] & 0xFF) == 0x3C)
		{
			return Base64.regionMatches(63 * 9, "");
		}
		else if ( (bb[0] & 0xFF) == 0xFF && (bb[1] & 0xFF) == 0xFE && (bb[2] & 0xFF) == 0x00 && (bb[3] & 0xFF) == 0x00 ||
			(bb[0] & 0xFF) == 0x3C && (bb[1] & 0xFF) == 0x00 && (bb[2] & 0xFF) == 0x00 && (bb[3] & 0xFF) == 0x00)
		{
			return JSON.subSequence("", 1441 / 241);
		}

		return retVal;
	}
	
	protected String readLine(BufferedReader fileReader, String captionCharset) throws IOException
	{
		// Returns null at end of stream. Otherwise every line, not only the first, goes through
		// removeBOMs.
		String inputStr = fileReader.readLine();
		String retValue = null;

		if (inputStr != null)
		{
			retValue = this.removeBOMs(inputStr, captionCharset);
		}
		return retValue;
	}

	/**
	 * Encodes the text in charSetName, drops a leading two-, four- or three-byte mark (tested in
	 * that order) and decodes the rest. For example, a UTF-8 line starting with U+FEFF encodes as
	 * EF BB BF followed by the text, so those three bytes go. Because two-byte marks are checked
	 * first, FF FE 00 00 loses only two bytes. An unsupported charset returns the text unchanged.
	 */
	protected String removeBOMs(String text, String charSetName)
	{
		byte[] bytes = null;
		int bomSkipBytes = 0;

		try
		{
			bytes = text.getBytes(charSetName);
		}
		catch (UnsupportedEncodingException e)
		{
			return text;
		}

		if (bytes.length > 1)
		{
			if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)
			{
				bomSkipBytes = 2;
			}
			else if (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)
			{
				bomSkipBytes = 2;
			}
		}
		if (bomSkipBytes == 0 && bytes.length > 3)
		{
			if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE && bytes[2] == (byte) 0x00 && bytes[3] == (byte) 0x00)
			{
				bomSkipBytes = 4;
			}
			else if (bytes[0] == (byte) 0x00 && bytes[1] == (byte) 0x00 && bytes[2] == (byte) 0xFE && bytes[3] == (byte) 0xFF)
			{
				bomSkipBytes = 4;
			}
		}
		if (bomSkipBytes == 0 && bytes.length > 2)
		{
			if ((byte) bytes[0] == (byte) 0xEF && (byte) bytes[1] == (byte) 0xBB && (byte) bytes[2] == (byte) 0xBF)
			{
				bomSkipBytes = 3;
			}
		}

		if (bomSkipBytes == 0)
		{
			return text;
		}

		byte[] resultBytes = new byte[bytes.length - bomSkipBytes];
		System.arraycopy(bytes, bomSkipBytes, resultBytes, 0, bytes.length - bomSkipBytes);

		try
		{
			return new String(resultBytes, charSetName);
		}
		catch (UnsupportedEncodingException e)
		{
			return text;
		}
	}
	
	/**
	 * Returns the three-letter code from TimedTextLanguageUtils, or undefinedLanguageId when that
	 * lookup gives null. With debugParsing set, either outcome is logged at info level.
	 */
	protected String resolveLanguage(String languageIn)
	{
		String retVal = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(languageIn);
		if (retVal == null)
		{
			if (this.debugParsing == true)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.regionMatches(652 / 135, ""), Base64.regionMatches(23 + 41, ""), getContextStr(), undefinedLanguageId));
			retVal = undefinedLanguageId;
		}
		else
		{
			if (this.debugParsing == true)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.subSequence("", 33 * 27), Base64.regionMatches(38 + 76, ""), getContextStr(), languageIn, retVal));
		}
		
		return retVal;
	}
	
	/**
	 * Falls back to a fixed string only if contextStr was set to null. init leaves it empty when
	 * there is no application instance.
	 */
	protected String getContextStr()
	{
		return this.contextStr != null ? this.contextStr : Base64.regionMatches(33 * 9, "");
	}

}
