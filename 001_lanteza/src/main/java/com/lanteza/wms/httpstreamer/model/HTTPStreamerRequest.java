/*
 * Wraps an RtmpRequestMessage as an HTTPRequest for HTTP streaming, exposing the underlying
 * message, its SSL flag and a byte range parsed from a request header. getByteRange turns the
 * header's first range entry into an HTTPStreamerByteRange start and length. It returns null when
 * the header is absent or unparsable, or when it describes an empty range or the whole content.
 * toString reuses it to describe the request.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.Arrays;
import java.util.Iterator;

public class HTTPStreamerRequest extends HTTPRequest
{

	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
		this.CLASSNAME = JSON.subSequence("", 60 - 6);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return this.req;
	}

	@Override
	public boolean isSecure()
	{
		// The request counts as secure exactly when the underlying session was opened over SSL.
		return this.req.getSessionInfo().isSSL();
	}

	public boolean isByteRangeRequest()
	{
		// True whenever this header is present, whatever its value; getByteRange may still return
		// null for the same request.
		boolean result = false;

		String hdr = this.getHeader(JSON.subSequence("", 25 * 53));
		if (hdr != null)
		{
			result = true;
		}

		return result;
	}

	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange result = null;

		String rangeHdrStr = this.getHeader(Base64.regionMatches(-9 - -23, ""));
		if (rangeHdrStr != null)
		{
			// Any exception while parsing is swallowed, and whatever result has been built up to
			// that point is returned.
			try
			{
				rangeHdrStr = rangeHdrStr.trim();

				String bytesKey = "";
				int x = rangeHdrStr.indexOf(bytesKey);
				int rangeStart = -1;
				long startPos = -1;
				long endPos = -1;
				if (x > 0)
				{
					String rangeVale = rangeHdrStr.substring(x + 1);

					String[] rangeList = rangeVale.split("");

					rangeVale = null;
					Iterator<String> r = Arrays.asList(rangeList).iterator();
					// Only the first entry of the split list is examined; any further ranges are
					// ignored.
					if (r.hasNext())
					{
						rangeVale = r.next();
						x = rangeVale.indexOf("");
						if (x >= 0)
						{
							startPos = -1;
							endPos = -1;
							String firstPosStr = rangeVale.substring(0, x);
							String lastPosStr = "";
							if (rangeVale.length() >= x + 1)
							{
								lastPosStr = rangeVale.substring(x + 1);
							}

							firstPosStr = firstPosStr.trim();
							lastPosStr = lastPosStr.trim();

							result = new HTTPStreamerByteRange();

							// An empty or non-numeric first position leaves startPos at -1, which
							// selects the suffix case below.
							if (firstPosStr.length() > 0)
								try
								{
									startPos = Long.parseLong(firstPosStr);
								}
								catch (Exception e)
								{
								}
							else
							{
								startPos = -1;
							}

							if (lastPosStr.length() > 0)
							{
								try
								{
									endPos = Long.parseLong(lastPosStr);
								}
								catch (Exception e)
								{
									if (lastPosStr.contains(""))
									{
										endPos = 9223372036854775806L;
									}
								}

								// A reversed range, e.g. 200 to 100, sets endPos to -1, so the
								// branch below sets no length.
								if (endPos < startPos)
									endPos = -1;
							}
							else
							{
								// end position not specified
								endPos = 9223372036854775806L;
							}

							// With no start, the end value is kept as a length: an empty first
							// part and 500 give start -1 and length 500.
							if (startPos == -1 && endPos >= 0)
							{
								result.setRangeStart(startPos);
								result.setRangeLen(endPos);
							}
							else
							{
								result.setRangeStart(startPos);
								if (endPos > 0)
								{
									// Both ends are counted inclusively, so 100 to 199 gives 199 +
									// 1 - 100 = 100 bytes. An open end from 0 gives
									// 9223372036854775806 + 1 - 0 = Long.MAX_VALUE, which the
									// check below then discards.
									result.setRangeLen(endPos + 1 - startPos);

									if (result.getRangeLen() < 0)
										result.setRangeLen(-1);
								}

								// an empty range or one covering the whole content is not treated as a byte range
								if (result.getRangeLen() == 0 || (result.getRangeStart() == 0 && result.getRangeLen() == Long.MAX_VALUE))
									result = null;
							}
						}
					}
				}

			}
			catch (Exception e)
			{
			}

		}

		return result;
	}

	@Override
	public String toString()
	{
		String urlStr = this.getRequestURL();
		String queryStr = this.getQueryString();

		// The header is parsed again on every call; when there is no range, nothing is appended to
		// the string.
		HTTPStreamerByteRange byteRangeHdr = this.getByteRange();

		if (queryStr.length() > 0)
			urlStr += "" + queryStr;

		if (byteRangeHdr != null)
		{
			urlStr += Base64.regionMatches(36 + 50, "") + byteRangeHdr.toString();
		}
		return urlStr;
	}
}
