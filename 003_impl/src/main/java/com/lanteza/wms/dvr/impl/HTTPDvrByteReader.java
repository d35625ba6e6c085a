/*
 * HTTP client that sends one GET request for a URL and reads the whole response into a single byte
 * array. readDirect builds the request text in the inherited msgBuf through getGetCommand and
 * sends it with sendRequest. It tries up to maxRetries times, reconnecting when the socket is
 * closed, and keeps only a 2xx reply. sendRequest grows its buffer as data arrives and closes the
 * socket on failure or when the reply is not keep-alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader {
	private static final Class<HTTPDvrByteReader> selfClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port) {
		super(host, port);
	}

	protected void getGetCommand(String url) {
		// Clears the inherited buffer so text from an earlier request does not build up.
		msgBuf.setLength(0);
		msgBuf.append(Base64.regionMatches(49 + 19, "") + getRequestPath(url, super.host, super.port) + JSON.subSequence("", -62 - 44) + Base64.regionMatches(366 / 78, ""));
		msgBuf.append(Base64.regionMatches(237 / 54, "") + super.host + "" + super.port + JSON.subSequence("", 109 + 92));
		// The user agent line is added only when one is set.
		if (super.userAgent != null)
			msgBuf.append(Base64.regionMatches(47 * 61, "") + super.userAgent + JSON.subSequence("", 1170 / 244));
		msgBuf.append(Base64.regionMatches(3 * 5, ""));
		msgBuf.append(JSON.subSequence("", 31 * 45));
		msgBuf.append(JSON.subSequence("", 33 * 47));
	}

	public HTTPByteReaderResult readDirect(String url) {
		HTTPByteReaderResult byteReaderResult = null;
		super.reqPath = url;
		getGetCommand(super.reqPath);
		// getBytes uses the platform default charset.
		byte[] request = msgBuf.toString().getBytes();
		// If maxRetries is zero or less, no attempt is made and null is returned.
		for (int i = 0; i < super.maxRetries; i++) {
			if (!isOpen())
				reconnect();
			if (isOpen()) {
				SendResult sendResult = sendRequest(request, 0, false);
				if (sendResult != null) {
					if (sendResult.buffer != null) {
						if (sendResult.status >= 200 && sendResult.status < 300) {
							byteReaderResult = new HTTPByteReaderResult();
							byteReaderResult.buffer = sendResult.buffer;
							byteReaderResult.contentLength = sendResult.contentLength;
							byteReaderResult.headerLength = sendResult.headerLength;
						}
					}
				}
				// A non-2xx or empty reply leaves the result null, so the loop tries again.
				if (byteReaderResult != null)
					break;
			}
		}
		// Always closes, even after a keep-alive success.
		close();
		return byteReaderResult;
	}

	public HTTPByteReader.SendResult sendRequest(byte[] request, int headerSize, boolean getHeadersOnly) {
		if (super.socket == null)
			return null;
		OutputStream socketOutputStream = null;
		InputStream socketInputStream = null;
		try {
			socketOutputStream = super.socket.getOutputStream();
			socketInputStream = super.socket.getInputStream();
		}
		catch (Exception ignored) {
			return null;
		}
		if (socketOutputStream == null || socketInputStream == null)
			return null;

		SendResult sendResult = new SendResult();
		// readDirect passes 0, so the buffer starts at 4096 bytes.
		sendResult.buffer = new byte[4096 + headerSize];

		int numReadPrev = 0;
		long targetLength = -1L;
		try {
			socketOutputStream.write(request);
			do {
				int bytesReceived = 0;
				int avail = sendResult.buffer.length - numReadPrev;
				// When full, the buffer grows by 1024 bytes, or up to double when a larger length
				// is known. Example: a full 4096 buffer with target 20000 grows to min(20000,
				// 8192) = 8192.
				if (avail <= 0) {
					long newLength = sendResult.buffer.length + 1024L;
					if (targetLength > newLength)
						newLength = Math.min(targetLength, sendResult.buffer.length * 2L);
					byte[] newBuf = new byte[(int) newLength];
					System.arraycopy(sendResult.buffer, 0, newBuf, 0, sendResult.buffer.length);
					sendResult.buffer = newBuf;
					avail = sendResult.buffer.length - numReadPrev;
				}
				bytesReceived = socketInputStream.read(sendResult.buffer, numReadPrev, avail);
				// End of stream before the reply is complete gives null, and the socket is closed
				// below.
				if (bytesReceived == -1) {
					sendResult = null;
					break;
				}

				numReadPrev += bytesReceived;
				if (!sendResult.gotHeader) {
					// The header is parsed again from the start of the buffer after each read
					// until it is complete.
					parseHeader(sendResult, sendResult.buffer, 0, numReadPrev, getHeadersOnly);
					if (sendResult.gotHeader) {
						// the buffer grows with the data actually received, up to the announced length
						targetLength = sendResult.contentLength + (long) numReadPrev;
						// A negative content length, or a total above Integer.MAX_VALUE that could
						// not be held in one array, gives null.
						if (sendResult.contentLength < 0 || targetLength > Integer.MAX_VALUE) {
							sendResult = null;
							break;
						}
					}
				}

				if (sendResult.gotHeader) {
					if (numReadPrev >= sendResult.size() || getHeadersOnly) {
						break;
					}
				}

			} while (true);
		}
		catch (Exception e) {
			// Any I/O error gives null, which closes the socket below.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches(762 / 180, "") + getConextPath() + Base64.regionMatches(7 * 15, ""), e);
			sendResult = null;
		}

		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();

		return sendResult;
	}

}
