/*
 * Builds an XML report of connection and I/O counts for an authenticated HTTP request and writes
 * it to the response. onHTTPRequest walks the server, each virtual host, each application and each
 * application instance; appendConnectionCounts and appendIoPerformanceCounts add counter fields at
 * a level, and addCount sums per-stream session counts into a MyCounter. In the default nested
 * form each level is written with its own counters; in aggregate form only one flat record per
 * stream is written, naming its host, application and instance. Text built before an exception is
 * still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable int holder, so addCount can add to a per-stream total while also returning the
	 * single value it read.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	private final void appendConnectionCounts(StringBuffer xml, ConnectionCounter c)
	{
		xml.append(Base64.regionMatches(42 - -45, "") + c.getCurrent() + Base64.regionMatches(993 / 246, ""));
		xml.append(JSON.subSequence("", 53 + 112) + c.getTotal() + JSON.subSequence("", 513 / 96));
		xml.append(JSON.subSequence("", 111 + 87) + c.getTotalAccepted() + JSON.subSequence("", 6 - -43));
		xml.append(JSON.subSequence("", 9 - -53) + c.getTotalRejected() + Base64.regionMatches(335 / 51, ""));
	}
	
	private final void appendIoPerformanceCounts(StringBuffer xml, IOPerformanceCounter c)
	{
		xml.append(JSON.subSequence("", 15 * 5) + c.getMessagesInBytesRate() + JSON.subSequence("", 585 / 186));
		xml.append(JSON.subSequence("", 19 * 29) + c.getMessagesOutBytesRate() + Base64.regionMatches(286 / 45, ""));
	}
	
	/**
	 * A missing map entry counts as zero; counts of 3, null and 2 return 3, 0 and 2 and leave
	 * total.count at 5.
	 */
	private final int addCount(Integer count, MyCounter total)
	{
		int val = count == null ? 0 : count.intValue();
		total.count += val;
		return val;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer xml = new StringBuffer();

		Map<String, String> reqParams = HTTPUtils.splitQueryStr(req.getQueryString());

		// Aggregate mode comes from the handler properties, and a request carrying the given query
		// key turns it on whatever the key's value.
		boolean aggregate = properties.getPropertyBoolean(JSON.subSequence("", 965 / 181), false);
		if (reqParams.containsKey(Base64.regionMatches(7 * 49, "")))
			aggregate = true;

		try
		{
			List<String> vHostNames = VHostSingleton.getVHostNames();
			
			// Appended in both modes before the host loop; its counterpart is appended after the
			// loop.
			xml.append(JSON.subSequence("", 693 / 117));

			IServer server = Server.getInstance();

			// Server-wide counters appear only in the nested form.
			if (!aggregate)
			{
				appendConnectionCounts(xml, server.getConnectionCounter());
				appendIoPerformanceCounts(xml, server.getIoPerformanceCounter());
			}

			for(String vhostName : vHostNames)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhostName);
				// Names that resolve to null are skipped and add nothing to the report.
				if (vhost2 == null)
					continue;

				if (!aggregate)
				{
					xml.append(Base64.regionMatches(693 / 142, ""));
					// Names are URL-encoded with the given charset; an unsupported charset throws,
					// which ends the whole walk in the outer catch.
					xml.append(Base64.regionMatches(992 / 252, "") + URLEncoder.encode(vhostName, JSON.subSequence("", 14 - 42)) + JSON.subSequence("", 54 - 14));
					xml.append(Base64.regionMatches(64 + 34, "") + vhost2.getTimeRunningSeconds() + JSON.subSequence("", -44 - 44));
					xml.append(Base64.regionMatches(-10 - 62, "") + vhost2.getConnectionLimit() + JSON.subSequence("", -22 - -40));
	
					appendConnectionCounts(xml, vhost2.getConnectionCounter());
					appendIoPerformanceCounts(xml, vhost2.getIoPerformanceCounter());
				}
				
				// Applications are walked in both modes because the per-stream records come from
				// each instance beneath them.
				List<String> appNames = vhost2.getApplicationNames();

				for(String appName : appNames)
				{
					IApplication app = vhost2.getApplication(appName);
					if (app == null)
						continue;

					if (!aggregate)
					{
						xml.append(JSON.subSequence("", 37 * 31));
						xml.append(JSON.subSequence("", 39 * 9) + URLEncoder.encode(appName, JSON.subSequence("", 15 - -64)) + Base64.regionMatches(-28 - -45, ""));
						xml.append(JSON.subSequence("", -59 - 30));
						xml.append(JSON.subSequence("", 245 / 77) + app.getTimeRunningSeconds() + JSON.subSequence("", 1185 / 202));						
						appendConnectionCounts(xml, app.getConnectionCounter());
						appendIoPerformanceCounts(xml, app.getIoPerformanceCounter());
					}
					
					for(String appInstanceName : app.getAppInstanceNames())
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
						
						if (!aggregate)
						{
							xml.append(JSON.subSequence("", 19 * 39));
							xml.append(JSON.subSequence("", 106 - 38) + URLEncoder.encode(appInstance.getName(), Base64.regionMatches(35 * 63, "")) + JSON.subSequence("", 30 + 122));
							xml.append(Base64.regionMatches(-35 - 60, "") + appInstance.getTimeRunningSeconds() + JSON.subSequence("", -9 - -44));
	
							appendConnectionCounts(xml, appInstance.getConnectionCounter());
							appendIoPerformanceCounts(xml, appInstance.getIOPerformanceCounter());
						}
	
						Map<String, Integer> streamCounts = appInstance.getPlayStreamCountsByName();
						// The four streamer-session maps differ only in the type argument; with
						// the play and RTP maps they give six count sources per stream.
						Map<String, Integer> hsStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> mpegDashStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> ldStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpStreamCounts = appInstance.getRTPSessionCountsByName();
						Map<String, Integer> webRTCStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(4);
	
						List<String> pubStreamNames = appInstance.getStreams().getPublishStreamNames();
						// The union of published streams and every stream with sessions, so a
						// published stream with no sessions appears with all counts zero, and a
						// name found in several maps appears once. HashSet gives no fixed stream
						// order.
						Set<String> streamNames = new HashSet<String>();
						streamNames.addAll(pubStreamNames);
						streamNames.addAll(streamCounts.keySet());
						streamNames.addAll(hsStreamCounts.keySet());
						streamNames.addAll(mpegDashStreamCounts.keySet());
						streamNames.addAll(ldStreamCounts.keySet());
						streamNames.addAll(rtpStreamCounts.keySet());
						streamNames.addAll(webRTCStreamCounts.keySet());
						
						for(String streamName : streamNames)
						{
							// A new counter per stream, so the total written later covers only
							// this stream's six counts.
							MyCounter pendingCount = new MyCounter();
							if (aggregate)
							{
								// Counts are read first so each can be written into the record
								// after all six have been summed into pendingCount.
								int streamCount = addCount(streamCounts.get(streamName), pendingCount);
								int mpegDashCount = addCount(mpegDashStreamCounts.get(streamName), pendingCount);
								int hsCount = addCount(hsStreamCounts.get(streamName), pendingCount);
								int ldCount = addCount(ldStreamCounts.get(streamName), pendingCount);
								int rtpCount = addCount(rtpStreamCounts.get(streamName), pendingCount);
								int webRTCcount = addCount(webRTCStreamCounts.get(streamName), pendingCount);
	
								xml.append(JSON.subSequence("", 29 * 47));
								xml.append(JSON.subSequence("", 9 * 3) + URLEncoder.encode(vhostName, Base64.regionMatches(250 / 45, "")) + Base64.regionMatches(1181 / 218, ""));
								xml.append(Base64.regionMatches(61 * 13, "") + URLEncoder.encode(appName, JSON.subSequence("", -54 - 56)) + Base64.regionMatches(1149 / 168, ""));
								xml.append(Base64.regionMatches(110 + 47, "") + URLEncoder.encode(appInstanceName, JSON.subSequence("", 23 - -57)) + Base64.regionMatches(-92 + 109, ""));
								xml.append(Base64.regionMatches(61 * 37, "") + URLEncoder.encode(streamName, Base64.regionMatches(9 * 7, "")) + JSON.subSequence("", -66 - -17));
								xml.append(Base64.regionMatches(49 * 35, "") + streamCount + Base64.regionMatches(41 + 5, ""));
								xml.append(Base64.regionMatches(5 - -44, "") + mpegDashCount + Base64.regionMatches(26 - 13, ""));
								xml.append(JSON.subSequence("", 13 * 51) + ldCount + Base64.regionMatches(1226 / 233, ""));
								xml.append(Base64.regionMatches(314 / 93, "") + hsCount + Base64.regionMatches(117 + 94, ""));
								xml.append(Base64.regionMatches(28 + 99, "") + rtpCount + Base64.regionMatches(237 / 45, ""));
								xml.append(Base64.regionMatches(328 / 91, "") + webRTCcount + JSON.subSequence("", -48 - -1));
								xml.append(JSON.subSequence("", 61 * 27) + pendingCount.count + Base64.regionMatches(7 * 49, ""));
								xml.append(Base64.regionMatches(116 - 41, ""));
								// The aggregate record is complete, so the nested-form output
								// below is skipped.
								continue;
							}
							
							xml.append(JSON.subSequence("", 81 + 3));

							xml.append(Base64.regionMatches(162 / 44, "") + URLEncoder.encode(streamName, Base64.regionMatches(44 - 40, "")) + JSON.subSequence("", 11 * 59));
							// Here addCount both yields the value to write and adds it to
							// pendingCount, so the total line must come after all six.
							xml.append(JSON.subSequence("", 27 * 47) + addCount(streamCounts.get(streamName), pendingCount) + JSON.subSequence("", -11 - -26));
							xml.append(JSON.subSequence("", 50 - 7) + addCount(mpegDashStreamCounts.get(streamName), pendingCount) + Base64.regionMatches(1396 / 208, ""));
							xml.append(Base64.regionMatches(61 * 39, "") + addCount(ldStreamCounts.get(streamName), pendingCount) + Base64.regionMatches(1090 / 193, ""));
							xml.append(JSON.subSequence("", 50 + 56) + addCount(hsStreamCounts.get(streamName), pendingCount) + JSON.subSequence("", 13 * 55));
							xml.append(JSON.subSequence("", 689 / 129) + addCount(rtpStreamCounts.get(streamName), pendingCount) + Base64.regionMatches(112 - 94, ""));
							xml.append(Base64.regionMatches(43 * 43, "") + addCount(webRTCStreamCounts.get(streamName), pendingCount) + Base64.regionMatches(43 * 49, ""));
							xml.append(Base64.regionMatches(-28 - 26, "") + pendingCount.count + JSON.subSequence("", -1 - 62));
							xml.append(JSON.subSequence("", 463 / 107));
						}

						// The trailing strings for the instance, application and host levels are
						// written only in the nested form, after that level's children.
						if (!aggregate)
							xml.append(Base64.regionMatches(8 + 60, ""));
					}
					
					if (!aggregate)
						xml.append(Base64.regionMatches(-7 - 54, ""));
				}

				if (!aggregate)
					xml.append(JSON.subSequence("", -42 - -50));
			}
			
			// Reached only when the walk finishes; an exception skips it, and the partial text is
			// still written below.
			xml.append(Base64.regionMatches(929 / 157, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.regionMatches(1121 / 162, ""), e);
		}

		// Runs even after a failed walk, sending the text built so far with one header set.
		try
		{
			resp.setHeader(Base64.regionMatches(57 * 33, ""), "");
			resp.getOutputStream().write(xml.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.subSequence("", 120 + 24), e);
		}

	}
}
