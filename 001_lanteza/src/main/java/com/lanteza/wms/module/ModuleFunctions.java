/*
 * Keeps a registry of module callbacks and dispatches calls to them. Ordinary functions are stored
 * as per-name lists filled by add. get and invoke use the most recently added entry, and
 * invokePrevious steps back one place along the same list. Special functions use a fixed set of
 * names taken from SPECIALFUNCTIONS, each given an empty list by the constructor, and each public
 * on* hook hands its arguments to a private helper that calls every entry registered under one of
 * those names. Components are registered as a class string plus named methods, and invokeComponent
 * creates and caches instances by name on their first call.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Fixed set of special-function names, each produced by a Base64.regionMatches or
	 * JSON.subSequence call. The constructor creates one empty list per entry, and addSpecial
	 * accepts only names found here. If two entries yield the same string, the later put replaces
	 * the first list with another empty one, leaving a single key.
	 */
	public final static String SPECIALFUNCTIONS[] = new String[] {
		Base64.regionMatches(680/169,""),
		JSON.subSequence("",580/139),
		Base64.regionMatches(655/183,""),
		Base64.regionMatches(28-61,""),
		JSON.subSequence("",24-43),
		JSON.subSequence("",-26 - -5),
		Base64.regionMatches(25+16,""),
		Base64.regionMatches(906/201,""),
		Base64.regionMatches(11+74,""),
		JSON.subSequence("",793/250),
		JSON.subSequence("",-5-7),
		JSON.subSequence("",34 - -49),
		JSON.subSequence("",-2 - -51),
		JSON.subSequence("",42+7),
		JSON.subSequence("",47-44),
		JSON.subSequence("",23*17),
		JSON.subSequence("",127-53),
		JSON.subSequence("",101+56),
		JSON.subSequence("",9*7),
		Base64.regionMatches(404/68,""),
		Base64.regionMatches(-42-5,""),
		Base64.regionMatches(467/73,""),
		Base64.regionMatches(37*5,""),
		Base64.regionMatches(50 - -62,""),
		Base64.regionMatches(223/55,""),
		JSON.subSequence("",328/49),
		JSON.subSequence("",55*53),
		Base64.regionMatches(-31 - -49,""),
		JSON.subSequence("",1155/245),
		JSON.subSequence("",1124/210),
		Base64.regionMatches(113+114,""),
		Base64.regionMatches(35*23,""),
		JSON.subSequence("",773/188),
		Base64.regionMatches(14 - -11,""),
		JSON.subSequence("",50+89),
		Base64.regionMatches(527/171,""),
		JSON.subSequence("",-13 - -34),
		JSON.subSequence("",527/136)
	};
	
	/**
	 * Registration record for one component: the class string used for reflection, the
	 * method-name-to-function map filled by addComponentFunction, and the cache of created
	 * instances keyed by instance name. As a non-static inner class, each item holds a reference
	 * to its enclosing ModuleFunctions.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		/**
		 * Raw map from method name to ModuleFunction; a later addComponentFunction with the same
		 * method name replaces the earlier entry.
		 */
		public Map functions = new HashMap();
		/**
		 * Raw map from instance name to ComponentInstance, filled lazily and pruned by
		 * invokeComponent.
		 */
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object that invokeComponent created for it by reflection.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Ordinary functions by name, each list in registration order, which get, getIndex and
	 * invokePrevious all depend on.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Special functions by name; the keys are fixed at construction, so looking up a name outside
	 * SPECIALFUNCTIONS returns null.
	 */
	private Map<String, List<ModuleFunction>> specialFunctionsByName = new HashMap<String, List<ModuleFunction>>();
	
	/**
	 * Component name to ComponentItem; the map is raw typed, so every read casts the value.
	 */
	private Map componentItemsByName = new HashMap();
	
	/**
	 * Creates an empty list for each SPECIALFUNCTIONS entry, so the invoke helpers, isOnCall and
	 * addSpecial find a list for every fixed name even when no functions have been registered.
	 */
	public ModuleFunctions()
	{
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctionsByName.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends moduleFunction to the list for name, creating that list on first use. Duplicates are
	 * kept, so a function added twice is stored twice and getIndex reports its first position.
	 */
	public void add(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> moduleFuncList = functionsByName.get(name);
		
		if (moduleFuncList == null)
		{
			moduleFuncList = new ArrayList<ModuleFunction>();
			functionsByName.put(name, moduleFuncList);
		}
		
		moduleFuncList.add(moduleFunction);
	}
	
	/**
	 * Appends only when name is one of the keys the constructor created; any other name is dropped
	 * without error. A null moduleFunction is stored here and later skipped by the invoke helpers.
	 */
	public void addSpecial(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> moduleFuncList = specialFunctionsByName.get(name);
		
		if (moduleFuncList != null)
			moduleFuncList.add(moduleFunction);
	}
	
	/**
	 * Counts distinct names, not functions: after add("x", f1) and add("x", f2) the result is 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}
	
	/**
	 * Returns the most recently added function for name, so a later add overrides earlier ones for
	 * invoke; returns null when the name was never added.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> moduleFuncList = functionsByName.get(name);
		
		if (moduleFuncList != null)
			return moduleFuncList.get(moduleFuncList.size()-1);
		
		return null;
	}
	
	/**
	 * Returns the entry at index in registration order. An index outside 0..size-1 makes List.get
	 * throw IndexOutOfBoundsException instead of returning null.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> moduleFuncList = functionsByName.get(name);
		
		if (moduleFuncList != null)
			return moduleFuncList.get(index);
		
		return null;
	}
	
	/**
	 * Finds the position of the first function whose target is the same object as obj, compared
	 * with == rather than equals. Returns -1 when the name is unknown or no target matches.
	 */
	public int getIndex(String name, Object obj)
	{
		List<ModuleFunction> moduleFuncList = functionsByName.get(name);
		
		if (moduleFuncList != null)
		{
			int idx = 0;
			for(ModuleFunction moduleFunction : moduleFuncList)
			{
				if (moduleFunction.target == obj)
					return idx;
				idx++;
			}
		}
		
		return -1;
	}
	
	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}

	/**
	 * Invokes the function registered just before the one whose target is obj, passing the call
	 * down to an earlier handler of the same name. Example: with list [A, B, C] and obj being C's
	 * target, the index is 2, so B is invoked and true is returned. If obj is A's target, the
	 * index is 0 and nothing runs.
	 */
	public boolean invokePrevious(String name, Object obj, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean ret = false;
		int index = getIndex(name, obj);
		// Index 0 has no predecessor and -1 means obj was not found, so both cases return false.
		if (index > 0)
		{
			ModuleFunction moduleFunction = get(name, index-1);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Calls only the latest registration for name, as chosen by get, and returns whether one
	 * existed.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}
	
	/**
	 * Dispatches a call addressed to a component instance. name must split into exactly three
	 * parts, component name, instance name and method name; any other count returns false at once.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean ret = false;
		// String.split treats the separator from Base64.regionMatches as a regular expression.
		String[] nameArray = name.split(Base64.regionMatches(107-88,""));
		if (nameArray.length != 3)
			return false;

		String className = nameArray[0];
		String instanceName = nameArray[1];
		String methodName = nameArray[2];
		
		// A component name never registered through addComponentClass falls through to return
		// false.
		ComponentItem componentItem = (ComponentItem)componentItemsByName.get(className);
		if (componentItem != null)
		{
			ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);
			// The first call for an instance name creates the object by reflection and caches it,
			// so later calls with the same instance name reach the same object and any state it
			// holds.
			if (componentInstance == null)
			{
				try
				{
					Class<?> componentCls = Class.forName(componentItem.classStr);
					if (componentCls != null)
					{
						// Class.newInstance needs an accessible no-argument constructor. Any
						// exception is logged with the class string, and no instance is cached.
						Object componentObj = componentCls.newInstance();
						componentInstance = new ComponentInstance(instanceName, componentObj);
						componentItem.instances.put(instanceName, componentInstance);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches(53 - -57,"")+componentItem.classStr+JSON.subSequence("",-62-32),e);
				}
			}
			
			// The method must have been registered through addComponentFunction for this
			// component. An unknown method name returns false but leaves a newly created instance
			// in the cache.
			ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(methodName);
			if (moduleFunction != null)
			{
				// Passes the cached object as the extra argument, so the ModuleFunction runs
				// against that particular instance.
				moduleFunction.invoke(client, function, params, componentInstance.instance);
				// After the call, this one method name removes the instance from the cache, so the
				// next call with that instance name creates a fresh object.
				if (methodName.equals(Base64.regionMatches(778/150,"")))
					componentItem.instances.remove(instanceName);

				return true;
			}
		}
		
		return ret;
	}
	

	// special functions ---------------------------------------------------------------
	
	private final boolean invokeSpecialWithArg(String spFuncName, String arg, IClient client, RequestFunction function, AMFDataList params)
	{
		// Calls every function registered under spFuncName in registration order, handing each the
		// string arg ahead of the client arguments. Returns true if at least one non-null entry
		// ran. Each helper below repeats this pattern and differs only in which invoke overload
		// receives the arguments.
		boolean ret = false;
		// spFuncName must be one of the constructor's keys, because the loop reads the returned
		// list without checking it for null.
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			// Null entries, which addSpecial accepts, are skipped and do not count toward the
			// result.
			if (spFunc != null)
			{
				spFunc.invoke(arg, client, function, params);
				ret = true;
			}
		}
		return ret;
	}

	private final boolean invokeSpecialForClient(String spFuncName, IClient client, RequestFunction function, AMFDataList params)
	{
		// Used only by onConnect, the one hook that forwards the full client, function and params
		// triple.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(client, function, params);
				ret = true;
			}
		}
		return ret;
	}

	private final boolean invokeSpecialCupertinoRequest(String spFuncName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		// Serves onHTTPCupertinoEncryptionKeyRequest, giving handlers the session along with the
		// live request and response objects.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, req, resp);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialCupertinoRequestData(String spFuncName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		// Like the request helper but also forwards data; serves onHTTPCupertinoEncryptionKeyData.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, req, resp, data);
				ret = true;
			}
		}
		return ret;
	}
	

	private final boolean invokeSpecialSanJoseRequest(String spFuncName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		// Same shape as the Cupertino request helper but typed for a SanJose session; serves
		// onHTTPSanJoseEncryptionKeyRequest.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, req, resp);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialCupertinoData(String spFuncName, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		// Forwards a session plus a byte array; serves onHTTPCupertinoEncryptionKeyCreateVOD.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, data);
				ret = true;
			}
		}
		return ret;
	}

	private final boolean invokeSpecialCupertinoChunk(String spFuncName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo,  long chunk, int chunkSize)
	{
		// Forwards chunk as a long and chunkSize as an int; onHTTPCupertinoEncryptionKeyVODChunk
		// passes chunk number and duration into those positions.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, index, encInfo, chunk, chunkSize);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialSanJoseData(String spFuncName, HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		// SanJose counterpart of the Cupertino data helper, serving
		// onHTTPSanJoseEncryptionKeyCreateVOD.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, data);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialInstanceKeyData(String spFuncName, IApplicationInstance appInstance, String encryptionKeyId, byte[] data)
	{
		// Shared by the Cupertino and SanJose live key hooks, which differ only in the
		// special-function name they pass.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(appInstance, encryptionKeyId, data);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialPacketizerChunk(String spFuncName, ILiveStreamPacketizer packetizer, String encryptionKeyId, CupertinoEncInfo liveEncInfo, long chunkNumber, int chunkDuration)
	{
		// Forwards packetizer, key id, encryption info, chunk number and duration, in that order,
		// to each handler.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(packetizer, encryptionKeyId, liveEncInfo, chunkNumber, chunkDuration);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialSmoothPlayReady(String spFuncName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Serves onHTTPSmoothStreamingPlayReadyCreateVOD with the session and its key info.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, playReadyKeyInfo);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialDashChunk(String spFuncName, HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo cencInfo, long chunkDuration)
	{
		// Serves onHTTPMPEGDashEncryptionKeyVODChunk; here chunkDuration is a long, unlike the int
		// duration in the Cupertino chunk helpers.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(httpSession, mpegDashIndex, cencInfo, chunkDuration);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialPacketizerCencChunk(String spFuncName, ILiveStreamPacketizer packetizer, String drmFingerprintKeyId, CencInfo liveCencInfo, long chunkDuration)
	{
		// Serves onHTTPMPEGDashEncryptionKeyLiveChunk with the packetizer, fingerprint key id,
		// CENC info and duration.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(packetizer, drmFingerprintKeyId, liveCencInfo, chunkDuration);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialInstancePlayReady(String spFuncName, IApplicationInstance appInstance, String playReadyKeyId, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Serves onHTTPSmoothStreamingPlayReadyCreateLive, forwarding the application instance,
		// key id and key info.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(appInstance, playReadyKeyId, playReadyKeyInfo);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialPushPublish(String spFuncName, String streamName, IMediaStream streamingStream, IPushPublishSession session)
	{
		// Serves both push-publish hooks, forwarding stream name, stream and session in that
		// order.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(streamName, streamingStream, session);
				ret = true;
			}
		}
		return ret;
	}
	
	private final boolean invokeSpecialWithObject(String spFuncName, Object obj)
	{
		// Most lifecycle hooks use this helper, so their handlers receive a single Object argument
		// whatever the event type.
		boolean ret = false;
		List<ModuleFunction> spFuncList = specialFunctionsByName.get(spFuncName);
		for(ModuleFunction spFunc : spFuncList)
		{
			if (spFunc != null)
			{
				spFunc.invoke(obj);
				ret = true;
			}
		}
		return ret;
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Each lifecycle hook forwards its argument to the special functions under its own name
		// and ignores whether any ran.
		invokeSpecialWithObject(Base64.regionMatches(593/89,""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(JSON.subSequence("",21*49), appInstance);
	}

	public void onAppCreate(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(JSON.subSequence("",954/210), appInstance);
	}

	public void onAppDestroy(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.regionMatches(29*55,""), appInstance);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unlike onDisconnect and the accept and reject hooks, which pass only the client, this
		// hook also passes function and params.
		invokeSpecialForClient(JSON.subSequence("",-8 - -59), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecialWithObject(Base64.regionMatches(1033/202,""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(Base64.regionMatches(677/164,""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialWithObject(JSON.subSequence("",35+8), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialWithObject(Base64.regionMatches(26+122,""), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialWithObject(JSON.subSequence("",25*27), stream);
	}
	
	public void onPushPublishSessionCreate(String streamName, IMediaStream streamingStream, IPushPublishSession playbackSession)
	{
		invokeSpecialPushPublish(Base64.regionMatches(666/135,""), streamName, streamingStream, playbackSession);
	}
	
	public void onPushPublishSessionDestroy(String streamName, IMediaStream streamingStream, IPushPublishSession playbackSession)
	{
		invokeSpecialPushPublish(JSON.subSequence("",-42 - -48), streamName, streamingStream, playbackSession);
	}
	
	// http stuff
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		// Takes the general session interface; the protocol-specific hooks below use names of
		// their own.
		invokeSpecialWithObject(JSON.subSequence("",7*11), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(JSON.subSequence("",1433/226), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(JSON.subSequence("",68-47), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(Base64.regionMatches(15*3,""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(Base64.regionMatches(568/105,""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(JSON.subSequence("",9*61), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(Base64.regionMatches(-15 - -58,""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(JSON.subSequence("",-17-23), httpSession);
	}
	
	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpSession)
	{
		invokeSpecialWithObject(JSON.subSequence("",10+49), httpSession);
	}
	
	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpSession)
	{
		invokeSpecialWithObject(JSON.subSequence("",43 - -33), httpSession);
	}

	// rtp stuff
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialWithObject(Base64.regionMatches(47-14,""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialWithObject(JSON.subSequence("",-30 - -52), rtpSession);
	}

	// encryption stuff
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		// Each encryption hook picks the helper whose invoke overload matches its parameters.
		invokeSpecialCupertinoRequest(JSON.subSequence("",19-2), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecialCupertinoRequestData(JSON.subSequence("",13*63), httpSession, req, resp, data);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(Base64.regionMatches(87-10,""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] encKey)
	{
		invokeSpecialCupertinoData(JSON.subSequence("",-50 - -3), httpSession, encKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo,  long chunkNumber, int chunkDuration)
	{
		invokeSpecialCupertinoChunk(JSON.subSequence("",669/136), httpSession, index, encInfo, chunkNumber, chunkDuration);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] encKey)
	{
		invokeSpecialSanJoseData(Base64.regionMatches(31*55,""), httpSession, encKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String encryptionKeyId, byte[] encKey)
	{
		// Cupertino and SanJose live key creation share a helper but use different special names,
		// so their handlers are registered separately.
		invokeSpecialInstanceKeyData(JSON.subSequence("",79+27), appInstance, encryptionKeyId, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String encryptionKeyId, CupertinoEncInfo liveEncInfo, long chunkNumber, int chunkDuration)
	{
		invokeSpecialPacketizerChunk(Base64.regionMatches(61*47,""), packetizer, encryptionKeyId, liveEncInfo, chunkNumber, chunkDuration);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String encryptionKeyId, byte[] encKey)
	{
		invokeSpecialInstanceKeyData(Base64.regionMatches(43*23,""), appInstance, encryptionKeyId, encKey);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialSmoothPlayReady(JSON.subSequence("",57+110), httpSession, playReadyKeyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String playReadyKeyId, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialInstancePlayReady(Base64.regionMatches(61 - -9,""), appInstance, playReadyKeyId, playReadyKeyInfo);
	}
	
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkDuration)
	{
		invokeSpecialDashChunk(Base64.regionMatches(98+38,""), httpSession, index, cencInfo, chunkDuration);
	}
	
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String drmFingerprintKeyId, CencInfo liveCencInfo, long chunkDuration)
	{
		invokeSpecialPacketizerCencChunk(Base64.regionMatches(55*45,""), packetizer, drmFingerprintKeyId, liveCencInfo, chunkDuration);
	}
	
	
	// module function stuff

	public void onCall(String packageName, IClient client, RequestFunction function, AMFDataList params)
	{
		// packageName travels as the leading string argument, ahead of client, function and
		// params.
		invokeSpecialWithArg(JSON.subSequence("",-35 - -64), packageName, client, function, params);
	}
	
	public boolean isOnCall()
	{
		// True when at least one entry, null or not, has been added under this special name. The
		// call relies on the constructor having created the key.
		return specialFunctionsByName.get(JSON.subSequence("",1018/242)).size() > 0;
	}
	
	public boolean isSpecial(String name)
	{
		// Reports whether name is one of the fixed special names, whether or not anything is
		// registered under it.
		return specialFunctionsByName.containsKey(name);
	}
	
	/**
	 * Ignored unless addComponentClass has already registered componentClassName, so a class must
	 * be added before its functions.
	 */
	public void addComponentFunction(String componentClassName, String componentFunctionName, ModuleFunction moduleFunction)
	{
		ComponentItem componentItem = (ComponentItem)componentItemsByName.get(componentClassName);
		if (componentItem != null)
			componentItem.functions.put(componentFunctionName, moduleFunction);
	}
	
	/**
	 * Keeps the first class string for a name: a second call with the same name and a different
	 * classStr leaves the original registration and its functions unchanged.
	 */
	public void addComponentClass(String componentName, String classStr)
	{
		ComponentItem componentItem = (ComponentItem)componentItemsByName.get(componentName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentName, classStr);
			componentItemsByName.put(componentName, componentItem);
		}
	}
}
