/*
 * Answers an authenticated HTTP request with a status report that walks every virtual host, its
 * application folders, the applications already created, their instances, and each instance's
 * clients, HTTP streamer sessions and RTP sessions. The report is built in one StringBuffer from
 * fixed text fragments returned by Base64.regionMatches and JSON.subSequence, interleaved with
 * live values. Free-text values pass through entity escaping. All idle times are measured against
 * one timestamp taken at the start. An exception during the walk is logged, and whatever text was
 * built up to that point is still written to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * doHTTPAuthentication, which onHTTPRequest calls first, comes from HTTProvider2Base.
 */
public class HTTPServerInfoXML extends HTTProvider2Base {

	
	/**
	 * Writes the current, total, accepted and rejected values, each between its own leading and
	 * trailing fragment. It is called for virtual hosts, applications and application instances,
	 * so every level reports the same four-value block in the same order.
	 */
	private void appendConnectionCounter(StringBuffer outBuffer, ConnectionCounter counter) {
		outBuffer.append(Base64.regionMatches(-30 - 33, "")+counter.getCurrent()+JSON.subSequence("", 59 * 31));
		outBuffer.append(JSON.subSequence("", 13 * 15)+counter.getTotal()+Base64.regionMatches(30 - 10, ""));
		outBuffer.append(JSON.subSequence("", 39 - 15)+counter.getTotalAccepted()+JSON.subSequence("", 9 - -42));
		outBuffer.append(JSON.subSequence("", 1357 / 241)+counter.getTotalRejected()+Base64.regionMatches(11 * 63, ""));
	}

	
	/**
	 * Optional fields such as referrer and query string go through this before encodeXml.
	 * Concatenating a null String would put the text "null" into the report, and encodeXml passes
	 * null straight back.
	 */
	public String fixNull(String s) {
		if (s == null)
			return "";
		return s;
	}

