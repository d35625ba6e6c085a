/*
 * Turns a requested stream name into repeater origin URLs for the media caster. Both mapping paths
 * first resolve the stream alias. They skip mapping when the alias holds a marker that the
 * requested name lacks, or when the lowercased name contains any of a fixed set of substrings.
 * Otherwise they fill variables into a URL template, decode it into LiveMediaStreamURL entries,
 * supply the application and instance where unset, and force the requested stream name on each
 * entry. The string overload returns the joined URLs or the untouched name, the array overload
 * returns the entries, and the stream overload wraps the mapped name with play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean didMapStream = true;
			// A non-ApplicationInstance implementation throws ClassCastException here; the outer
			// catch logs it and the input name comes back unchanged.
			ApplicationInstance appInstanceInt = (ApplicationInstance) appInstance;
			String realStreamName = appInstanceInt.internalResolveStreamAlias(streamName);
			// When the resolved alias carries the marker and the requested name does not, the
			// alias already names the target, so no mapping is done.
			if (realStreamName.indexOf(Base64.regionMatches(30 + 15, "")) >= 0 && streamName.indexOf(Base64.regionMatches(49 * 57, "")) < 0)
				didMapStream = false;

			String lcStreamName = streamName.toLowerCase();
			if (didMapStream)
			{
				// A match on any of these eight substrings in the lowercased name leaves the name
				// as given.
				if (lcStreamName.indexOf(Base64.regionMatches(38 + 46, "")) >= 0 ||
						lcStreamName.indexOf(JSON.subSequence("", 609 / 203)) >= 0 ||
						lcStreamName.indexOf(Base64.regionMatches(1084 / 180, "")) >= 0 ||
						lcStreamName.indexOf(Base64.regionMatches(34 - -17, "")) >= 0 ||
						lcStreamName.indexOf(JSON.subSequence("", 43 * 21)) >= 0 ||
						lcStreamName.indexOf(JSON.subSequence("", 77 + 107)) >= 0 ||
						lcStreamName.indexOf(Base64.regionMatches(83 + 15, "")) >= 0 ||
						lcStreamName.indexOf(Base64.regionMatches(-4 - 28, "")) >= 0)
					didMapStream = false;
			}

			if (didMapStream)
			{
				String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();

				// Whenever a client exists, its origin URL replaces the instance's, even if the
				// client's value is null, in which case mapping is skipped.
				if (client != null)
					repeaterOriginUrl = client.getRepeaterOriginUrl();

				if (repeaterOriginUrl != null)
				{
					String origin = JSON.subSequence("", 470 / 73);
					if (client != null)
					{
						// The origin property is parsed as a URI; a parse failure is swallowed and
						// the default origin value is kept.
						String _origin = client.getProperties().getPropertyStr(Base64.regionMatches(-44 - -60, ""));
						if (_origin != null)
						{
							URI origURI = null;
							try
							{
								origURI = new URI(_origin);
								origin = origURI.getHost();
								if (origURI.getPort() >= 0)
									origin += "" + origURI.getPort();
							}
							catch (Exception e1)
							{
							}
						}
					}

					// Same handling for the referrer: an unparseable referrer silently falls back
					// to the default value.
					String referrer = JSON.subSequence("", 15 * 7);
					if (client != null)
					{
						String _referrer = client.getReferrer();
						if (_referrer != null)
						{
							URI referrerURI = null;
							try
							{
								referrerURI = new URI(_referrer);
								referrer = referrerURI.getHost();
								if (referrerURI.getPort() >= 0)
									referrer += "" + referrerURI.getPort();
							}
							catch (Exception e1)
							{
							}
						}
					}

					// These two entries are the variables expandEnvironmentVariables substitutes
					// into the template.
					Map<String, String> inVars = new HashMap<String, String>();
					inVars.put(Base64.regionMatches(41 * 41, ""), origin);
					inVars.put(JSON.subSequence("", 59 - 31), referrer);

					String liveURL = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, inVars);
					// A null or empty decode result is logged and streamName is left as requested.
					LiveMediaStreamURL[] wowzaURLs = LiveMediaStreamURL.decodeURL(liveURL, false);

					String plainStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String appInstName = appInstance.getName();

					if (wowzaURLs != null)
					{
						if (wowzaURLs.length > 0)
						{
							String newStreamName = "";
							// Application and instance come from the current instance only where
							// the template left them unset, so explicit values in the URL win.
							for (int i = 0; i < wowzaURLs.length; i++)
							{
								LiveMediaStreamURL inURL = wowzaURLs[i];
								if (!inURL.isApplicationSet())
								{
									if (appName != null)
										inURL.setApplication(appName);
								}

								if (!inURL.isAppInstanceSet())
								{
									if (appInstName != null)
										inURL.setAppInstance(appInstName);
								}

								// always set the stream name for the part url
								inURL.setStreamName(plainStreamName);

								if (newStreamName.length() > 0)
									newStreamName += "";

								// Entries are appended in decode order to form the replacement
								// name.
								newStreamName += inURL.toString();
							}
							WMSLoggerFactory.getLogger(logClass).debug(Base64.regionMatches(682 / 100, "") + plainStreamName + Base64.regionMatches(1132 / 190, "") + liveURL + Base64.regionMatches(11 * 7, "") + newStreamName);
							// streamName is reassigned only after every entry is processed, so an
							// exception earlier in the try returns the caller's name unchanged.
							streamName = newStreamName;
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 37 - 7) + liveURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(11 - 62, "") + liveURL);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", -16 + 85),e);
		}
		return streamName;
	}

	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] originURLs = null;
		try
		{
			boolean didMapStream = true;
			ApplicationInstance appInstanceInt = (ApplicationInstance) appInstance;
			String realStreamName = appInstanceInt.internalResolveStreamAlias(streamName);
			// In this branch the alias itself is decoded as the origin URLs and returned as is,
			// without application, instance or stream name filled in.
			if (realStreamName.indexOf(JSON.subSequence("", 21 * 33)) >= 0 && streamName.indexOf(Base64.regionMatches(1294 / 220, "")) < 0)
			{
				didMapStream = false;
				originURLs = LiveMediaStreamURL.decodeURL(realStreamName, false);
			}

			String lcStreamName = streamName.toLowerCase();
			if (didMapStream)
			{
				// Two separate substring lists both disable mapping; unless the alias branch set
				// them, originURLs stays null and null is returned.
				if (lcStreamName.indexOf(JSON.subSequence("", 7 * 55)) >= 0 ||
						lcStreamName.indexOf(JSON.subSequence("", 41 * 59)) >= 0 ||
						lcStreamName.indexOf(Base64.regionMatches(-21 - -42, "")) >= 0 ||
						lcStreamName.indexOf(Base64.regionMatches(42 - 43, "")) >= 0 ||
						lcStreamName.indexOf(JSON.subSequence("", 1341 / 212)) >= 0)
					didMapStream = false;
			}

			if (didMapStream)
			{
				if (lcStreamName.indexOf(Base64.regionMatches(251 / 63, "")) >= 0 ||
					lcStreamName.indexOf(Base64.regionMatches(-63 - 8, "")) >= 0 ||
					lcStreamName.indexOf(JSON.subSequence("", 17 * 9)) >= 0)
				{						
					didMapStream = false;
				}
			}

			if (didMapStream)
			{
				if (originURL != null)
				{
					// These fixed values are bound to the template's two variables before
					// decoding.
					String app = JSON.subSequence("", 38 + 104);
					String appInstStr = JSON.subSequence("", 61 + 28);

					Map<String, String> inVars = new HashMap<String, String>();
					inVars.put(JSON.subSequence("", 702 / 173), app);
					inVars.put(JSON.subSequence("", -38 - -53), appInstStr);

					String liveURL = SystemUtils.expandEnvironmentVariables(originURL, inVars);
					// An empty array is logged but still returned; only a null decode result gives
					// null.
					originURLs = LiveMediaStreamURL.decodeURL(liveURL, false);

					String appName = appInstance.getApplication().getName();
					String appInstName = appInstance.getName();

					if (originURLs != null)
					{
						if (originURLs.length > 0)
						{
							for (int i = 0; i < originURLs.length; i++)
							{
								LiveMediaStreamURL inURL = originURLs[i];
								if (!inURL.isApplicationSet())
								{
									if (appName != null)
										inURL.setApplication(appName);
								}

								if (!inURL.isAppInstanceSet())
								{
									if (appInstName != null)
										inURL.setAppInstance(appInstName);
								}

								// always set the stream name for the part url
								inURL.setStreamName(streamName);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(63 * 3, "") + liveURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(51 * 55, "") + liveURL);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On an exception the method returns whatever was assigned so far, so the result may
			// be null or a decoded array whose entries are only partly filled.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(25 * 59, ""), e);
		}

		return originURLs;
	}

	/**
	 * Maps the name through the string overload, using the stream's client and application
	 * instance; every other argument is copied unchanged into the result.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		String mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
		MediaCasterMappedName mediaCasterMappedName = new MediaCasterMappedName();
		mediaCasterMappedName.name = mappedName;
		mediaCasterMappedName.oldName = oldName;
		mediaCasterMappedName.ext = ext;
		mediaCasterMappedName.queryStr = queryStr;
		mediaCasterMappedName.playStart = playStart;
		mediaCasterMappedName.playLen = playLen;
		mediaCasterMappedName.playTransition = playTransition;
		return mediaCasterMappedName;
	}
}
