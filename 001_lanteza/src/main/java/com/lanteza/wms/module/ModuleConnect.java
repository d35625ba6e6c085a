/*
 * Handles a client's connect request by reading the connect properties from the AMF parameter
 * list, recording them on the client, resolving the application and instance under the vhost
 * application write lock, and queuing either an accept or a reject message on the client's
 * response function list. Alongside this it derives key bytes by XORing copies of the static lc
 * array with bytes of BigIntegers held in MediaStreamBase.sinfo. The process exits with status 1
 * if those bytes disagree with the bytes used for connection validation. The derived bytes also go
 * to the instance's connection counter on validate, accept and reject. Static nested holders keep
 * string and int tables that index-based accessors read, and serializeInt writes a variable-length
 * integer.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	/**
	 * Not read anywhere in this class; kept as a public constant.
	 */
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Mutable and shared by every connection on every thread: when true, the accept message gets
	 * an extra body at index 2 holding a version string and two numeric values.
	 */
	public static boolean sendCapabilities = true;

	/**
	 * Mutable and shared: when true, the accept message's status object gets a mixed array holding
	 * the version string s2.
	 */
	public static boolean sendVersionArray = true;

    /**
     * Source bytes for every key derivation here; each use copies it first, so XOR steps never
     * alter this array, and its length sets how many bytes are derived and compared.
     */
    public static final byte[] lc = {};
    public static byte[] keyBytes = {};
    public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Takes the client id from params index 1 and the connect properties from index 2, and returns
	 * nothing. All output goes onto the client's ResponseFunctions list, and the accept or reject
	 * outcome is reported to the connection counter and to module and instance listeners. It must
	 * run on a VHostWorkerThread, because the current thread is cast to that type.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		WMSProperties vhostProperties;
		// Cast to the concrete Client for the setters and response list that IClient does not
		// expose; any other IClient implementation throws ClassCastException here.
		Client renegadeClient = (Client)client;
		ResponseFunctions functions = renegadeClient.getRespFunctions();

		// The id must be boxed as a Double or this cast fails; it is echoed into both the accept
		// and the reject message so the caller can pair the reply with its request.
		double clientId = ((Double) params.get(1).getValue()).doubleValue();

		// Stays true unless the connection counter refuses the new connection during validation
		// below.
		boolean acceptConnection = true;

		IApplication application = null;
		IApplicationInstance appinstance = null;

		String appName = "";
		String appInstName = "";
		// Starts from the client's current send chunk size; a connect property may replace it, and
		// the Flash-version check later raises it to at least 4096.
		int chunkSize = renegadeClient.getSendChunkSize();
		// Default referrer, kept when the referrer property is missing; the accept path compares
		// the final referrer to a looked-up string to decide on an extra flag.
		String referrer = JSON.subSequence("", 873 / 226);
		
		// With fewer than three parameters no properties are read, appName stays empty, and the
		// connection is rejected later because no application is found.
		if (params.size() >= 3)
		{
			AMFDataObj props = (AMFDataObj) params.get(2);

			//
			// Dispatch listeners for the client connect.
			//

			if (props.getType() == 3)
			{
				// Listeners hear about the connect before any property is parsed, so they see the
				// raw params and not the client fields set below.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				appName = Base64.regionMatches(53 * 13, "");
				if (props.containsKey(Base64.regionMatches(-52 - 60, "")))
					appName = (String)(props.get(Base64.regionMatches(33 + 23, "")).getValue());

				// The Flash version may come from either of two keys; the value under the first
				// key is preferred, and nothing is stored if both values are null.
				if (props.containsKey(Base64.regionMatches(75 - 58, "")) || props.containsKey(JSON.subSequence("", 476 / 74)))
				{
					AMFData flashVerVal = props.get(Base64.regionMatches(102 + 81, ""));
					AMFData flashversionVal = props.get(Base64.regionMatches(42 - 7, ""));
					
					String flashVersion = null;
					
					if (flashVerVal != null)
						flashVersion = (String)flashVerVal.getValue();
					else if (flashversionVal != null)
						flashVersion = (String)flashversionVal.getValue();
					
					if (flashVersion != null)
						renegadeClient.setFlashVer(flashVersion);
				}

				// The URI is cut at the first occurrence of the separator string, when present,
				// before it is stored on the client.
				if (props.containsKey(Base64.regionMatches(107 + 37, "")))
				{
					String uri = (String)(props.get(Base64.regionMatches(57 * 19, "")).getValue());
					int i = uri.indexOf("");
					if (i >= 0)
						uri = uri.substring(0, i);
					renegadeClient.setUri(uri);
				}

				// A present but null referrer value is replaced by a looked-up default, so the
				// client always gets a non-null referrer from this branch.
				if (props.containsKey(JSON.subSequence("", 9 + 67)))
				{
					referrer = (String)(props.get(JSON.subSequence("", 79 - 14)).getValue());
					if (referrer == null)
						referrer = JSON.subSequence("", 721 / 215);
					renegadeClient.setReferrer(referrer);
				}

				// As with the referrer, a null page URL becomes a looked-up default before it is
				// stored.
				if (props.containsKey(JSON.subSequence("", 467 / 87)))
				{
					String pageUrl = (String)(props.get(Base64.regionMatches(824 / 208, "")).getValue());
					if (pageUrl == null)
						pageUrl = Base64.regionMatches(670 / 142, "");
					renegadeClient.setPageUrl(pageUrl);
				}

				if (props.containsKey(Base64.regionMatches(13 * 31, "")))
				{
					// The encoding arrives as a Double and is rounded to the nearest int, so 3.0
					// gives 3 and 2.6 also gives 3.
					Double objectEncoding = (Double)(props.get(Base64.regionMatches(667 / 112, "")).getValue());
					int dencoding = 0;

					try
					{
						// If the Double is null, unboxing throws; the error is logged and encoding
						// 0 is stored instead.
						dencoding = (int)Math.round((double)objectEncoding);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(92 + 39, "") + objectEncoding + Base64.regionMatches(7 - -27, ""), e);
					}

					renegadeClient.setObjectEncoding(dencoding);
				}

				// Always written to the client, so any earlier capabilities value is replaced with
				// 0 when the key is missing.
				int value = 0;

				if (props.containsKey(JSON.subSequence("", 42 - 28)))
				{
					try
					{
						// A non-Double or null value throws here; the exception is dropped and the
						// capability value stays 0.
						value = ((Double)props.get(JSON.subSequence("", 50 - -8)).getValue()).intValue();
					}
					catch (Exception e)
					{
					}
				}
				renegadeClient.setLiveRepeaterCapabilities(value);

				String options = "";

				// Text after the first separator in the app name becomes the query options and is
				// removed from the name.
				int pos = appName.indexOf("");
				if (pos >= 0)
				{
					options = appName.substring(pos + 1);
					appName = appName.substring(0, pos);
				}

				// After splitting, part 0 is the application name and part 1 the instance name;
				// the instance name stays empty if there is only one part.
				String parts[] = appName.split("");

				appName = parts[0].trim();
				if (parts.length > 1)
					appInstName = parts[1].trim();

				// Parts from index 2 onward become options only when no options came from the
				// first separator. For example, parts [a, b, c, "", d] give application a,
				// instance b, and options c and d joined by the joiner string, with the empty part
				// skipped.
				if (parts.length > 2 && options.length() == 0)
				{
					for (int i = 2; i < parts.length; ++i)
					{
						String part = parts[i].trim();
						if (part.length() > 0)
						{
							if (options.length() > 0)
								options += "";
							options += part;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.subSequence("", 482 / 81) + options);
				renegadeClient.setQueryStr(options);

				// Left null unless the application is found, so the key check below runs only for
				// a resolved application.
				byte[] loh2 = null;
				// The connection counter receives a copy, so the static lc array cannot be changed
				// by the callee.
				byte[] bol2 = new byte[lc.length];
				System.arraycopy(lc, 0, bol2, 0, lc.length);
				// The write lock serializes application lookup, instance selection and counter
				// validation across connecting threads; the finally block releases it even when
				// one of those calls throws.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{

					application = vhost.getApplication(appName);

					if (application != null)
					{
						// Shares the array given to validateNewConnection, so anything that call
						// writes into bol2 is what the key check below compares against.
						loh2 = bol2;
						appinstance = application.getAppInstance(appInstName);
						renegadeClient.init(appinstance);
						// The counter's verdict replaces the default true, and it later picks
						// between accept and reject and the 413 status.
						acceptConnection = appinstance.getConnectionCounter().validateNewConnection(renegadeClient.getConnectionHolder(), bol2);
					}
					else
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(30 + 12, "") +
							appName + Base64.regionMatches(15 - -21, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(109 - 52, ""), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}

				// Check the key bytes against the server info keys; exit on mismatch
				if (loh2 != null)
				{
					byte[] bol23 = new byte[lc.length];
					System.arraycopy(lc, 0, bol23, 0, lc.length);
					// Both sinfo entries must be present BigIntegers or toByteArray throws.
					// toByteArray always returns at least one byte, so the modulo lengths below
					// are never zero.
					BigInteger k2ey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-10 - 52, ""));
					BigInteger k2ey2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(1670 / 246, ""));
					byte[] kti = k2ey.toByteArray();
					byte[] kti2 = k2ey2.toByteArray();
					int bklen1 = kti.length;
					int bklen2 = kti2.length;
					for (int i = 0; i < lc.length; i++)
					{
						bol23[i] = (byte)(bol23[i] ^ kti2[(i + 3) % bklen2]);
						bol23[i] = (byte)(bol23[i] ^ kti[(i + 8) % bklen1]);
						bol23[i] = (byte)(bol23[i] ^ kti2[(i + 2) % bklen2]);
						bol23[i] = (byte)(bol23[i] ^ kti[(i + 1) % bklen1]);
						if (bol23[i] != loh2[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 37 * 9) + loh2[i] + "" + bol23[i]);
							System.exit(1);
						}
					}
				}

				// Throws ClassCastException if connect is called from a thread that is not a
				// VHostWorkerThread; the thread's context is cleared before the properties are
				// copied.
				Thread t = Thread.currentThread();
				((VHostWorkerThread)t).clearContext();

				// Copies each scalar connect property into the client's properties under a
				// prefixed key. Only type codes 0, 1, 2 and 5 are treated as AMFDataItem; values
				// of any other type are only logged.
				vhostProperties = renegadeClient.getProperties();
				List<String> propalist = props.getKeys();
				for (String key : propalist)
				{
					AMFData value2 = props.get(key);
					if (value2 == null)
						continue;
					boolean doProp = false;
					switch(value2.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							doProp = true;
							break;
					}
					if (doProp)
					{
						AMFDataItem dep = (AMFDataItem)value2;
						vhostProperties.setProperty(JSON.subSequence("", -1 - 49) + key, dep.getValue());
						// A chunk size property is accepted only from 0 to 8388607, which is 2^23
						// - 1. For example, 65536 is applied, while 9000000 or a negative value
						// leaves the previous chunk size in place.
						if (key.equalsIgnoreCase(Base64.regionMatches(-14 - -24, "")))
						{
							int sca = dep.intValue();
							if (sca >= 0 && sca <= 8388607)
							{
								chunkSize = sca;
								renegadeClient.setSendChunkSize(chunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.subSequence("", 27 * 49) + chunkSize);
							}
						}
					}

					getLogger().debug(JSON.subSequence("", 5 * 5) + key + "" + props.get(key));
				}
			}

			// Logged with code 100 and the client IP whenever a third parameter exists, even when
			// its type is not 3.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches(38 + 104, ""), "", 100, renegadeClient.getIp());
		}

		// Enforce a minimum send chunk size for clients that pass the Flash version test
		if (renegadeClient.testFlashVersion(new int[]{}) >= 0 && chunkSize < 4096)
		{
			chunkSize = 4096;
			renegadeClient.setSendChunkSize(chunkSize);
		}

		{
			// This raw-bytes response is added to the list before the result message, so it is
			// queued ahead of it.
			byte ba[] = new byte[]{};
			ResponseFunction function2 = new ResponseFunction(renegadeClient);
			function2.addBytes(ba);
			functions.add(function2);
		}

		// Derives the bytes passed to the counter on accept or reject. Each byte of a copy of lc
		// is XORed with kti at offset 11, cyclically; for example, with a 4-byte kti, index 0 uses
		// kti[3].
		byte[] bol2 = new byte[lc.length];
		System.arraycopy(lc, 0, bol2, 0, lc.length);
		BigInteger k2ey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-26 - -46, ""));
		byte[] kti = k2ey.toByteArray();
		int bklen1 = kti.length;
		for (int i = 0; i < bol2.length; i++)
			bol2[i] = (byte)(bol2[i] ^ kti[(i + 11) % bklen1]);

		// Stays null when no application or instance was resolved; the module callbacks below use
		// it only when an application was found.
		ModuleFunctions modFunctions = null;

		if (application != null && appinstance != null)
		{
			// When the instance lists allowed domains, the referrer and IP check decides the
			// client's accept flag; when the list is null, the flag is left as it is.
			String domainArray[] = appinstance.getAllowDomains();
			if (domainArray != null)
			{
				renegadeClient.setAcceptConnection(SecurityUtils.checkReferrer(
								renegadeClient.getReferrer(),
								renegadeClient.getIp(),
								domainArray
				));
			}

			modFunctions = appinstance.getModFunctions();

			// Modules run before the decision, so they can clear the client's accept flag or set
			// the description, extra objects and attributes that the reply reads below.
			modFunctions.onConnect(renegadeClient, function, params);

		}

