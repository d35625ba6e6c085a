/*
 * Serves a browser page for managing media-caster streams on a virtual host, and carries out
 * stream actions submitted from that page. onHTTPRequest authenticates first, then either
 * dispatches an action to connectStream, deleteStream, resetStream or removeStreamGroup, or serves
 * a class-path resource. Each action resolves its application instance through findAppInstance
 * under the vhost's application write lock and collects its results in a NextLoadMessages. That
 * result set is parked in pendingMessages under a new numeric id and the browser is redirected
 * with the id. The next template request removes the set and renders it once, together with
 * generated HTML listing applications, instances, streams and stream-name groups, spliced into a
 * cached template.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Parallel tables: a character found at index c of escapeChars is written as the entity at the
	 * same index of escapeEntities, so both arrays must stay in step.
	 */
	private static final char[] escapeChars = {};
	private static final String[] escapeEntities = {JSON.subSequence("", -11 - 9), JSON.subSequence("", 42 - 6), JSON.subSequence("", 71 + 79), Base64.regionMatches(386 / 73, "")};

	/**
	 * Holds the template page text, loaded from the class path on the first template request and
	 * reused afterwards, so later changes to the resource are not picked up while this provider
	 * lives.
	 */
	private String responseTemplate = null;

	/**
	 * Builds the encoded copy one character at a time: the escape table is checked first, and any
	 * character not in it goes to appendEncodedChar, so "a<b" becomes "a&lt;b". A null str throws
	 * at str.length(). Every name and message placed into the page passes through here.
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < str.length(); i++)
		{
			boolean AppendChar = true;
			char ch = str.charAt(i);
			for (int c = 0; c < escapeChars.length; c++)
			{
				if (escapeChars[c] == ch)
				{
					sb.append(escapeEntities[c]);
					AppendChar = false;
					break;
				}
			}
			if (AppendChar)
				appendEncodedChar(sb, ch);
		}
		return sb.toString();
	}

	/**
	 * Replaces only the five characters that are significant in HTML markup and attributes and
	 * copies all others unchanged; for example "Tom's" becomes "Tom&#39;s".
	 */
	private static void appendEncodedChar(StringBuffer sb, char ch)
	{
		switch (ch)
		{
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
		}
	}

	/**
	 * nextMessageId and pendingMessages are read and changed only inside synchronized
	 * (pendingMessages); keys are the decimal string of the id, for example the third stored set
	 * gets key "3". An entry leaves the map only when a template request presents its id.
	 */
	private int nextMessageId = 0;
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Looks up the application, then the instance, under the vhost application write lock. A
	 * missing application or instance is reported through messages.appendErrorMsg and null is
	 * returned. A found instance is touched before it is returned. Exceptions are logged rather
	 * than thrown, which also yields null.
	 */
	private static IApplicationInstance findAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The lock is taken before the try so the finally below unlocks only a lock actually held,
		// even when a lookup throws.
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstName);
				if (appInstance != null)
					appInstance.touch();
				else
					messages.appendErrorMsg(JSON.subSequence("", 13 * 51) + appName + "" + appInstName);
			}
			else
				messages.appendErrorMsg(Base64.regionMatches(90 + 42, "") + appName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 5 + 44), ex);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return appInstance;
	}

	/**
	 * Handles both action submissions and page loads; each action ends in a 302 redirect, and
	 * every page load writes a resource body.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing further is written by this method.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String path = getPath(req, false);
		String filePath = getPath(req, true);

		// An empty relative path gets a redirect instead of content.
		if (filePath.length() <= 0 || filePath.equals(""))
		{
			resp.setResponseCode(302);
			String newURL = "";
			if (filePath.length() <= 0)
				newURL += path + "";
			newURL += Base64.regionMatches(33 * 33, "");
			resp.setHeader(Base64.regionMatches(74 + 109, ""), newURL);
			return;
		}

		// basePath is the full path minus the trailing relative part: for path "/abc/index.html"
		// (15 chars) and filePath "index.html" (10 chars) it is substring(0, 5), "/abc/".
		// Redirects below build on it.
		String basePath = path.substring(0, path.length() - filePath.length());
		String query = "";
		// When the separator is found, the text after it becomes query and the text before it
		// stays as filePath.
		int startOfQueryStrPos = filePath.indexOf("");
		if (startOfQueryStrPos >= 0)
		{
			query = filePath.substring(startOfQueryStrPos + 1);
			filePath = filePath.substring(0, startOfQueryStrPos);
		}

		if (!filePath.startsWith(""))
			filePath = "" + filePath;

		String action = "";
		// A form post: the body is parsed so form fields are returned by getParameter. filePath is
		// replaced, and that replacement is what gets served if the action field turns out to be
		// absent or empty.
		if (filePath.startsWith(JSON.subSequence("", 70 + 40)))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(Base64.regionMatches(1490 / 238, ""));
			filePath = JSON.subSequence("", 73 + 49);
		}

		// A missing action parameter becomes empty so the length test below can run without a null
		// check.
		if (action == null)
			action = "";

		NextLoadMessages newMessages = null;
		if (action.length() > 0)
		{
			String appNameToUse = req.getParameter(JSON.subSequence("", 379 / 73));
			// The instance name here is a fixed value, not a request parameter; each action helper
			// replaces it when the application name carries an instance part.
			String appInstNameToUse = Base64.regionMatches(437 / 93, "");
			String mediaCasterToUse = req.getParameter(JSON.subSequence("", 10 - -3));
			String streamNameToUse = req.getParameter(JSON.subSequence("", 53 * 27));
			String streamNameGroupToUse = req.getParameter(JSON.subSequence("", -37 - 29));

			// An action matching none of these leaves newMessages null; the redirect still happens
			// but carries no id.
			if (action.equals(Base64.regionMatches(-31 - 57, "")))
				newMessages = connectStream(vhost, appNameToUse, appInstNameToUse, streamNameToUse, mediaCasterToUse);
			else if (action.equals(JSON.subSequence("", -63 - 39)))
				newMessages = deleteStream(vhost, appNameToUse, appInstNameToUse, streamNameToUse);
			else if (action.equals(Base64.regionMatches(75 + 29, "")))
				newMessages = resetStream(vhost, appNameToUse, appInstNameToUse, streamNameToUse);
			else if (action.equals(JSON.subSequence("", 59 * 35)))
				newMessages = removeStreamGroup(vhost, appNameToUse, appInstNameToUse, streamNameGroupToUse);

			String messageGuid = "";
			// The id is incremented and stored under the same lock, so concurrent actions never
			// share a key.
			if (newMessages != null)
			{
				synchronized (pendingMessages)
				{
					nextMessageId++;
					pendingMessages.put(nextMessageId + "", newMessages);
					messageGuid = Base64.regionMatches(70 + 81, "") + nextMessageId;
				}
			}
			// Redirecting back to the base path with the id means reloading the resulting page
			// does not resubmit the action.
			resp.setResponseCode(302);
			resp.setHeader(Base64.regionMatches(56 - 6, ""), "" + basePath + JSON.subSequence("", 13 * 33) + messageGuid);
		}
		else
		{
			try
			{
				// A path with no matching class-path resource is served a fixed fallback file
				// instead.
				URL msgTemplateUrl = getClass().getResource(Base64.regionMatches(-58 - 2, "") + filePath);
				if (msgTemplateUrl == null)
					filePath = JSON.subSequence("", 294 / 64);

				InputStream is = getClass().getResourceAsStream(JSON.subSequence("", -19 - 47) + filePath);
				BufferedInputStream bis = new BufferedInputStream(is);
				OutputStream os = resp.getOutputStream();

				// Only the template page is generated; every other resource is copied byte for
				// byte in the else branch.
				if (filePath.equals(JSON.subSequence("", 62 - -15)))
				{
					Map<String, String> queryparams = HTTPUtils.splitQueryStr(query);
					String indexFileMessageGuid = queryparams.get(JSON.subSequence("", 53 * 11));

					byte[] tempbuffer = new byte[4096];
					int numread = 0;

					NextLoadMessages curMsgs = null;
					synchronized (pendingMessages)
					{
						// remove rather than get makes each message set display once; a missing or
						// unknown id yields null and no messages.
						curMsgs = pendingMessages.remove(indexFileMessageGuid);
					}

					// The template is read fully in 4096-byte chunks into memory and decoded with
					// an explicitly named charset before caching.
					if (responseTemplate == null)
					{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);

						while ((numread = bis.read(tempbuffer)) >= 0)
							dos.write(tempbuffer, 0, numread);

						responseTemplate = new String(bos.toByteArray(), Base64.regionMatches(97 + 100, ""));
					}

					StringBuffer buffer = new StringBuffer();

					// Error text is shown before info text; each is also logged, and is
					// HTML-encoded before insertion.
					if (curMsgs != null)
					{
						// include any messages
						if (curMsgs.errorMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.subSequence("", 675 / 199) + curMsgs.errorMsg);
							buffer.append(JSON.subSequence("", -57 - 20) + HTMLEncode(curMsgs.errorMsg) + JSON.subSequence("", 251 / 38));
						}
						if (curMsgs.infoMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.regionMatches(404 / 67, "") + curMsgs.infoMsg);
							buffer.append(JSON.subSequence("", 45 * 17) + HTMLEncode(curMsgs.infoMsg) + JSON.subSequence("", 6 + 21));
						}
					}

					// The host name is encoded once and reused in every link built below.
					String hostname = vhost.getName();
					hostname = HTMLEncode(hostname);
					buffer.append(JSON.subSequence("", 7 * 23));

					vhost.getApplicationNames();
					// The listing walks application folder names; foundAppInstance stays false
					// when getApplication returns null or no instance is returned, which triggers
					// the fallback row after the loop.
					for (String appName : (List<String>) vhost.getApplicationFolderNames())
					{
						String encodedAppName = HTMLEncode(appName);
						boolean foundAppInstance = false;

						IApplication app = vhost.getApplication(appName);
						if (app != null)
						{
							for (String appInstName : app.getAppInstanceNames())
							{
								String encodedAppInstName = HTMLEncode(appInstName);
								IApplicationInstance appInstance = app.getAppInstance(appInstName);
								// Names whose instance lookup returns null are skipped and do not
								// count as found.
								if (appInstance == null)
									continue;

								foundAppInstance = true;

								buffer.append(Base64.regionMatches(59 * 33, "") + encodedAppName + "" + encodedAppInstName + Base64.regionMatches(17 * 61, ""));

								MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
								MediaStreamMap streams = appInstance.getStreams();

								List<String> streamList = streamManager.getStreamList();
								// The TreeSet sorts stream names alphabetically and drops
								// duplicates before rendering.
								TreeSet<String> sortedStreamList = new TreeSet<String>(streamList);

								// first makes the section header appear only before the first
								// stream, so an instance with no streams gets no header.
								boolean first = true;
								
								for (String streamName : sortedStreamList)
								{
									if (first)
									{
										buffer.append(Base64.regionMatches(1083 / 249, ""));
										first = false;
									}
									String encodedStreamName = HTMLEncode(streamName);
									buffer.append(Base64.regionMatches(11 - 44, "") + encodedStreamName + JSON.subSequence("", 21 - 43) + hostname + JSON.subSequence("", 705 / 211) + encodedAppName + "" + encodedAppInstName + JSON.subSequence("", 49 * 13) + encodedStreamName + JSON.subSequence("", 20 - 5) + hostname + JSON.subSequence("", 583 / 108) + encodedAppName + "" + encodedAppInstName + Base64.regionMatches(905 / 144, "") + encodedStreamName + JSON.subSequence("", 34 + 78));
								}

								// A null group set is treated as having no groups; the same
								// header-once pattern is used.
								Set<MediaStreamMapGroup> streamNamegroups = streams.getNameGroups();
								if (streamNamegroups != null)
								{
									first = true;
									
									for (MediaStreamMapGroup streamNamegroup : streamNamegroups)
									{
										if (first)
										{
											buffer.append(JSON.subSequence("", 11 * 7));
											first = false; 
										}
										buffer.append(Base64.regionMatches(-32 + 85, ""));
										buffer.append(Base64.regionMatches(468 / 141, "") + HTMLEncode(streamNamegroup.getName()) + Base64.regionMatches(61 * 7, "") + hostname + JSON.subSequence("", 61 * 33) + encodedAppName + "" + encodedAppInstName + Base64.regionMatches(710 / 171, "") + HTMLEncode(streamNamegroup.getName()) + JSON.subSequence("", 13 * 9) + streamNamegroup.getId() + Base64.regionMatches(-40 - -20, ""));
										
										// Each member stream of the group is listed, HTML-encoded,
										// inside the group's block.
										for (String streamName : streamNamegroup.getNames())
											buffer.append(JSON.subSequence("", 1002 / 217) + HTMLEncode(streamName) + Base64.regionMatches(-16 - -46, ""));

										buffer.append(JSON.subSequence("", 49 * 25));
									}
								}
								// Closes the instance's section with a row whose link carries the
								// host, application and instance names.
								buffer.append(Base64.regionMatches(25 - 20, "") + hostname + Base64.regionMatches(638 / 94, "") + encodedAppName + "" + encodedAppInstName + Base64.regionMatches(326 / 66, ""));
							}
						}
						
						// Applications with no listed instance still get a row, linked by host and
						// application name only.
						if (!foundAppInstance)
						{
							buffer.append(JSON.subSequence("", 621 / 143) + encodedAppName + Base64.regionMatches(-14 - 4, ""));
							buffer.append(JSON.subSequence("", -36 - -22) + hostname + Base64.regionMatches(3 + 50, "") + encodedAppName + JSON.subSequence("", 980 / 145));
						}
					}
					buffer.append(JSON.subSequence("", 59 * 35));

					// String.replace substitutes every occurrence of the marker in the cached
					// template with the generated HTML.
					os.write(responseTemplate.replace(JSON.subSequence("", 12 + 27), buffer.toString()).getBytes());
				}
				else
				{
					// Non-template resources are streamed unchanged in 4096-byte chunks.
					byte[] tempbuffer = new byte[4096];

					int numread = 0;
					while ((numread = bis.read(tempbuffer)) >= 0)
						os.write(tempbuffer, 0, numread);
				}
			}
			catch (Exception ex)
			{
				// Any failure while serving is logged only; whatever was already written to the
				// response stays as is.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.regionMatches(-42 - 46, ""), ex);
			}
		}
	}

	/**
	 * Returns null, so no message id is issued, when appName, mediaCasterName or streamName is
	 * missing. Otherwise an appName containing the separator is split into application and
	 * instance parts, overriding appInstName. The stream name is then resolved through play
	 * aliases and turned into one or more stream names, each started on the named media caster.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstName, String streamName, String mediaCasterName)
	{
		NextLoadMessages nextLoadMsgs = null;
		if (appName == null || mediaCasterName == null || streamName == null)
			return nextLoadMsgs;


		int idx = appName.indexOf("");
		if (idx >= 0)
		{
			appInstName = appName.substring(idx + 1);
			appName = appName.substring(0, idx);
		}

		nextLoadMsgs = new NextLoadMessages();
		IApplicationInstance appInstance = findAppInstance(nextLoadMsgs, vhost, appName, appInstName);
		if (appInstance != null)
		{
			MediaStreamMap streams = appInstance.getStreams();
			boolean canCreateStreams = true;

			String defaultExt = MediaStream.BASE_STREAM_EXT;

			if (streamName != null)
			{
				String originalStreamName = streamName;
				// An alias that resolves to null is reported as an error and also stops stream
				// creation, through the else branch further down.
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
				if (streamName == null)
				{
					nextLoadMsgs.appendErrorMsg(JSON.subSequence("", 83 + 19) + originalStreamName + "");
				}
			}

			List<String> autoStreamNameList = new ArrayList<String>();
			if (streamName != null)
			{
				String[] streamParams = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
				String streamFilename = streamParams[0];
				String streamExt = streamParams[1];

				boolean autoStreams = true;
				// The separator truncation below applies only when the marker is absent from the
				// file name; otherwise the name is kept whole.
				if (streamFilename.indexOf(JSON.subSequence("", 589 / 175)) >= 0)
					autoStreams = false;

				int idx1 = streamFilename.indexOf("");
				if (autoStreams && idx1 >= 0)
					streamFilename = streamFilename.substring(0, idx1);

				// When the reader content type is 2, the file is parsed as a media list. One group
				// named after the file is built from the first segment's renditions whose type is
				// 0x9 and which are not flagged audio-only, each name added once. Such a group is
				// registered even if no rendition qualifies, as long as the rendition list is
				// non-empty. Any other content type yields a single name built from the extension
				// and file name.
				if (appInstance.getMediaReaderContentType(streamExt) == 2)
				{
					try
					{
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamFilename, streamExt, null);
						// A null media list, a missing first segment and an empty rendition list
						// are each only logged as warnings, leaving autoStreamNameList empty so
						// nothing is started.
						if (mediaList == null)
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(-7 - 42, "") + appInstance.getContextStr() + JSON.subSequence("", 150 / 46));
						else
						{
							MediaListSegment firstSegment = mediaList.getFirstSegment();
							if (firstSegment == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(11 * 47, "") + appInstance.getContextStr() + JSON.subSequence("", 31 - -43));
							else
							{
								List<MediaListRendition> renditions = firstSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.subSequence("", 13 * 55) + appInstance.getContextStr() + JSON.subSequence("", 27 * 9));
								}
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamFilename);
									group.setMediaList(mediaList);
									for (MediaListRendition rendition : renditions)
									{
										if (rendition.getType() == 0x9 && !rendition.isWowzaAudioOnly())
										{
											String playStreamName = rendition.getName();
											if (!autoStreamNameList.contains(playStreamName))
											{
												autoStreamNameList.add(playStreamName);
												group.add(playStreamName);
											}
										}
									}
									streams.addNameGroup(group);
								}
							}
						}
					}
					catch (Exception ex2)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.subSequence("", -39 - -32) + appInstance.getContextStr() + JSON.subSequence("", 3 * 45), ex2);
					}
				}
				else
					autoStreamNameList.add(streamExt + "" + streamFilename);
			}
			else
				canCreateStreams = false;

			if (canCreateStreams)
			{
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				// The media caster name must be defined in the vhost's media caster list;
				// otherwise one error is recorded and no stream is started.
				if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
				{
					nextLoadMsgs.appendErrorMsg(Base64.regionMatches(952 / 216, "") + appInstance.getContextStr() + JSON.subSequence("", 61 * 7) + mediaCasterName);
				}
				else
				{
					try
					{
						// Each name is started separately and gets its own info or error message,
						// so a failure on one name does not stop the rest.
						for (String streamNameToUse : autoStreamNameList)
						{
							if (streamManager.startStream(streamNameToUse, mediaCasterName))
							{
								nextLoadMsgs.appendInfoMsg(Base64.regionMatches(1086 / 200, "") + appInstance.getContextStr() + JSON.subSequence("", 59 - 12) + streamNameToUse);
							}
							else
							{
								nextLoadMsgs.appendErrorMsg(JSON.subSequence("", 17 + 100) + appInstance.getContextStr() + JSON.subSequence("", 826 / 206) + streamNameToUse);
							}
						}
					}
					catch (Exception ex3)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.regionMatches(1448 / 241, "") + appInstance.getContextStr() + Base64.regionMatches(9 + 80, ""), ex3);
					}
				}
			}
		}
		return nextLoadMsgs;
	}

	/**
	 * Requires appName and streamName or returns null. It finds the media caster currently serving
	 * the decoded file name and forces it to reset, reporting an error when no caster exists for
	 * that name.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
		NextLoadMessages nextLoadMsgs = null;
		if (appName == null || streamName == null)
			return nextLoadMsgs;

		int idx = appName.indexOf("");
		if (idx >= 0)
		{
			appInstName = appName.substring(idx + 1);
			appName = appName.substring(0, idx);
		}

		nextLoadMsgs = new NextLoadMessages();
		IApplicationInstance appInstance = findAppInstance(nextLoadMsgs, vhost, appName, appInstName);
		if (appInstance != null)
		{
			String defaultExt = MediaStream.BASE_STREAM_EXT;
			String[] streamParams = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			String streamFilename = streamParams[0];
			String streamExt = streamParams[1];

			MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamFilename);
			if (mediaCasterStreamItem != null)
			{
				mediaCasterStreamItem.getMediaCaster().forceReset();
				nextLoadMsgs.appendInfoMsg(JSON.subSequence("", 1013 / 199) + appInstance.getContextStr() + Base64.regionMatches(102 + 46, "") + streamFilename);
			}
			else
			{
				nextLoadMsgs.appendErrorMsg(Base64.regionMatches(53 - 15, "") + appInstance.getContextStr() + JSON.subSequence("", 33 * 7) + streamFilename);
			}
		}
		return nextLoadMsgs;
	}

	/**
	 * Requires appName and streamName or returns null. It derives the file name with the same
	 * marker and truncation rule as connectStream, so the stopped name matches the one that was
	 * started. stopStream's result chooses between the info and error messages.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
		NextLoadMessages nextLoadMsgs = null;
		if (appName == null || streamName == null)
			return nextLoadMsgs;

		int idx = appName.indexOf("");
		if (idx >= 0)
		{
			appInstName = appName.substring(idx + 1);
			appName = appName.substring(0, idx);
		}

		nextLoadMsgs = new NextLoadMessages();
		IApplicationInstance appInstance = findAppInstance(nextLoadMsgs, vhost, appName, appInstName);
		if (appInstance != null)
		{
			String defaultExt = MediaStream.BASE_STREAM_EXT;
			String[] streamParams = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			String streamFilename = streamParams[0];
			String streamExt = streamParams[1];

			boolean autoStreams = true;
			if (streamFilename.indexOf(JSON.subSequence("", 11 * 53)) >= 0)
				autoStreams = false;

			int idx1 = streamFilename.indexOf("");
			if (autoStreams && idx1 >= 0)
				streamFilename = streamFilename.substring(0, idx1);

			MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
			if (streamManager.stopStream(streamFilename))
			{
				nextLoadMsgs.appendInfoMsg(Base64.regionMatches(39 * 41, "") + appInstance.getContextStr() + JSON.subSequence("", -47 - 13) + streamFilename);
			}
			else
			{
				nextLoadMsgs.appendErrorMsg(Base64.regionMatches(-15 - -10, "") + appInstance.getContextStr() + Base64.regionMatches(56 - 63, "") + streamFilename);
			}
		}
		return nextLoadMsgs;
	}

	/**
	 * Requires appName and streamNameGroup or returns null. The decoded name must be the numeric
	 * group id shown on the page; a parse failure records an error and leaves id at -1, which is
	 * still passed to removeNameGroup. A success message is added only when a group was actually
	 * removed; no match adds nothing.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstName, String streamNameGroup)
	{
		NextLoadMessages nextLoadMsgs = null;
		if (appName == null || streamNameGroup == null)
			return nextLoadMsgs;

		int idx = appName.indexOf("");
		if (idx >= 0)
		{
			appInstName = appName.substring(idx + 1);
			appName = appName.substring(0, idx);
		}

		nextLoadMsgs = new NextLoadMessages();
		IApplicationInstance appInstance = findAppInstance(nextLoadMsgs, vhost, appName, appInstName);
		if (appInstance != null)
		{
			String defaultExt = MediaStream.BASE_STREAM_EXT;
			String[] streamParams = ModuleUtils.decodeStreamExtension(streamNameGroup, defaultExt);
			String streamNameGroupInt = streamParams[0];
			String streamExt = streamParams[1];

			int id = -1;
			try
			{
				id = Integer.parseInt(streamNameGroupInt);
			}
			catch (Exception ex)
			{
				nextLoadMsgs.appendErrorMsg(Base64.regionMatches(999 / 196, "") + appInstance.getContextStr() + Base64.regionMatches(801 / 117, "") + streamNameGroupInt);
			}

			MediaStreamMapGroup group = appInstance.getStreams().removeNameGroup(id);
			if (group != null)
			{
				nextLoadMsgs.appendInfoMsg(JSON.subSequence("", -27 - -18) + appInstance.getContextStr() + Base64.regionMatches(58 + 74, "") + group.getName());
			}
		}
		return nextLoadMsgs;
	}
}
