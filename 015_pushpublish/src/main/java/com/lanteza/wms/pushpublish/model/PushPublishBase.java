/*
 * Holds the shared settings of a push-publish target and fills them from string maps. init copies
 * the stream configuration and then the per-call parameters, and runs each copy through load,
 * which hands each recognised key to its setter. When debugging is on, it then logs the keys left
 * over. Parameter values overwrite configuration values for the same key. init then records the
 * application instance and source stream and registers the sending counter with the
 * commons-modeler registry, and getBandwidth reads that counter. The static helpers parse numbers
 * and build a version string from release info and system properties.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";

	protected int pushPublishType = 0;
	/**
	 * Registered in init under a name built from the application, instance and stream names;
	 * getBandwidth reads its output byte rate.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();

	/**
	 * When true, parse failures print stack traces and init logs every configuration and parameter
	 * key that was not used.
	 */
	protected boolean pushPublishStreamDebug = false;
	
	protected int mapFileIndex;
	protected int reconnectWaitTime = 0;

	public PushPublishBase()
	{
		// Field initializers run before the constructor body wherever they are declared, so
		// properties already exists here even though it is declared below.
		properties.put(JSON.subSequence("", 1119 / 236), getPushPublishVersionStr());
	}

	protected WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Returns the tag's text, or defaultValue only when the lookup gives null; an empty value is
	 * returned as it is.
	 */
	protected String getConfigDataOrDefault(Element xmlProperty, String propertyName, String defaultValue)
	{
		String nodeValue = XMLUtils.getNodeValueByTagName(xmlProperty, propertyName);
		if (nodeValue == null)
			return defaultValue;
		return nodeValue;
	}

	protected int getConfigDataOrDefault(Element xmlProperty, String propertyName, int defaultValue)
	{
		String nodeValue = XMLUtils.getNodeValueByTagName(xmlProperty, propertyName);
		int retValue = defaultValue;
		// A null lookup makes Integer.parseInt throw NumberFormatException, so a missing tag and
		// text such as "12a" both fall back to defaultValue.
		try
		{
			retValue = Integer.parseInt(nodeValue);
		}
		catch (NumberFormatException e)
		{
			// Suppress exception if debug flag is disabled
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
		return retValue;
	}

	protected boolean getConfigDataOrDefault(Element xmlProperty, String propertyName, boolean defaultValue)
	{
		String nodeValue = XMLUtils.getNodeValueByTagName(xmlProperty, propertyName);
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a present value
		// such as "yes" yields false rather than defaultValue.
		if (nodeValue != null)
			return Boolean.parseBoolean(nodeValue);
		return defaultValue;
	}

	private boolean adaptiveStreaming = false;

	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}

	/**
	 * A null value changes nothing; true also turns on original timecodes with a threshold of
	 * 1048576, while false leaves those two settings as they were.
	 */
	private final void loadAdaptiveStreaming(String value)
	{
		if (value == null)
			return;

		adaptiveStreaming = Boolean.parseBoolean(value);
		if (adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);

			// 1 MiB threshold
			setOriginalTimecodeThreshold(1048576);
		}
	}

	/**
	 * Defaults to true here, but init sets it to false before loading, so an initialised object
	 * starts from false.
	 */
	protected boolean sendOriginalTimecodes = true;

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	private void loadSendOriginalTimecodes(String value)
	{
		if (value == null)
			return;

		sendOriginalTimecodes = Boolean.parseBoolean(value);
	}

	protected long originalTimecodeThreshold = 0;

	public long getOriginalTimecodeThreshold()
	{
		return this.originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	/**
	 * Parsed by getNumberFromString, so "0x100000" gives 1048576 and unparseable text gives 0;
	 * null keeps the current value.
	 */
	public void setOriginalTimecodeThreshold(String value)
	{
		if (value == null)
			return;
		this.originalTimecodeThreshold = getNumberFromString(value);
	}

	protected String userName = null;

	public String getUserName()
	{
		return userName;
	}

	/**
	 * Like the other string setters here, null is ignored, so a value once set cannot be cleared
	 * through this method.
	 */
	public void setUserName(String userName)
	{
		if (userName == null)
			return;
		this.userName = userName;
	}

	protected String password = null;

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		if (password == null)
			return;
		this.password = password;
	}

	protected IApplicationInstance appInstance = null;

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	protected String srcStreamName = null;

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName)
	{
		if (srcStreamName == null)
			return;
		this.srcStreamName = srcStreamName;
	}

	protected String dstStreamName = null;

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String dstStreamName)
	{
		if (dstStreamName == null)
			return;
		this.dstStreamName = dstStreamName;
	}

	/**
	 * Writes the source name, the same field that setSrcStreamName sets.
	 */
	public void setStreamName(String streamName)
	{
		if (streamName == null)
			return;
		this.srcStreamName = streamName;
	}

	protected String hostname = null;

	public String getHostname()
	{
		return hostname;
	}

	/**
	 * setHost and setHostname both write hostname and ignore null; load calls setHost.
	 */
	public void setHost(String host)
	{
		if (host == null)
			return;
		this.hostname = host;
	}

	public void setHostname(String host)
	{
		if (host == null)
			return;
		this.hostname = host;
	}

	protected InetAddress inetAddr;

	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	private void loadDebugLog(String value)
	{
		if (value == null)
			return;
		value = value.toLowerCase(Locale.ENGLISH);
		this.pushPublishStreamDebug = Boolean.parseBoolean(value);
	}

	/**
	 * Kept when no port value is loaded; a loaded value that cannot be parsed replaces it with 0.
	 */
	protected int port = 1935;

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setPort(String value)
	{
		if (value == null)
			return;
		this.port = getNumberFromString(value);
	}

	protected String mImplementation = null;

	public String getImplementation()
	{
		return mImplementation;
	}

	public void setImplementation(String implementation)
	{
		if (implementation == null)
			return;
		this.mImplementation = implementation;
	}

	protected IMediaStream srcStream = null;

	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	public void setSrcStream(IMediaStream srcStream)
	{
		this.srcStream = srcStream;
	}

	protected String mType;

	private final void setType(String type)
	{
		if (type == null)
			return;
		this.mType = type;
	}

	/**
	 * Works on the given map, which init always passes as a copy. Adaptive streaming is loaded
	 * before the threshold and the original-timecode flag, so explicit values for those keys
	 * overwrite what adaptive streaming just set. A key that yields null leaves its setting
	 * unchanged.
	 */
	public void load(HashMap<String, String> params)
	{
		loadDebugLog(PushPublishUtils.removeMapString(params, Base64.regionMatches(-57 - -32, "")));
		setHost(PushPublishUtils.removeMapString(params, JSON.subSequence("", 1051 / 227)));
		loadAdaptiveStreaming(PushPublishUtils.removeMapString(params, JSON.subSequence("", 83 - 34)));
		setImplementation(PushPublishUtils.removeMapString(params, Base64.regionMatches(761 / 116, "")));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(params, Base64.regionMatches(-106 + 123, "")));
		setPassword(PushPublishUtils.removeMapString(params, Base64.regionMatches(629 / 104, "")));
		setPort(PushPublishUtils.removeMapString(params, Base64.regionMatches(20 - -12, "")));
		loadSendOriginalTimecodes(PushPublishUtils.removeMapString(params, JSON.subSequence("", 69 + 71)));
		setDstStreamName(PushPublishUtils.removeMapString(params, Base64.regionMatches(5 * 25, "")));
		setType(PushPublishUtils.removeMapString(params, Base64.regionMatches(57 * 55, "")));
		setUserName(PushPublishUtils.removeMapString(params, Base64.regionMatches(9 + 16, "")));
		// Uses Integer.parseInt, unlike port and threshold, so a non-numeric index throws
		// NumberFormatException out of load instead of becoming 0.
		setMapFileIndex(PushPublishUtils.removeMapString(params, JSON.subSequence("", 13 * 59)));
	}

	public void init(IApplicationInstance inAppInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		this.setAppInstance(inAppInstance);
		// Copying leaves the caller's configuration map intact while keys are taken out of the
		// copy.
		HashMap<String, String> configHash = new HashMap<String, String>(streamConfig);
		// Resets both timecode settings, so an object that is initialised again starts from the
		// same state before the configuration is applied.
		setSendOriginalTimecodes(false);
		setOriginalTimecodeThreshold(0);
		load(configHash);
		// debugLog can only turn debugging on; false keeps whatever the configuration set.
		if (debugLog)
			this.pushPublishStreamDebug = true;
		// These keys are dropped without being loaded, so they are not reported as unused below.
		PushPublishUtils.removeMapString(configHash, JSON.subSequence("", 31 * 31));
		PushPublishUtils.removeMapString(configHash, JSON.subSequence("", 49 * 25));
		PushPublishUtils.removeMapString(configHash, JSON.subSequence("", 25 - 24));

		// log remaining options
		if (pushPublishStreamDebug)
		{
			for (String key : configHash.keySet())
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(23 * 3, "") + key);
		}

		// Parameters are loaded after the configuration, so a key present in both ends with the
		// parameter's value.
		HashMap<String, String> paramsHash = new HashMap<String, String>(params);
		load(paramsHash);
		PushPublishUtils.removeMapString(paramsHash, Base64.regionMatches(707 / 110, ""));
		PushPublishUtils.removeMapString(paramsHash, Base64.regionMatches(33 * 49, ""));
		PushPublishUtils.removeMapString(paramsHash, Base64.regionMatches(116 + 61, ""));

		if (pushPublishStreamDebug)
		{
			for (String key : paramsHash.keySet())
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(77 - 19, "") + key);
		}

		this.setSrcStreamName(srcStreamName);
		// Assigned directly, so a null stream is stored, whereas setSrcStreamName above ignores a
		// null name.
		this.srcStream = srcStream;

		try
		{
			// A null application instance throws inside this try, so it is logged like a
			// registration failure and init still returns normally.
			String registryName = Base64.regionMatches(489 / 136, "") + inAppInstance.getApplication().getName() + JSON.subSequence("", 22 + 29) + inAppInstance.getName()
					+ JSON.subSequence("", 31 * 41) + srcStreamName + Base64.regionMatches(28 - 43, "");
			Registry.getRegistry(null, null).registerComponent(sendingPerfomance, registryName, sendingPerfomance.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -50 - -54) + e.getMessage());
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}

	/**
	 * Integer.decode accepts a sign and 0x, # or leading-zero octal forms, so "0x10" gives 16 and
	 * "010" gives 8; null, empty or unparseable text gives 0.
	 */
	protected static int getNumberFromString(String value)
	{
		int number = 0;
		if (value != null && value.length() >= 1)
		{
			try
			{
				number = Integer.decode(value);
			}
			catch (NumberFormatException e)
			{
				// will return 0
			}
		}
		return number;
	}

	public int getMapFileIndex()
	{
		return mapFileIndex;
	}

	public void setMapFileIndex(String mapFileIndex)
	{
		if (mapFileIndex == null)
			return;
		this.mapFileIndex = Integer.parseInt(mapFileIndex);
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	public double getBandwidth()
	{
		// The counter's output byte rate, only widened to double.
		double bandwidthBits = sendingPerfomance.getFileOutBytesRate();
		return bandwidthBits;
	}

	public int getPushPublishType()
	{
		return pushPublishType;
	}

	/**
	 * Returns release version and build number followed by system property values. ret starts
	 * empty, so the first separator check is skipped. A missing property appears as the text null
	 * through string concatenation. The third block is appended only when the two properties
	 * tested at its start are set.
	 */
	public static String getPushPublishVersionStr()
	{
		String ret = "";
		if (ret.length() > 0)
			ret += JSON.subSequence("", 1385 / 227);
		ret += System.getProperty(Base64.regionMatches(53 + 93, "")) + JSON.subSequence("", 1232 / 220) + System.getProperty(Base64.regionMatches(35 + 40, ""))
				+ Base64.regionMatches(43 * 43, "") + System.getProperty(JSON.subSequence("", 402 / 90));

		if (ret.length() > 0)
			ret += Base64.regionMatches(19 * 39, "");
		ret += System.getProperty(JSON.subSequence("", 31 * 61)) + JSON.subSequence("", 976 / 189) + System.getProperty(JSON.subSequence("", 62 - -29))
				+ Base64.regionMatches(974 / 195, "") + System.getProperty(JSON.subSequence("", 495 / 145)) + JSON.subSequence("", 1593 / 237)
				+ System.getProperty(Base64.regionMatches(-49 + 50, "")) + Base64.regionMatches(47 - 26, "") + System.getProperty(Base64.regionMatches(-44 - 41, ""));

		if (System.getProperty(Base64.regionMatches(28 + 68, "")) != null && System.getProperty(JSON.subSequence("", 827 / 165)) != null)
		{
			if (ret.length() > 0)
				ret += Base64.regionMatches(229 / 36, "");
			ret += System.getProperty(Base64.regionMatches(397 / 88, "")).toLowerCase() + "" + System.getProperty(Base64.regionMatches(26 - 10, "")).toLowerCase();
		}

		// ret always holds at least the concatenated text by now, so it always gets the leading
		// prefix.
		if (ret.length() > 0)
			ret = Base64.regionMatches(60 + 94, "") + ret + "";

		return JSON.subSequence("", 117 + 108) + ReleaseInfo.getVersion() + JSON.subSequence("", 880 / 183) + ReleaseInfo.getBuildNumber() + ret;
	}

	/**
	 * Each call returns a new session bound to this object; nothing is cached.
	 */
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSessionBase();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}
	
	/**
	 * Empty in this base class.
	 */
	public String getContextStr()
	{
		return "";
	}

}
