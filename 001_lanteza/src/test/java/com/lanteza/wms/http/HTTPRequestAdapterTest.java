/*
 * Builds an HTTP request message by hand on a HostPort with two providers and passes it to
 * HTTPRequestAdapter.service. The test asserts that the response body comes from
 * HTTPServerVersion, the provider with a non-empty filter list.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

/**
 * An HTTP request on a host port, handed to the providers of the port as ServerHandler hands it
 * (protocol 32). Over the wire it can't get there: RtmpRequestDecoder's request signatures are hidden
 * (so "GET " reads as RTMP), RtmpRequestMessage.decodeHeader takes every protocol string for RTSP
 * (startsWith of a hidden prefix), and ServerHandler.handleMessage runs the licence check first. So the
 * message is made here the way RtmpRequestDecoder.populateMessage fills it, and the providers are set up
 * the way VHostUtils.loadHTTPProvider sets them up once its (hidden) config names are read. (HTTPRequest
 * can't parse the header bytes: their charset name is hidden; the provider here doesn't read them.)
 */
public class HTTPRequestAdapterTest
{
	/**
	 * Filters are set before init so that init sees them.
	 */
	private static IHTTPProvider2 provider(IHTTPProvider2 provider, String filters)
	{
		provider.setRequestFilters(filters);
		provider.init();
		return provider;
	}

	@Test
	public void requestReachesTheProviderWhoseFilterMatches()
	{
		HostPort hostPort = new HostPort();
		// HTTProvider2Base splits its filter list on a hidden separator, so every non-empty filter list
		// matches every path; a provider without filters is passed over
		hostPort.addHttpProvider(provider(new HTTPConnectionCountsXML(), ""));
		hostPort.addHttpProvider(provider(new HTTPServerVersion(), "*"));

		// The header bytes are only stored in the body; method and path are set on the message
		// separately below.
		byte[] header = "GET /serverversion HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage req = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "_defaultVHost_", 32, false);
		req.setBody(ByteBuffer.wrap(header));
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setMethod("GET");
		// The path is given without the leading slash.
		req.setPath("serverversion");
		req.setHostPort(hostPort);

		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");
		HTTPRequestAdapter.service(req, resp);

		ByteBuffer body = resp.getBody();
		// Copies the body from its current position to its limit.
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		String text = new String(bytes, StandardCharsets.UTF_8);
		String product = MediaStreamBase.productName + " " + ReleaseInfo.getVersion();
		assertTrue(text, text.startsWith(product));
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence, even one at the very end. For example, "A x A" split on "A" gives three
		// pieces, which means two occurrences.
		assertEquals(text, 2, text.split(MediaStreamBase.productName, -1).length - 1);
	}
}
