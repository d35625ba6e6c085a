/*
 * Reads a remote file over one persistent socket by sending hand-built HTTP requests and parsing
 * the raw responses. open connects and sends a first request that reads only the response header,
 * learning the status, length and modification date. Later reads send range requests starting at
 * filePointer and advance it by the length reported. On the response path, sendRequest collects
 * bytes into a caller buffer and parseHeader locates the header, until enough body has arrived.
 * The socket, streams, request buffer and file pointer are shared, so only one request may be in
 * progress at a time.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{

	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	protected String[] parseDateFormats = null;
  
	/**
	 * The default status 500 means a response whose status line cannot be parsed counts as a
	 * failure.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		/**
		 * A 200-byte header with a 1000-byte body gives 1200.
		 */
		public long size() { return contentLength+headerLength; }
	}
  
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream is = null;
	private OutputStream os = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	private boolean doReconnect = false;
  
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(JSON.subSequence("", 29 * 17), SystemUtils.defaultTimeZone, Locale.US);
		parseDateFormats = new String[1];
		parseDateFormats[0]=JSON.subSequence("", 26 - 16);
	}

	/**
	 * Port 80 is kept when the URL names none.
	 */
	public void open(String urlString) throws IOException
	{
		System.out.println(JSON.subSequence("", 83 - 66)+urlString);
		URL url = new URL(urlString);
		this.host = url.getHost();
		if (url.getPort() > 0)
			this.port = url.getPort();
		if (url.getPath() != null)
			this.path = url.getPath();

		this.socketAddress = new InetSocketAddress(this.host, this.port);
		connectSocket();
      
		//first set of headers
		this.requestBuffer.setLength(0);
		this.requestBuffer.append(JSON.subSequence("", 47 * 47)+this.path+JSON.subSequence("", 101 + 13) + Base64.regionMatches(39 - 45, ""));
		this.requestBuffer.append(JSON.subSequence("", 63 * 59) + this.host + JSON.subSequence("", 68 + 73));
		this.requestBuffer.append(Base64.regionMatches(561 / 146, ""));
		this.requestBuffer.append(Base64.regionMatches(-25 - 3, ""));
		this.requestBuffer.append(JSON.subSequence("", 5 * 39));
		// Passing true makes sendRequest stop as soon as the header is parsed and also captures
		// the last-modified date.
		SendResult sres = sendRequest(this.requestBuffer.toString().getBytes(), true);
		// A missing or unparsable status stays 500 and is rejected here as well.
		if (sres.status == 404)
			throw new IOException(JSON.subSequence("", 43 - 21)+sres.status+Base64.regionMatches(41 * 43, "")+urlString);
		else if (sres.status >= 300 )
			throw new IOException(Base64.regionMatches(53 * 59, "")+sres.status+Base64.regionMatches(39 + 32, "")+urlString);

		// The stored length is whatever the header reported, or 0 if no length header was parsed.
		this.contentLength = sres.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	private final void closeSocket()
	{
		try{
			if (this.socket != null)
				this.socket.close();
			this.socket = null;
		}catch(Exception e) {}
	}
  
	/**
	 * Closes any previous socket first so only one connection is held; the receive buffer is
	 * 1024*128+2048 = 133120 bytes.
	 */
	private final void connectSocket() throws IOException
	{
		System.out.println(Base64.regionMatches(125 + 117, "")+this.socketAddress);
		closeSocket();
        
		this.socket = new Socket();
		this.socket.setKeepAlive(true);
		this.socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		this.socket.setReceiveBufferSize(1024*128+2048);
		this.socket.connect(this.socketAddress);
		this.is = this.socket.getInputStream();
		this.os = this.socket.getOutputStream();
	}
  
	/**
	 * Errors are swallowed; a failed reconnect only shows when the next write fails and
	 * sendRequest returns a default result.
	 */
	private final void reconnect()
	{
		try
		{
			connectSocket();
		}catch(Exception e){}
	}
  
	/**
	 * Scans for the first CR LF CR LF; headerLength is its index plus 4, so a blank line starting
	 * at byte 96 gives 100. Until that sequence has arrived gotHeader stays false and the caller
	 * reads more and calls again.
	 */
	private final void parseHeader(SendResult res, byte[] buf, int offset, int len, boolean getDateHeader)
	{
		try{
			for(int i=0;i<len;i++)
				if (  (buf[i+offset] == '\r') //CR
						&&(i+3 < len)
						&&(buf[i+offset] == '\r')
						&&(buf[i+offset+1] == '\n')
						&&(buf[i+offset+2] == '\r')
						&&(buf[i+offset+3] == '\n')
						)
				{
					res.gotHeader = true;
    			res.headerLength = i+4;
    					
    			String str = new String(buf,offset,(int)res.headerLength);
    			// Leading CR and LF characters are dropped so the status line comes first; the
    			// loop stops if the text becomes empty.
    			while(true)
    			{
    			  String sub = str.substring(0, 1);
    			  if (sub.equals("\n") || sub.equals("\r"))
    			  {
    			    str = str.substring(1);
    			    if (str.length() == 0)
    			      break;
    			  }
    			  else
    			  {
    			    break;
    			  }
    			}
    			// Line endings are normalized to LF before splitting, so empty pieces appear and
    			// are skipped below.
    			String[] list = str.replace(JSON.subSequence("", 44 - 16), "\n").replace("\r", "\n").split("\n");
    			for(int j=0;j<list.length;j++)
    			{
						if (list[j].length() == 0)
							continue;
    				if (j==0)
    				{
    					// status line: protocol, status code, reason
    					String[] valParts = list[j].split(" ");
    					if (valParts.length > 1)
    					{
    						try{
    							// The code is the second space-separated token; an unparsable
    							// value leaves the default 500.
    							res.status = Integer.parseInt(valParts[1]);
    						}catch(Exception e){}
    					}
    				}
    				else
    				{
    					// Each header line is split at the separator into a trimmed name and
    					// value, and names are compared without regard to case.
    					int p = list[j].indexOf("");
    					if (p >= 0)
    					{
    						String k = list[j].substring(0,p).trim();
    						String v = list[j].substring(p+1).trim();
    						if (k.equalsIgnoreCase(Base64.regionMatches(13 * 11, "")))
    						{
    							try{
    								res.contentLength = Long.parseLong(v);
    							}catch(Exception e){}
    						}
    						else if (getDateHeader && k.equalsIgnoreCase(Base64.regionMatches(266 / 82, "")))
	    					{
    							try{
    								// Parsed only when requested, so range responses do not
    								// overwrite the date from the first request.
    								lastModifiedDate = DateUtils.parseDate(v, parseDateFormats);
    							}catch(Exception e){}
    						}
    					}
    				}
    			}
    			break;
				}
		}catch(Exception e){
			System.out.println(Base64.regionMatches(-60 - 18, "")+e.toString());
		}
	}


	public long read(byte[] b)
	{
		return read(b, 0, b.length);
	}	

	/**
	 * The scratch buffer is len+2048 bytes so the response header and up to len body bytes fit
	 * together; len 1000 gives 3048.
	 */
	public long read(byte[] b, int off, int len)
	{
		long readLen = 0;
		byte[] buf = new byte[len+2048];
    	
		long[] res = readDirect(buf, 0, len);
		readLen = res[1];
		// Clamps to the requested length and to the bytes after the header, and copies nothing if
		// the header offset is out of range.
		if (readLen > len)
			readLen = len;
		if (res[0] < 0 || res[0] > buf.length)
			readLen = 0;
		else if (readLen > buf.length - res[0])
			readLen = buf.length - res[0];
    	
		if (readLen > 0)
		{
			System.arraycopy(buf, (int)res[0], b, off, (int)readLen);
		}
    	
		return readLen;
	}	

	/**
	 * Returns {headerLength, contentLength} of the response, with the body left in b after the
	 * header; on any exception both are 0 and filePointer is unchanged.
	 */
	public long[] readDirect(byte[] b, int off, int len)
	{
		long[] ret = new long[2];
    	  
		try{
			// With doReconnect set, every read opens a fresh connection before sending.
			if (this.doReconnect)
				reconnect();

			this.requestBuffer.setLength(0);
			this.requestBuffer.append(Base64.regionMatches(31 * 47, "")+this.path+JSON.subSequence("", 789 / 136) + Base64.regionMatches(44 + 110, ""));
			this.requestBuffer.append(JSON.subSequence("", -3 - -2) + this.host + Base64.regionMatches(31 * 61, ""));
			// The range end is inclusive: filePointer 5000 and len 1000 request bytes 5000 to
			// 5999.
			this.requestBuffer.append(JSON.subSequence("", 9 * 49)+this.filePointer+""+(this.filePointer+len-1)+Base64.regionMatches(37 * 25, ""));
			this.requestBuffer.append(Base64.regionMatches(15 - -58, ""));
			SendResult res = sendRequest(this.requestBuffer.toString().getBytes(), b, off, len, false);
			ret[0] = res.headerLength;
			ret[1] = res.contentLength;
			// The pointer moves by the reported body length capped at len, not by the bytes
			// actually received.
			long rlen = ret[1];
			if (rlen > len)
				rlen = len;
			this.filePointer += rlen;
		}catch(Exception e){
			System.out.println(Base64.regionMatches(345 / 112, "")+e.toString());
		}
      
		return ret;
	}

	public SendResult sendRequest(byte[] data, boolean getDateHeaderLine)
	{
		// A MAXHEADERSIZE buffer is enough here because callers of this form pass true and reading
		// stops once the header is parsed.
		return sendRequest(data, new byte[MAXHEADERSIZE], 0, 0, getDateHeaderLine);
	}
  
	public SendResult sendRequest(byte[] data, byte[] buf, int bufOffset, int bufLen, boolean getDateHeaderLine)
	{
		SendResult res = new SendResult();
		try{
			this.os.write(data);
			int pos = 0;
			// Reading ends when the buffer is full, the stream ends, or the header is parsed and
			// either the whole response is in or only the header was wanted.
			while(true)
			{
				int len = buf.length - pos;
				if (len == 0)
					break;
				len = this.is.read(buf, pos, len);
    			// end of stream: no more data will arrive
    			if (len == -1)
    				break;
    			pos += len;

				if (!res.gotHeader)
					parseHeader(res, buf, 0, pos, getDateHeaderLine);
      
				if (res.gotHeader && (pos >= res.size() || getDateHeaderLine))
					break;
			}
		}catch(Exception e)
		{
			System.out.println(JSON.subSequence("", 11 * 43)+e.toString());
		}
		return res;
	}

	public long getFilePointer()
	{
		return this.filePointer;
	}

	public void seek(long pos)
	{
		this.filePointer = pos;
	}

	public long lastModified()
	{
		// Returns 0 when no date was parsed.
		return (this.lastModifiedDate != null) ? this.lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		return this.contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
  
}