	/**
	 * Copies the input one character at a time and replaces the five XML special characters with
	 * entity references. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null input returns
	 * null. The builder starts at the input length and grows when entities make the result longer.
	 */
	private static String encodeXml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Nesting follows the object tree: vhost, then application folder, then instance, then
	 * clients, HTTP streamer sessions and RTP sessions. Each level appends an opening fragment,
	 * its fields, its children and a closing fragment, so the append order is the report's
	 * structure.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns before any header or body is written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer outBuffer = new StringBuffer();
		// Captured once, so every idle or elapsed value in the report is relative to the same
		// instant, even if the walk takes noticeable time.
		long currTime = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			outBuffer.append(Base64.regionMatches(103 + 87, ""));
			for(String vhostName: vhostNames)
			{
				// A name may be listed but no longer resolve to a host; such names are skipped,
				// along with their opening and closing fragments.
				IVHost vhost1 = VHostSingleton.getInstance(vhostName);
				if (vhost1 == null)
					continue;
				
				outBuffer.append(JSON.subSequence("", -66 - 8));
				outBuffer.append(Base64.regionMatches(1487 / 218, "")+vhostName+JSON.subSequence("", 102 + 27));
				outBuffer.append(Base64.regionMatches(-21 - -64, "")+vhost1.getTimeRunningSeconds()+JSON.subSequence("", 573 / 87));
				outBuffer.append(Base64.regionMatches(35 - -63, "")+vhost1.getConnectionLimit()+JSON.subSequence("", -63 - 8));
				appendConnectionCounter(outBuffer,vhost1.getConnectionCounter());
				
				// appNames holds the applications that exist, while appFolderNames lists every
				// configured folder. A folder counts as instantiated only when its name also
				// appears in appNames.
				List<String> appNames = vhost1.getApplicationNames();

				List<String> appFolderNames = vhost1.getApplicationFolderNames();
				
				for(String appFolderName: appFolderNames)
				{
					outBuffer.append(JSON.subSequence("", -56 - 58));
					outBuffer.append(JSON.subSequence("", 13 - -49)+appFolderName+Base64.regionMatches(110 + 54, ""));

					boolean isInstantiated = appNames.contains(appFolderName);
					
					// The middle fragment is chosen by isInstantiated, so folders with and without
					// a live application are both listed.
					outBuffer.append(JSON.subSequence("", 87 + 13)+(isInstantiated ? JSON.subSequence("", 87 + 85) : JSON.subSequence("", 49 * 59))+Base64.regionMatches(113 - 19, ""));
				
					if (isInstantiated)
					{
						IApplication app = vhost1.getApplication(appFolderName);
						if (app == null){
							continue;
						}

						// Application running time and counters are reported only for instantiated
						// folders whose application lookup returns non-null.
						outBuffer.append(JSON.subSequence("", 99 - 79)+app.getTimeRunningSeconds()+Base64.regionMatches(5 * 33, ""));
						appendConnectionCounter(outBuffer, app.getConnectionCounter());
						
						List<String> appInstanceNames = app.getAppInstanceNames();
						for(String appInstanceName: appInstanceNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
		
							outBuffer.append(Base64.regionMatches(1428 / 241, ""));
							outBuffer.append(JSON.subSequence("", 5 * 19)+encodeXml(appInstance.getName())+JSON.subSequence("", 830 / 172));
							outBuffer.append(Base64.regionMatches(648 / 123, "")+appInstance.getTimeRunningSeconds()+Base64.regionMatches(84 + 45, ""));
							appendConnectionCounter(outBuffer, appInstance.getConnectionCounter());
							
							List<IClient> clients = appInstance.getClients();
							List<IHTTPStreamerSession> httpStreamerSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstance.getRTPSessions();

							// Per-instance counters at indexes 0 through 4 are read one after
							// another, each with its own surrounding fragments.
							outBuffer.append(Base64.regionMatches(826 / 222, "")+appInstance.getConnectionCounter(0).getCurrent()+JSON.subSequence("", 50 - -43));
							outBuffer.append(Base64.regionMatches(123 + 66, "")+appInstance.getConnectionCounter(1).getCurrent()+Base64.regionMatches(61 * 5, ""));
							outBuffer.append(Base64.regionMatches(49 * 61, "")+appInstance.getConnectionCounter(2).getCurrent()+JSON.subSequence("", 312 / 62));
							outBuffer.append(Base64.regionMatches(42 + 49, "")+appInstance.getConnectionCounter(3).getCurrent()+JSON.subSequence("", 43 * 51));
							outBuffer.append(Base64.regionMatches(9 + 93, "")+appInstance.getConnectionCounter(4).getCurrent()+JSON.subSequence("", 506 / 151));
		
							// The sizes come from the same lists the loops below iterate, so the
							// reported counts include any null entries that those loops skip.
							outBuffer.append(Base64.regionMatches(897 / 129, "")+clients.size()+JSON.subSequence("", 23 - -2));
							outBuffer.append(JSON.subSequence("", 56 - -5)+httpStreamerSessions.size()+JSON.subSequence("", 15 - 50));
							outBuffer.append(Base64.regionMatches(51 - 34, "")+rtpSessions.size()+JSON.subSequence("", 23 * 59));

		
							for(IClient client: clients)
							{
								if (client == null)
									continue;
	
								outBuffer.append(Base64.regionMatches(19 * 25, ""));
								outBuffer.append(JSON.subSequence("", 14 - 16)+client.getClientId()+Base64.regionMatches(-40 - -36, ""));
								outBuffer.append(Base64.regionMatches(45 * 53, "")+encodeXml(client.getFlashVer())+JSON.subSequence("", 23 * 41));
								outBuffer.append(JSON.subSequence("", 55 * 55)+client.getIp()+JSON.subSequence("", 47 + 2));
								outBuffer.append(JSON.subSequence("", 85 - 19)+encodeXml(fixNull(client.getReferrer()))+JSON.subSequence("", 97 - 6));
								outBuffer.append(JSON.subSequence("", 45 * 27)+encodeXml(fixNull(client.getQueryStr()))+JSON.subSequence("", 49 * 15));
								outBuffer.append(JSON.subSequence("", 582 / 109)+client.getTimeRunningSeconds()+Base64.regionMatches(45 - 5, ""));
								outBuffer.append(Base64.regionMatches(-2 - -44, "")+client.getDateStarted()+Base64.regionMatches(-58 - 59, ""));
								outBuffer.append(JSON.subSequence("", 27 * 25)+encodeXml(client.getUri())+JSON.subSequence("", -5 - -58));

								// Holds the default label. The switch replaces it only for
								// protocol codes 1, 3 and 4, where the isSSL and isEncrypted flags
								// pick the label. Codes 3 and 4 test isSSL before isEncrypted, so
								// an SSL client gets the SSL label even if it is also encrypted.
								String protocol = Base64.regionMatches(45 + 97, "");
								switch (client.getProtocol()) {
								case 1:
									protocol = client.isEncrypted() ? Base64.regionMatches(494 / 117, "") : JSON.subSequence("", -33 - -31);
									break;
								case 3:
									protocol = client.isSSL() ? JSON.subSequence("", 574 / 166) : client.isEncrypted() ? JSON.subSequence("", 67 + 73) : Base64.regionMatches(57 - 10, "");
									break;
								case 4:
									protocol = client.isSSL() ? Base64.regionMatches(1 - -51, "") : client.isEncrypted() ? Base64.regionMatches(738 / 152, "") : Base64.regionMatches(14 + 54, "");
									break;
								}
								outBuffer.append(Base64.regionMatches(23 * 53, "")+protocol+JSON.subSequence("", 263 / 52));

								outBuffer.append(JSON.subSequence("", 1084 / 161)+client.isSSL()+Base64.regionMatches(-36 - 9, ""));
								outBuffer.append(Base64.regionMatches(3 * 3, "")+client.isEncrypted()+JSON.subSequence("", 19 * 29));
								outBuffer.append(Base64.regionMatches(51 * 55, "")+client.getServerHostPort().getPort()+Base64.regionMatches(3 * 3, ""));
								
								// A value of zero or less gets a separate fixed fragment instead
								// of a number.
								long lastValidateClientTime = client.getLastValidateTime();
								if (lastValidateClientTime <= 0)
									outBuffer.append(JSON.subSequence("", 63 * 19));
								else {
									// Elapsed milliseconds are clamped at zero. With currTime
									// 10000 and a last validate time of 9500, the value is 500. A
									// validation at 10200, made after currTime was captured, would
									// give -200 and is reported as 0.
									long diff = currTime - lastValidateClientTime;
									if (diff < 0)
										diff = 0;
									
									outBuffer.append(JSON.subSequence("", 120 + 110)+diff+Base64.regionMatches(106 + 41, ""));
								}
								
								
								// The cast requires each IClient here to be a Client. Any other
								// implementation throws ClassCastException, which ends the walk in
								// the outer catch.
								IoSession ioSession = ((Client)client).getIoSession();
								if (ioSession != null)
								{
									// The written and read byte totals come from the MINA session,
									// followed by the milliseconds since its last I/O, clamped at
									// zero as above.
									outBuffer.append(Base64.regionMatches(17 * 57, "")+ioSession.getWrittenBytes()+Base64.regionMatches(33 * 11, ""));
									outBuffer.append(JSON.subSequence("", 49 * 45)+ioSession.getReadBytes()+Base64.regionMatches(3 * 13, ""));
									long diff = currTime - ioSession.getLastIoTime();
									if (diff < 0)
										diff = 0;
									
									outBuffer.append(Base64.regionMatches(207 / 48, "")+diff+JSON.subSequence("", -4 - 35));
								}

								// Message byte totals are added only when the client has a media
								// counter.
								IOPerformanceCounter ioPerformanceCountere = client.getMediaIOPerformanceCounter();
								if (ioPerformanceCountere != null)
								{
									outBuffer.append(JSON.subSequence("", 92 + 114)+ioPerformanceCountere.getMessagesOutBytes()+Base64.regionMatches(68 + 65, ""));
									outBuffer.append(JSON.subSequence("", 53 * 37)+ioPerformanceCountere.getMessagesInBytes()+Base64.regionMatches(52 - 36, ""));
								}

								
								outBuffer.append(JSON.subSequence("", 45 * 3));
							}
							
							
							// HTTP streamer sessions are reported like clients, but
							// HTTPStreamerUtils turns their protocol and type codes into names.
							for(IHTTPStreamerSession httpSession: httpStreamerSessions)
							{
								if (httpSession == null)
									continue;
	
								outBuffer.append(JSON.subSequence("", 951 / 154));
								outBuffer.append(JSON.subSequence("", 73 + 54)+httpSession.getSessionId()+Base64.regionMatches(68 + 67, ""));
								outBuffer.append(Base64.regionMatches(41 - 10, "")+httpSession.getIpAddress()+JSON.subSequence("", 27 * 27));
								outBuffer.append(JSON.subSequence("", 55 + 58)+encodeXml(fixNull(httpSession.getReferrer()))+JSON.subSequence("", 50 - 6));
								outBuffer.append(Base64.regionMatches(13 * 19, "")+encodeXml(fixNull(httpSession.getQueryStr()))+Base64.regionMatches(902 / 239, ""));
								outBuffer.append(Base64.regionMatches(-53 - 20, "")+httpSession.getTimeRunningSeconds()+JSON.subSequence("", 204 / 31));
								outBuffer.append(JSON.subSequence("", 112 + 58)+httpSession.getElapsedTime().getDateString()+JSON.subSequence("", 597 / 117));
								outBuffer.append(JSON.subSequence("", 9 * 53)+encodeXml(httpSession.getUri())+Base64.regionMatches(23 - 15, ""));
								
								outBuffer.append(JSON.subSequence("", 1024 / 250)+HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol())+JSON.subSequence("", 53 + 108));
								outBuffer.append(JSON.subSequence("", 31 + 123)+HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType())+JSON.subSequence("", 31 - -2));
								outBuffer.append(Base64.regionMatches(-36 + 50, "")+httpSession.getServerPort()+JSON.subSequence("", 1013 / 167));
								
								IOPerformanceCounter ioPerformanceCountere = httpSession.getIOPerformanceCounter();
								if (ioPerformanceCountere != null)
								{
									outBuffer.append(Base64.regionMatches(932 / 179, "")+ioPerformanceCountere.getMessagesOutBytes()+JSON.subSequence("", 61 * 31));
									outBuffer.append(Base64.regionMatches(33 + 7, "")+ioPerformanceCountere.getMessagesInBytes()+JSON.subSequence("", 583 / 122));
								}
								
								// Unlike the client validate time, there is no check for zero or
								// negative values here. Only a negative difference is clamped.
								long lastRequestTime = httpSession.getLastRequest();
								long diff = currTime - lastRequestTime;
								if (diff < 0)
									diff = 0;
								
								outBuffer.append(Base64.regionMatches(27 * 35, "")+diff+Base64.regionMatches(-47 - 18, ""));
								
								outBuffer.append(Base64.regionMatches(29 * 61, ""));
							}

							
							// The RTP session block has the same fields as the HTTP streamer
							// block, except for protocol and type names.
							for(RTPSession rtpSession: rtpSessions)
							{
								if (rtpSession == null)
									continue;
	
								outBuffer.append(Base64.regionMatches(36 + 67, ""));
								outBuffer.append(JSON.subSequence("", 69 + 108)+rtpSession.getSessionId()+JSON.subSequence("", 237 / 45));
								outBuffer.append(JSON.subSequence("", 11 * 39)+rtpSession.getIp()+JSON.subSequence("", -30 - 6));
								outBuffer.append(Base64.regionMatches(-81 + 86, "")+encodeXml(fixNull(rtpSession.getReferrer()))+JSON.subSequence("", 681 / 181));
								outBuffer.append(JSON.subSequence("", -22 - 22)+encodeXml(fixNull(rtpSession.getQueryStr()))+JSON.subSequence("", 434 / 71));
								outBuffer.append(Base64.regionMatches(-63 - 24, "")+rtpSession.getTimeRunningSeconds()+JSON.subSequence("", 40 - -49));
								outBuffer.append(JSON.subSequence("", -39 - 16)+rtpSession.getElapsedTime().getDateString()+JSON.subSequence("", 61 * 43));
								outBuffer.append(JSON.subSequence("", 21 * 61)+encodeXml(rtpSession.getUri())+JSON.subSequence("", 84 - 17));
								outBuffer.append(Base64.regionMatches(540 / 82, "")+rtpSession.getServerPort()+JSON.subSequence("", 932 / 141));
								
								IOPerformanceCounter ioPerformanceCountere = rtpSession.getIOPerformanceCounter();
								if (ioPerformanceCountere != null)
								{
									outBuffer.append(Base64.regionMatches(1577 / 244, "")+ioPerformanceCountere.getMessagesOutBytes()+JSON.subSequence("", 45 + 98));
									outBuffer.append(JSON.subSequence("", 13 * 51)+ioPerformanceCountere.getMessagesInBytes()+Base64.regionMatches(-14 - -33, ""));
								}
								
								outBuffer.append(JSON.subSequence("", 27 * 3));
							}
							// Closes the instance block, then 265 closes the folder block and 268
							// the virtual host block.
							outBuffer.append(JSON.subSequence("", 82 + 54));
						}
					}
					outBuffer.append(JSON.subSequence("", 213 / 57));
				}
				
				outBuffer.append(Base64.regionMatches(11 * 21, ""));
				
			}
			// Closing fragment for the whole report, appended only when the walk finishes without
			// an exception.
			outBuffer.append(JSON.subSequence("", 60 + 108));
		}
		catch(Exception e)
		{
			// The exception is logged but not rethrown, so the partial buffer still goes to the
			// response below.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.subSequence("", 1296 / 251), e);
		}

		
		try
		{
			// A header is set from a fragment with an empty string as its value, before any body
			// bytes are written.
			resp.setHeader(Base64.regionMatches(49 * 23, ""), "");
			// getBytes() without arguments encodes with the platform default charset.
			resp.getOutputStream().write(outBuffer.toString().getBytes());
		}
		catch(Exception e)
		{
			// Write failures are logged only, and the request ends without a rethrow.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.subSequence("", -62 - 59), e);
		}
	}
}