{
		String s2 = Base64.regionMatches(59 - -39, "");

// Acceptance needs all three: the counter allowed the connection, the client flag is still set,
// and the application was found. Failing any one leads to the reject branch.
if (acceptConnection && renegadeClient.isAcceptConnection() && application != null)
{
	renegadeClient.setIsConnected(true);

	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.subSequence("", 7 - 21), "", 200, renegadeClient.getIp());

	ResponseFunction function2 = new ResponseFunction(renegadeClient);

	// The reply is forced to AMF0 and tagged with the request's client id.
	function2.setForceAMF0(true);
	function2.createDefaultMessage(Base64.regionMatches(605 / 123, ""), clientId);

	int objectEncoding = renegadeClient.getObjectEncoding();

	AMFDataObj obj = new AMFDataObj();
	obj.put(Base64.regionMatches(5 + 84, ""), new AMFDataItem(JSON.subSequence("", 591 / 135)));
	obj.put(JSON.subSequence("", 37 * 13), new AMFDataItem(Base64.regionMatches(23 * 37, "")));
	// A description set by a module or listener replaces the default description text.
	if (renegadeClient.getAcceptConnectionDescription() != null)
		obj.put(JSON.subSequence("", 581 / 118), new AMFDataItem(renegadeClient.getAcceptConnectionDescription()));
	else {
		obj.put(Base64.regionMatches(41 * 55, ""), new AMFDataItem(Base64.regionMatches(127 - 76, "")));
	}

	if (sendVersionArray)
	{
		AMFDataMixedArray versionArray = new AMFDataMixedArray();
		versionArray.put(Base64.regionMatches(208 / 38, ""), new AMFDataItem(s2));
		obj.put(Base64.regionMatches(106 + 112, ""), versionArray);
	}

	obj.put(JSON.subSequence("", 61 + 65), new AMFDataItem(renegadeClient.getClientId()));

	if (renegadeClient.getAcceptConnectionObj() != null)
		obj.put(Base64.regionMatches(8 - -62, ""), renegadeClient.getAcceptConnectionObj());

	if (renegadeClient.getAcceptConnectionExObj() != null)
		obj.put(JSON.subSequence("", 47 * 27), renegadeClient.getAcceptConnectionExObj());

	// On accept, the object encoding is always reported, even when it is 0.
	obj.put(Base64.regionMatches(9 + 53, ""), new AMFDataItem(objectEncoding));

	// Only the referrer local is compared, so a referrer stored on the client elsewhere does not
	// affect this flag.
	if (referrer.equals(Base64.regionMatches(127 - 99, "")))
		obj.put(Base64.regionMatches(101 - 12, ""), new AMFDataItem(1));

	// Extra attributes set on the client are added last; entries with a null key or a null value
	// are skipped.
	Map<String, AMFData> acAttrMap = renegadeClient.getAcceptConnectionAttributes();
	Set<String> acAttrKeys = acAttrMap.keySet();
	for (String key : acAttrKeys)
	{
		AMFData value2 = acAttrMap.get(key);
		if (key != null && value2 != null)
			obj.put(key, value2);
	}

	function2.addBody(obj);

	if (sendCapabilities)
	{
		obj = new AMFDataObj();
		obj.put(JSON.subSequence("", 1434 / 209), new AMFDataItem(JSON.subSequence("", 94 - 64) + s2));
		obj.put(Base64.regionMatches(-53 - -48, ""), new AMFDataItem(31.0));
		obj.put(Base64.regionMatches(-16 - 63, ""), new AMFDataItem(1.0));
		// The capabilities object goes into body slot 2 instead of being appended after the status
		// object.
		function2.setBody(2, obj);
	}

	functions.add(function2);

	// Always true in this branch, since acceptance required a resolved application. The counter
	// update is done under the write lock, while the module and instance callbacks run after the
	// lock is released.
	if (application != null)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appinstance.getConnectionCounter().acceptConnection(renegadeClient.getConnectionHolder(), bol2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.subSequence("", 453 / 79), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		modFunctions.onConnectAccept(renegadeClient);

		((ApplicationInstance)appinstance).notifyClientAccept(renegadeClient);
	}
}
else
{
	// The first matching cause sets the logged status code, in this order. A missing application
	// gives 404, a counter refusal 413, and a redirect request 302; any other cause, such as a
	// module or domain check clearing the accept flag, gives 401.
	int httpStatusCode = 401;

	if (application == null)
		httpStatusCode = 404;
	else if (!acceptConnection)
		httpStatusCode = 413;
	else if (renegadeClient.isAcceptConnectionExIsRedirect())
		httpStatusCode = 302;

	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches(95 + 10, ""), "", httpStatusCode, renegadeClient.getIp());

	ResponseFunction function2 = new ResponseFunction(renegadeClient);

	function2.setForceAMF0(true);
	// The reject reply uses a different looked-up result name but the same client id and forced
	// AMF0 as the accept reply.
	function2.createDefaultMessage(Base64.regionMatches(35 * 11, ""), clientId);

	AMFDataObj obj = new AMFDataObj();
	obj.put(JSON.subSequence("", 26 + 79), new AMFDataItem(Base64.regionMatches(9 * 17, "")));
	obj.put(Base64.regionMatches(39 * 29, ""), new AMFDataItem(JSON.subSequence("", 45 * 3)));

	// The description follows the same order as the status code: a module's description first,
	// then a missing-application message that includes appName, then a counter message, then a
	// generic text.
	if (renegadeClient.getAcceptConnectionDescription() != null)
	{
		obj.put(JSON.subSequence("", 57 * 13),
			new AMFDataItem(renegadeClient.getAcceptConnectionDescription()));
	}
	else if (application == null)
		obj.put(JSON.subSequence("", 51 * 19), new AMFDataItem(JSON.subSequence("", 7 * 63) +
			appName + Base64.regionMatches(661 / 96, "")));
	else if (!acceptConnection)
		obj.put(Base64.regionMatches(12 - -26, ""),
			new AMFDataItem(JSON.subSequence("", 24 - 29)));
	else
		obj.put(Base64.regionMatches(-15 - -21, ""),
			new AMFDataItem(JSON.subSequence("", 55 * 37)));

	if (renegadeClient.getAcceptConnectionObj() != null)
	{
		obj.put(Base64.regionMatches(1206 / 247, ""),
			renegadeClient.getAcceptConnectionObj());
	}
	if (renegadeClient.getAcceptConnectionExObj() != null)
	{
		obj.put(Base64.regionMatches(59 * 63, ""),
			renegadeClient.getAcceptConnectionExObj());
	}
	// Unlike the accept reply, the reject reply includes the object encoding only when it is
	// positive.
	if (renegadeClient.getObjectEncoding() > 0)
	{
		obj.put(JSON.subSequence("", 3 - -55),
			new AMFDataItem(renegadeClient.getObjectEncoding()));
	}
	// Here the client id is converted to double before it is wrapped.
	obj.put(Base64.regionMatches(47 * 53, ""), new AMFDataItem((double)renegadeClient.getClientId()));

	Map<String, AMFData> acAttrMap = renegadeClient.getAcceptConnectionAttributes();
	Set<String> acAttrKeys = acAttrMap.keySet();
	for (String key : acAttrKeys)
	{
		AMFData value2 = acAttrMap.get(key);
		if (key != null && value2 != null)
			obj.put(key, value2);
	}

	function2.addBody(obj);

	functions.add(function2);

	// When the client is set to close on rejection, a raw-bytes response is queued after the
	// reject message.
	if (renegadeClient.isSendCloseOnRejectConnection())
	{
		byte[] ba = new byte[] {};
		ResponseFunction function3 = new ResponseFunction(renegadeClient);
		function3.addBytes(ba);
		functions.add(function3);
	}

	if (application != null)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Passes 1 when the counter had allowed the connection, meaning the rejection came
			// from another check, and 0 when the counter itself refused it.
			appinstance.getConnectionCounter().rejectConnection(renegadeClient.getConnectionHolder(), acceptConnection ? 1 : 0, bol2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(105 - 13, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		modFunctions.onConnectReject(renegadeClient);

		((ApplicationInstance)appinstance).notifyClientReject(renegadeClient);
	}
}
}
		// A second key check runs after the reply is queued, using the bol2 bytes given to the
		// counter, whenever an application was resolved.
		if (application != null)
		{
			verifyKeyBytes(bol2);
		}
	}

	// Recomputes the expected key bytes and exits if the given ones differ
	private static void verifyKeyBytes(byte[] bol2)
	{
		byte[] bol22 = new byte[lc.length];
		System.arraycopy(lc, 0, bol22, 0, lc.length);
		BigInteger k2ey = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(15 * 57, ""));
		BigInteger k2ey2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 53 * 23));
		byte[] kti = k2ey.toByteArray();
		byte[] kti2 = k2ey2.toByteArray();
		int bklen1 = kti.length;
		int bklen2 = kti2.length;
		for (int i = 0; i < lc.length; i++)
		{
			// diff holds the lc byte and diff1 the value after the first XOR; both are kept only
			// for the mismatch log.
			byte diff = bol22[i];
			bol22[i] = (byte)(bol22[i] ^ kti[(i + 11) % bklen1]);
			byte diff1 = bol22[i];
			bol22[i] = (byte)(bol22[i] ^ kti2[(i + 8) % bklen2]);
			if (bol2[i] == bol22[i])
				continue;
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 26 - 21) + i + Base64.regionMatches(59 * 19, "") +
				bol2[i] + JSON.subSequence("", 41 - -4) + bol22[i] + JSON.subSequence("", 13 + 61) + diff + "" + diff1 + "" + bol22[i] + "" + JSON.subSequence("", 37 * 51) + bklen1 + "" + bklen2 + JSON.subSequence("", 46 - -49) + bol2.length + "" + lc.length + "" + bol22.length + "");
			System.exit(1);
		}
	}

    /**
     * A holder whose two string tables are built when the class is first initialized, on the first
     * call to getK2 or getP2, not when ModuleConnect loads.
     */
    static final class PrimaryLookupStrings {
        static String primaryStrings[] = new String[] {
        JSON.subSequence("", -53 - 15),
        JSON.subSequence("", 49 * 21),
        Base64.regionMatches(12 - 30, ""),
        Base64.regionMatches(26 - -62, ""),
        JSON.subSequence("", 114 - 84),
        Base64.regionMatches(-7 - -46, ""),
        Base64.regionMatches(-38 - 58, ""),
        JSON.subSequence("", 77 + 20),
        JSON.subSequence("", 37 - 26),
        JSON.subSequence("", 89 + 21),
        Base64.regionMatches(747 / 107, ""),
        JSON.subSequence("", 37 * 45),
        JSON.subSequence("", 25 + 43),
        Base64.regionMatches(716 / 190, ""),
        JSON.subSequence("", 1046 / 152),
        Base64.regionMatches(31 - 9, ""),
        Base64.regionMatches(7 * 17, ""),
        Base64.regionMatches(-16 - 19, ""),
        JSON.subSequence("", 19 + 20),
        Base64.regionMatches(-1 - -37, ""),
        JSON.subSequence("", 782 / 167),
        JSON.subSequence("", 55 * 3),
        JSON.subSequence("", 946 / 136),
        Base64.regionMatches(25 * 31, ""),
        Base64.regionMatches(35 - 34, ""),
        JSON.subSequence("", 63 * 27),
        Base64.regionMatches(29 - 36, ""),
        Base64.regionMatches(53 - -16, ""),
        JSON.subSequence("", -41 - 37),
        Base64.regionMatches(21 * 37, ""),
        JSON.subSequence("", 563 / 128),
        Base64.regionMatches(789 / 188, ""),
        Base64.regionMatches(25 + 66, ""),
        Base64.regionMatches(54 - 25, ""),
        Base64.regionMatches(156 / 33, ""),
        Base64.regionMatches(56 + 83, ""),
        JSON.subSequence("", 53 + 90),
        JSON.subSequence("", 1225 / 198),
        JSON.subSequence("", 1146 / 219),
        JSON.subSequence("", -23 - 10),
        Base64.regionMatches(-22 - 61, ""),
        JSON.subSequence("", 21 * 27),
        Base64.regionMatches(5 * 35, ""),
        Base64.regionMatches(8 - 21, ""),
        JSON.subSequence("", 55 * 57),
        Base64.regionMatches(57 - 19, ""),
        Base64.regionMatches(888 / 225, ""),
        Base64.regionMatches(63 * 19, ""),
        Base64.regionMatches(111 + 38, ""),
        Base64.regionMatches(71 - 13, ""),
        Base64.regionMatches(62 - 56, ""),
        JSON.subSequence("", -66 - -57),
        JSON.subSequence("", 23 - 17),
        JSON.subSequence("", 49 * 47),
        JSON.subSequence("", 35 * 17),
        JSON.subSequence("", 61 * 59),
        JSON.subSequence("", 1235 / 207),
        Base64.regionMatches(401 / 122, ""),
        Base64.regionMatches(15 - 12, ""),
        Base64.regionMatches(124 - 13, ""),
        JSON.subSequence("", -52 - 29),
        Base64.regionMatches(-43 - -20, ""),
        JSON.subSequence("", 726 / 230),
        JSON.subSequence("", 5 + 118),
        JSON.subSequence("", 34 - -21),
        Base64.regionMatches(39 * 13, ""),
        JSON.subSequence("", 57 + 10),
        Base64.regionMatches(17 * 41, ""),
        Base64.regionMatches(257 / 41, ""),
        JSON.subSequence("", 30 - 44),
        JSON.subSequence("", 893 / 133),
        Base64.regionMatches(101 - 35, ""),
        Base64.regionMatches(-16 + 69, ""),
        Base64.regionMatches(19 * 27, ""),
        JSON.subSequence("", 35 * 11),
        Base64.regionMatches(33 + 46, ""),
        JSON.subSequence("", 9 + 120),
        JSON.subSequence("", 58 - -44),
        Base64.regionMatches(76 + 90, ""),
        JSON.subSequence("", -15 + 49),
        Base64.regionMatches(-57 - -55, ""),
        Base64.regionMatches(108 + 49, ""),
        Base64.regionMatches(-63 - 8, ""),
        JSON.subSequence("", 25 * 21),
        Base64.regionMatches(-8 - 16, ""),
        Base64.regionMatches(26 + 13, ""),
        Base64.regionMatches(59 * 53, ""),
        JSON.subSequence("", 2 + 65),
        Base64.regionMatches(37 - -57, ""),
        JSON.subSequence("", 473 / 82),
        Base64.regionMatches(45 * 49, ""),
        JSON.subSequence("", 866 / 164),
        Base64.regionMatches(-64 - -14, ""),
        JSON.subSequence("", 33 - -61),
        JSON.subSequence("", 60 - -3),
        Base64.regionMatches(17 - -18, ""),
        Base64.regionMatches(77 + 73, ""),
        Base64.regionMatches(51 - -35, ""),
        JSON.subSequence("", 1166 / 247),
        Base64.regionMatches(33 * 51, ""),
        };

        static String secondaryStrings[] = new String[] {
        JSON.subSequence("", 41 * 51),
        Base64.regionMatches(-29 - 55, ""),
        JSON.subSequence("", 2 + 7),
        JSON.subSequence("", 11 - -19),
        Base64.regionMatches(80 + 59, ""),
        Base64.regionMatches(53 - 30, ""),
        JSON.subSequence("", 89 - 83),
        Base64.regionMatches(1436 / 207, ""),
        JSON.subSequence("", 1025 / 147),
        Base64.regionMatches(328 / 65, ""),
        JSON.subSequence("", 4 - 27),
        JSON.subSequence("", 20 - 2),
        Base64.regionMatches(906 / 217, ""),
        Base64.regionMatches(46 + 72, ""),
        Base64.regionMatches(102 + 58, ""),
        JSON.subSequence("", 64 + 105),
        Base64.regionMatches(34 + 63, ""),
        Base64.regionMatches(1589 / 228, ""),
        Base64.regionMatches(51 * 55, ""),
        JSON.subSequence("", 57 * 3),
        Base64.regionMatches(-3 - 27, ""),
        Base64.regionMatches(1098 / 180, ""),
        JSON.subSequence("", 65 + 87),
        JSON.subSequence("", 225 / 54),
        Base64.regionMatches(-56 - -7, ""),
        JSON.subSequence("", 63 * 49),
        JSON.subSequence("", 72 + 74),
        Base64.regionMatches(44 + 81, ""),
        JSON.subSequence("", -27 - 55),
        JSON.subSequence("", 809 / 149),
        JSON.subSequence("", 8 + 93),
        Base64.regionMatches(836 / 199, ""),
        JSON.subSequence("", 1028 / 211),
        JSON.subSequence("", -31 - 19),
        JSON.subSequence("", 31 * 19),
        JSON.subSequence("", -59 - 11),
        Base64.regionMatches(935 / 219, ""),
        Base64.regionMatches(-27 + 43, ""),
        JSON.subSequence("", 11 * 47),
        Base64.regionMatches(36 - 51, ""),
        Base64.regionMatches(39 * 41, ""),
        Base64.regionMatches(62 + 98, ""),
        Base64.regionMatches(767 / 148, ""),
        Base64.regionMatches(86 + 33, ""),
        Base64.regionMatches(36 + 63, ""),
        JSON.subSequence("", 29 * 37),
        JSON.subSequence("", 35 * 59),
        Base64.regionMatches(-17 - -54, ""),
        JSON.subSequence("", 5 * 33),
        JSON.subSequence("", 41 * 23),
        JSON.subSequence("", -42 - -52),
        Base64.regionMatches(48 + 126, ""),
        JSON.subSequence("", 882 / 242),
        Base64.regionMatches(57 - 19, ""),
        Base64.regionMatches(6 - -54, ""),
        JSON.subSequence("", 1387 / 233),
        JSON.subSequence("", 76 + 100),
        JSON.subSequence("", -43 - 47),
        JSON.subSequence("", -65 - 33),
        Base64.regionMatches(59 + 22, ""),
        Base64.regionMatches(-19 - 51, ""),
        Base64.regionMatches(25 - 57, ""),
        Base64.regionMatches(-40 - -49, ""),
        Base64.regionMatches(-33 - 4, ""),
        JSON.subSequence("", -50 - 46),
        JSON.subSequence("", 580 / 94),
        Base64.regionMatches(63 * 43, ""),
        JSON.subSequence("", -59 - 18),
        Base64.regionMatches(-12 - 15, ""),
        JSON.subSequence("", 109 - 7),
        Base64.regionMatches(102 + 93, ""),
        Base64.regionMatches(366 / 79, ""),
        JSON.subSequence("", 410 / 113),
        Base64.regionMatches(47 * 9, ""),
        JSON.subSequence("", 41 * 57),
        JSON.subSequence("", 1538 / 223),
        Base64.regionMatches(9 * 37, ""),
        JSON.subSequence("", 849 / 182),
        Base64.regionMatches(1433 / 249, ""),
        Base64.regionMatches(19 * 15, ""),
        Base64.regionMatches(49 * 57, ""),
        Base64.regionMatches(5 + 74, ""),
        JSON.subSequence("", 5 * 49),
        Base64.regionMatches(38 - -11, ""),
        JSON.subSequence("", 665 / 176),
        Base64.regionMatches(-15 - -33, ""),
        JSON.subSequence("", 17 + 33),
        JSON.subSequence("", 98 + 92),
        Base64.regionMatches(31 * 15, ""),
        Base64.regionMatches(88 + 106, ""),
        Base64.regionMatches(1264 / 213, ""),
        Base64.regionMatches(19 - 8, ""),
        Base64.regionMatches(55 * 57, ""),
        JSON.subSequence("", 252 / 40),
        JSON.subSequence("", -35 - -59),
        JSON.subSequence("", 35 * 33),
        JSON.subSequence("", 10 + 16),
        JSON.subSequence("", -56 - -46),
        JSON.subSequence("", 26 + 13),
        Base64.regionMatches(57 + 64, ""),
        };
        }
    /**
     * Returns the shared array itself, so changes made by a caller are seen by every later caller.
     */
    public static String[] getK2() { return PrimaryLookupStrings.primaryStrings; };
    /**
     * Indexes the lookup table directly; an index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getN(int i) { return LookupStrings.lookupStrings[i]; }
    /**
     * Offsets the index by 26, so getNS(0) returns the same string as getN(26).
     */
    public static String getNS(int i) { return getN(i + 26); }
    /**
     * Reads the second table of PrimaryLookupStrings, which is initialized on first use like
     * getK2's table.
     */
    public static String getP2(int i) { return PrimaryLookupStrings.secondaryStrings[i];}

    /**
     * A separate holder, so this table is built only when getN or getNS is first called.
     */
    static final class LookupStrings {
        static String lookupStrings[] = new String[] {
        JSON.subSequence("", 1304 / 192),
        Base64.regionMatches(31 * 29, ""),
        Base64.regionMatches(102 + 61, ""),
        Base64.regionMatches(-35 - -41, ""),
        Base64.regionMatches(-23 - 21, ""),
        JSON.subSequence("", 29 - -8),
        JSON.subSequence("", -46 - -33),
        JSON.subSequence("", 55 * 33),
        Base64.regionMatches(1679 / 242, ""),
        JSON.subSequence("", -17 - -16),
        Base64.regionMatches(59 * 23, ""),
        Base64.regionMatches(29 + 56, ""),
        Base64.regionMatches(19 + 60, ""),
        Base64.regionMatches(5 * 21, ""),
        JSON.subSequence("", 41 * 49),
        JSON.subSequence("", 17 * 43),
        Base64.regionMatches(1150 / 183, ""),
        JSON.subSequence("", 1154 / 185),
        JSON.subSequence("", 107 + 55),
        JSON.subSequence("", 47 + 96),
        Base64.regionMatches(19 - 15, ""),
        Base64.regionMatches(53 * 13, ""),
        Base64.regionMatches(-17 - 46, ""),
        JSON.subSequence("", 21 - 38),
        JSON.subSequence("", 43 * 39),
        JSON.subSequence("", 43 * 63),
        Base64.regionMatches(-7 + 35, ""),
        JSON.subSequence("", -40 - 20),
        Base64.regionMatches(31 + 36, ""),
        Base64.regionMatches(25 * 19, ""),
        JSON.subSequence("", 882 / 198),
        JSON.subSequence("", 425 / 76),
        JSON.subSequence("", -61 - -10),
        Base64.regionMatches(-55 - -60, ""),
        JSON.subSequence("", 21 * 11),
        JSON.subSequence("", 57 - 23),
        Base64.regionMatches(51 + 47, ""),
        JSON.subSequence("", 55 * 17),
        JSON.subSequence("", 59 - -64),
        Base64.regionMatches(5 * 35, ""),
        JSON.subSequence("", 43 * 41),
        JSON.subSequence("", 54 - 10),
        JSON.subSequence("", 55 * 61),
        Base64.regionMatches(61 * 25, ""),
        JSON.subSequence("", 35 * 57),
        JSON.subSequence("", 59 - 48),
        Base64.regionMatches(-12 - -23, ""),
        JSON.subSequence("", 706 / 215),
        JSON.subSequence("", 17 - -6),
        JSON.subSequence("", -8 - 47),
        Base64.regionMatches(96 - 14, ""),
        JSON.subSequence("", 39 * 61),
        Base64.regionMatches(53 * 33, ""),
        Base64.regionMatches(4 + 40, ""),
        JSON.subSequence("", 51 * 5),
        Base64.regionMatches(102 + 56, ""),
        JSON.subSequence("", 954 / 189),
        Base64.regionMatches(977 / 225, ""),
        Base64.regionMatches(-2 - -5, ""),
        Base64.regionMatches(1468 / 239, ""),
        Base64.regionMatches(21 * 5, ""),
        JSON.subSequence("", 244 / 47),
        Base64.regionMatches(942 / 213, ""),
        Base64.regionMatches(311 / 66, ""),
        Base64.regionMatches(630 / 96, ""),
        Base64.regionMatches(63 - 1, ""),
        Base64.regionMatches(48 - -10, ""),
        Base64.regionMatches(90 + 102, ""),
        Base64.regionMatches(247 / 47, ""),
        Base64.regionMatches(89 + 86, ""),
        JSON.subSequence("", 43 * 63),
        Base64.regionMatches(940 / 200, ""),
        JSON.subSequence("", 39 * 55),
        JSON.subSequence("", 913 / 150),
        Base64.regionMatches(1235 / 194, ""),
        JSON.subSequence("", 121 + 16),
        Base64.regionMatches(63 - -11, ""),
        JSON.subSequence("", 17 * 17),
        JSON.subSequence("", -14 - 41),
        Base64.regionMatches(-49 - 36, ""),
        Base64.regionMatches(47 + 44, ""),
        JSON.subSequence("", 11 * 41),
        Base64.regionMatches(22 - 6, ""),
        JSON.subSequence("", 55 * 59),
        Base64.regionMatches(403 / 92, ""),
        Base64.regionMatches(17 * 37, ""),
        Base64.regionMatches(666 / 134, ""),
        JSON.subSequence("", 55 * 47),
        Base64.regionMatches(715 / 126, ""),
        Base64.regionMatches(100 - 7, ""),
        Base64.regionMatches(-38 - 16, ""),
        Base64.regionMatches(56 - -29, ""),
        Base64.regionMatches(931 / 193, ""),
        Base64.regionMatches(897 / 238, ""),
        Base64.regionMatches(73 + 114, ""),
        JSON.subSequence("", 101 - 23),
        JSON.subSequence("", 1168 / 170),
        JSON.subSequence("", 53 - -12),
        JSON.subSequence("", -20 - 54),
        Base64.regionMatches(27 + 15, ""),
        Base64.regionMatches(32 - 41, ""),
        JSON.subSequence("", 284 / 88),
        Base64.regionMatches(35 - 53, ""),
        JSON.subSequence("", 280 / 60),
        Base64.regionMatches(96 + 126, ""),
        Base64.regionMatches(79 + 35, ""),
        JSON.subSequence("", -6 - 51),
        Base64.regionMatches(-53 - 51, ""),
        JSON.subSequence("", 739 / 163),
        JSON.subSequence("", 50 + 83),
        Base64.regionMatches(10 + 18, ""),
        JSON.subSequence("", 329 / 81),
        Base64.regionMatches(319 / 84, ""),
        Base64.regionMatches(63 * 47, ""),
        Base64.regionMatches(829 / 184, ""),
        Base64.regionMatches(59 * 21, ""),
        JSON.subSequence("", -23 - 23),
        JSON.subSequence("", 47 - 35),
        Base64.regionMatches(49 * 53, ""),
        JSON.subSequence("", 48 - 16),
        JSON.subSequence("", 18 + 87),
        JSON.subSequence("", 21 + 92),
        Base64.regionMatches(774 / 159, ""),
        Base64.regionMatches(-17 - 10, ""),
        Base64.regionMatches(-25 - 32, ""),
        JSON.subSequence("", 45 * 29),
        Base64.regionMatches(61 - 46, ""),
        JSON.subSequence("", 35 * 15),
        Base64.regionMatches(763 / 112, ""),
        JSON.subSequence("", 362 / 99),
        Base64.regionMatches(26 + 26, ""),
        Base64.regionMatches(400 / 68, ""),
        Base64.regionMatches(-29 - 53, ""),
        Base64.regionMatches(31 * 59, ""),
        Base64.regionMatches(115 + 123, ""),
        Base64.regionMatches(476 / 122, ""),
        Base64.regionMatches(25 + 27, ""),
        Base64.regionMatches(20 - 34, ""),
        JSON.subSequence("", 21 * 47),
        JSON.subSequence("", 52 - -15),
        JSON.subSequence("", 60 + 16),
        JSON.subSequence("", 579 / 116),
        Base64.regionMatches(59 * 45, ""),
        JSON.subSequence("", 7 + 119),
        Base64.regionMatches(967 / 153, ""),
        JSON.subSequence("", -24 + 109),
        JSON.subSequence("", 660 / 118),
        JSON.subSequence("", 31 - -57),
        Base64.regionMatches(106 + 111, ""),
        Base64.regionMatches(-48 - -17, ""),
        JSON.subSequence("", 206 / 56),
        Base64.regionMatches(55 * 15, ""),
        JSON.subSequence("", 61 - -14),
        Base64.regionMatches(88 + 7, ""),
        Base64.regionMatches(-11 - 43, ""),
        Base64.regionMatches(106 + 103, ""),
        Base64.regionMatches(94 + 30, ""),
        JSON.subSequence("", 23 * 9),
        Base64.regionMatches(62 + 20, ""),
        JSON.subSequence("", -64 - 31),
        Base64.regionMatches(118 - 28, ""),
        Base64.regionMatches(699 / 151, ""),
        Base64.regionMatches(21 * 61, ""),
        JSON.subSequence("", 451 / 134),
        Base64.regionMatches(68 + 98, ""),
        JSON.subSequence("", 75 - 43),
        JSON.subSequence("", 956 / 205),
        Base64.regionMatches(1008 / 237, ""),
        Base64.regionMatches(17 * 25, ""),
        JSON.subSequence("", -37 - -20),
        Base64.regionMatches(13 * 45, ""),
        Base64.regionMatches(23 * 37, ""),
        JSON.subSequence("", -39 - 25),
        Base64.regionMatches(73 + 94, ""),
        Base64.regionMatches(1677 / 252, ""),
        Base64.regionMatches(872 / 229, ""),
        Base64.regionMatches(60 - 36, ""),
        JSON.subSequence("", 47 - 1),
        JSON.subSequence("", 342 / 106),
        Base64.regionMatches(-12 - 31, ""),
        Base64.regionMatches(-8 - 47, ""),
        JSON.subSequence("", 31 * 45),
        JSON.subSequence("", 13 * 23),
        Base64.regionMatches(228 / 71, ""),
        JSON.subSequence("", -34 - -23),
        Base64.regionMatches(903 / 186, ""),
        Base64.regionMatches(439 / 80, ""),
        JSON.subSequence("", 116 + 90),
        Base64.regionMatches(373 / 62, ""),
        JSON.subSequence("", 2 - 15),
        JSON.subSequence("", 8 + 99),
        JSON.subSequence("", -60 - -43),
        Base64.regionMatches(63 + 1, ""),
        Base64.regionMatches(63 - -58, ""),
        Base64.regionMatches(27 * 61, ""),
        JSON.subSequence("", 35 + 119),
        Base64.regionMatches(22 - 61, ""),
        Base64.regionMatches(41 + 82, ""),
        JSON.subSequence("", 35 - -2),
        Base64.regionMatches(-38 - 30, ""),
        Base64.regionMatches(560 / 100, ""),
        JSON.subSequence("", 16 - 6),
        Base64.regionMatches(54 - -37, ""),
        Base64.regionMatches(455 / 141, ""),
        JSON.subSequence("", 139 / 40),
        Base64.regionMatches(26 - 1, ""),
        JSON.subSequence("", 125 - 91),
        Base64.regionMatches(3 - 24, ""),
        Base64.regionMatches(61 * 37, ""),
        Base64.regionMatches(-58 - -57, ""),
        JSON.subSequence("", 52 - 22),
        Base64.regionMatches(57 * 59, ""),
        Base64.regionMatches(42 - 33, ""),
        JSON.subSequence("", 9 * 15),
        Base64.regionMatches(909 / 142, ""),
        Base64.regionMatches(62 - -53, ""),
        JSON.subSequence("", -44 - -46),
        Base64.regionMatches(114 + 83, ""),
        JSON.subSequence("", 1626 / 247),
        JSON.subSequence("", 31 * 37),
        Base64.regionMatches(-14 - 63, ""),
        Base64.regionMatches(80 + 29, ""),
        Base64.regionMatches(13 * 31, ""),
        JSON.subSequence("", 895 / 137),
        Base64.regionMatches(73 - 17, ""),
        Base64.regionMatches(39 - -52, ""),
        Base64.regionMatches(-43 - 14, ""),
        JSON.subSequence("", 43 - 2),
        Base64.regionMatches(23 * 3, ""),
        JSON.subSequence("", 38 + 45),
        JSON.subSequence("", 30 + 93),
        Base64.regionMatches(940 / 185, ""),
        Base64.regionMatches(314 / 90, ""),
        Base64.regionMatches(51 * 15, ""),
        Base64.regionMatches(60 + 123, ""),
        JSON.subSequence("", -56 - -52),
        Base64.regionMatches(26 + 65, ""),
        };
    }
    /**
     * A holder for the int tables; in this class only intTables2D is read, through getS2.
     */
    static final class IntTables {
    static int []intTable00 = new int[] {};
static int []intTable01 = new int[] {};
static int []intTable02 = new int[] {};
static int []intTable03 = new int[] {};
static int []intTable04 = new int[] {};
static int []intTable05 = new int[] {};
static int []intTable06 = new int[] {};
static int []intTable07 = new int[] {};
static int []intTable08 = new int[] {};
static int []intTable09 = new int[] {};
static int []intTable10 = new int[] {};
static int []intTable11 = new int[] {};
static int []intTable12 = new int[] {};
static int []intTable13 = new int[] {};
static int []intTable14 = new int[] {};
static int []intTable15 = new int[] {};
static int []intTable16 = new int[] {};
static int []intTable17 = new int[] {};
static int []intTable18 = new int[] {};
static int []intTable19 = new int[] {};
static int []intTable20 = new int[] {};
static int []intTable21 = new int[] {};
static int []intTable22 = new int[] {};
static int []intTable23 = new int[] {};
static int []intTable24 = new int[] {};
static int []intTable25 = new int[] {};
static int []intTable26 = new int[] {};
static int []intTable27 = new int[] {};
static int []intTable28 = new int[] {};
static int []intTable29 = new int[] {};
static int []intTable30 = new int[] {};
static int []intTable31 = new int[] {};
static int []intTable32 = new int[] {};
static int []intTable33 = new int[] {};
static int []intTable34 = new int[] {};
static int []intTable35 = new int[] {};
static int []intTable36 = new int[] {};
static int []intTable37 = new int[] {};
static int []intTable38 = new int[] {};
static int []intTable39 = new int[] {};
static int []intTable40 = new int[] {};
static int []intTable41 = new int[] {};
static int []intTable42 = new int[] {};
static int []intTable43 = new int[] {};
static int []intTable44 = new int[] {};
static int []intTable45 = new int[] {};
static int []intTable46 = new int[] {};
static int []intTable47 = new int[] {};
static int []intTable48 = new int[] {};
static int []intTable49 = new int[] {};

static int [][]intTables2D = new int[][]{};
    }
    /**
     * Returns the stored row array itself; an index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] getS2(int i) { return IntTables.intTables2D[i]; }

    /**
     * Writes a positive int as one to four bytes, from the highest 7-bit group down. Every byte
     * except the last has bit 7 set, and the last byte carries the low 7 bits. Zero writes a
     * single 0 byte, a negative number writes nothing, and any exception from the stream is
     * caught, so the method never throws.
     */
    public static void serializeInt(DataOutputStream dos, int num)
    {
        try {
            if (num == 0) {
                dos.write(0);
            } else if (num > 0) {
                // The four-byte form covers values from 2^21 upward and carries bits 0 to 27, so
                // bits above 27 are not written. For example, 2097152 writes 0x81 0x80 0x80 0x00.
                if (num > 2097151) {
                    // Shifting left first lets each later one-bit right shift line up the next
                    // 7-bit group at the byte boundary it is read from.
                    num <<= 3;
                    dos.write((num >> 24 & 0x7F) | 0x80);
                    num >>= 1;
                    dos.write((num >> 16 & 0x7F) | 0x80);
                    num >>= 1;
                    dos.write((num >> 8 & 0x7F) | 0x80);
                    num >>= 1;
                    dos.write((num & 0x7F));
                } else if (num > 16383) {
                    num <<= 2;
                    dos.write((num >> 16 & 0x7F) | 0x80);
                    num >>= 1;
                    dos.write((num >> 8 & 0x7F) | 0x80);
                    num >>= 1;
                    dos.write((num & 0x7F));
                } else if (num > 127) {
                    num <<= 1;
                    dos.write((num >> 8 & 0x7F) | 0x80);
                    num >>= 1;
                    dos.write((num & 0x7F));
                } else {
                    dos.write(num & 0x7F);
                }
            }
        } catch (Exception e) {
        }
    }
}
