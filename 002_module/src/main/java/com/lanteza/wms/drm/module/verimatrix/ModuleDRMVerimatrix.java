/*
 * Supplies encryption keys from a Verimatrix VCAS key server to the media server's Cupertino,
 * MPEG-DASH and Smooth Streaming PlayReady key callbacks. Each callback maps the stream name to a
 * VerimatrixResourceToStream through streamToResource, which also fills in rotation defaults, and
 * then obtains keys through getKey from one of two VerimatrixPreFetchRunner caches. Rotating
 * streams also pre-fetch the next position. Per-stream state is a VerimatrixSession stored in the
 * stream index or packetizer properties, and Cupertino VOD passes a VerimatrixKey from one
 * callback phase to the next through the encInfo properties. onAppStart must run first: it stores
 * the application instance, loads every setting, builds the mapper and caches, and starts a pinger
 * thread whose ping calls track key server availability and trim the caches.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * All configuration is instance state set once in loadProperties. The callbacks read it without
 * locking, while lock guards the availability flags and the delivery marks on Cupertino VOD keys.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{	

	/**
	 * Defaults for the configuration fields. loadProperties passes each field's current value as
	 * the fallback, so these values matter only when the matching property is not set.
	 */
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;
	
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Every real and fake key array for each protocol is sized from these 16-byte lengths, and a
	 * Smooth key id is byte-swapped only when it has this length.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;
	
	/**
	 * Private type codes used only by hasKeyServer and ping. They are numbered apart from the
	 * VerimatrixResource RESOURCE_TYPE constants that the rest of the class passes around.
	 */
	private static int cupertinoType = 1;
	private static int smoothType = 2;
	private static int mpegdashType = 3;

	
	/**
	 * When the protect flag is false, every Cupertino callback returns at once. A null key server
	 * address means no server is configured, which hasKeyServer and isServerAvailable both report
	 * as false.
	 */
	protected boolean protectCupertinoStreaming = false;
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Starts true, so isServerAvailable reports the server as up until a ping returns a non-2xx
	 * code.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = JSON.subSequence("", 1509 / 246);
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String cupertinoLiveStreamPacketizer = Base64.regionMatches(1303 / 208, "");
	/**
	 * Replaced in loadProperties by the packetizer and streamer adapter targets. fillInResource
	 * divides the rotate interval by these values to get chunks per key.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	/**
	 * When true, VOD picks one key per viewer session from the numeric session id instead of
	 * rotating by chunk number.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * Used only for resources whose mapped interval is negative; 0 disables rotation.
	 */
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	/**
	 * When true, the first-phase callback calls createKey to pre-fetch the stream's other
	 * positions.
	 */
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	
	/**
	 * Smooth settings take their values from the shared Cupertino properties first and are then
	 * overridden by their own properties in loadProperties.
	 */
	protected boolean protectSmoothStreaming = false;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = Base64.regionMatches(-7 - -26, "");
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;
	
	/**
	 * MPEG-DASH settings start from the Cupertino values in loadProperties and are then overridden
	 * by their own properties.
	 */
	protected boolean protectMPEGDashStreaming = false;
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = JSON.subSequence("", 63 * 47);
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String mpegdashLiveStreamPacketizer = JSON.subSequence("", 1515 / 231);
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;
	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	/**
	 * Key under which fillCencInfo stores the VCAS DRM entry in a CencInfo. It is built in
	 * loadProperties from vcasSystemId, so DASH callbacks depend on loadProperties having run.
	 */
	protected String mpegdashDRMhashKey = null;
	protected String vcasSystemId = Base64.regionMatches(49 * 29, "");
	
	/**
	 * Path for the default file-based mapper, expanded with vhost and application values in
	 * loadProperties and repeated in the warnings logged when a stream has no mapping.
	 */
	protected String streamToResourceMapperPath = Base64.regionMatches(80 + 94, "");
	
	/**
	 * Per-stream key state stored in the properties of a stream index or a live packetizer, so
	 * every chunk served from that index or packetizer shares one instance.
	 */
	class VerimatrixSession
	{
		/**
		 * Set from the key's locationBase. In Cupertino VOD the first phase sets it and the second
		 * phase builds key URLs from it; without it the second phase takes the fallback branch.
		 */
		String licenseUrl;
		String sessionId;
		/**
		 * Starts true so the first key request of a session fetches a key. Failures set it back to
		 * true so the next chunk retries even off a rotation boundary.
		 */
		boolean needsNewKey;
		/**
		 * Once true, the live and DASH fake-key fallbacks stop applying, because a real key has
		 * already been handed out.
		 */
		boolean keyDelivered;
		
		VerimatrixSession()
		{
			licenseUrl = null;
			sessionId = null;
			needsNewKey = true;
			keyDelivered = false;
		}
	}
	
	/**
	 * Handoff record for Cupertino VOD. The second phase stores one in the encInfo properties, and
	 * the third phase reads it back to fetch the real bytes for the same content, position and
	 * session.
	 */
	class VerimatrixKey
	{
		/**
		 * Read and written only under lock, so at most one thread fills encInfo with key bytes and
		 * later calls skip the fetch.
		 */
		boolean delivered;
		String streamName;
		long position;
		String sessionId;
		
		VerimatrixKey()
		{
			delivered = false;
			streamName = null;
			position = 0;
			sessionId = null;
		}
	}
	
	/**
	 * Guards the key server availability flags and the pairing of a VerimatrixKey's delivered mark
	 * with its encInfo update.
	 */
	protected Object lock = new Object();
	/**
	 * Set in onAppStart. Every callback dereferences it, so none may run before onAppStart.
	 */
	protected IApplicationInstance appInstance = null;
	
	// objects to cache the streams and their keys
	protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
	/**
	 * MPEG-DASH has its own cache, while Cupertino and Smooth share the other. loadProperties
	 * initializes each cache only for protocols that are enabled.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	/**
	 * Always non-null after loadProperties: it is either the configured class or the file-based
	 * default.
	 */
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Created as a SecureRandom in loadProperties and shared by request threads, so every fake-key
	 * path synchronizes on it. It is null before onAppStart.
	 */
	protected Random rnd = null;
	
	/**
	 * pingTimeout is passed to each server ping. A pingInterval of 0 or less means no pinger
	 * thread is started.
	 */
	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	protected VerimatrixPinger pinger = null;
	protected boolean debugLog = false;
	/**
	 * Like debugLog, this flag is pushed into VerimatrixUtils only when true. A false value leaves
	 * that static flag as it already was.
	 */
	protected boolean useBackdoorURL = false;

	/**
	 * Constructs a new instance of this class and verifies the server license for this module.
	 * 
	 * @throws LicensingException Thrown if the server license does not allow this module.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		// Any exception in the lookup, including a failed cast or a missing entry, lands in the
		// catch and is rethrown as a LicensingException, so construction fails the same way in
		// every case.
		try
		{
			String sVer = (String)MediaStreamBase.sinfo.get("");
			String fInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sVer);
			int fN1 = fInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.regionMatches(57 * 23, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
			// A negative index means the required entry is absent from the decoded information.
			if (fN1 < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			int fN2 = fInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.regionMatches(126 - 63, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
			if (fN2 < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * This method is called when an application instance is started. 
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.subSequence("", 1234 / 212) + appInstance.getContextStr() + "");
        // Stored before loadProperties because that method reads properties, vhost data and names
        // through appInstance.
        this.appInstance = appInstance;

		loadProperties();
		
		// Started after loadProperties so the thread uses the configured interval and ping sees
		// the loaded server addresses and protect flags.
		startPinger();
	}
	

	/**
	 * This method is called when an application instance is stopped. 
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(47 * 5, "") + appInstance.getContextStr() + "");
		
		// Both caches are deactivated whichever protocols were enabled, and the pinger is stopped
		// so ping no longer runs against this instance.
		preFetchCacheCupertinoSmooth.deactivate();
		preFetchCacheMPEGDash.deactivate();
		
		stopPinger();
		
		return;
	}
	
	/**
	 * This method  is called when the server needs to get the key for an encrypted Cupertino VOD stream.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex streamIndex, CupertinoEncInfo encInfo, long chunkNumber, int sessionType)
	{
			
        // With protection off, encInfo is left untouched and the chunk gets no key from this
        // module.
        if(!protectCupertinoStreaming)
        {
        	if(debugLog)
				getLogger().info(JSON.subSequence("", -19 - -40) + appInstance.getContextStr() + "" + streamIndex.getStreamName() + "" + chunkNumber + Base64.regionMatches(1332 / 208, ""));
            return;
        }
        
        // One VerimatrixSession per stream index, created on the first key callback for that index
        // and reused by every later chunk.
        VerimatrixSession verimatrixSession = (VerimatrixSession)streamIndex.getProperties().get(Base64.regionMatches(1180 / 175, ""));
        
        if(verimatrixSession == null)
        {
        	verimatrixSession = new VerimatrixSession();
        	// The session id sent to the key server is computed from constants rather than taken
        	// from the viewer's HTTP session, so every VOD index uses the same value.
        	verimatrixSession.sessionId = Base64.regionMatches(-59 - -26, "");
        	streamIndex.getProperties().put(Base64.regionMatches(1238 / 197, ""), verimatrixSession);
        	
            IMediaStream stream = httpStreamerSession.getStream();
            // License use is recorded only once per index, when the session object is created. A
            // null stream skips the recording.
            if(stream != null)
            	stream.getStreams().addLicense(stream, 7);
        }
        
        // Mapping is redone on every call, and fillInResource recomputes the rotation fields from
        // the current settings. A null result means the mapper has no entry for this stream name.
        VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(streamIndex.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

        // The HTTP session's stream name is used only in log messages here.
        String playSessionId = httpStreamerSession.getStreamName();
        
		// The six sessionType values fall into three groups that act as ordered phases. The first
		// learns the license base URL, the second sets the key URL and a VerimatrixKey on the
		// chunk, and the third supplies the real key bytes. Other values do nothing.
		switch (sessionType)
		{
			case 1 :
			case 4 :

				if(verimatrixResourceToStream != null)
				{
					// Optionally pre-fetches positions 1 and up before any key is requested, so
					// later rotations hit the cache.
					if(cupertinoCallCreate)
					{
						if(debugLog)
							getLogger().info(JSON.subSequence("", -81 + 92) + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + Base64.regionMatches(14 - 50, "") + verimatrixResourceToStream.contentId + JSON.subSequence("", 53 + 121) + verimatrixResourceToStream.positionCount + JSON.subSequence("", -9 - -22) + verimatrixSession.sessionId);

						createKey(verimatrixResourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}

					// Position 0 is fetched here only to learn the license base URL that the
					// second phase needs. Its key bytes are not used in this phase.
					int positionIndex = 0;
					
					VerimatrixResource verimatrixKey = getKey(verimatrixResourceToStream.contentId, positionIndex, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if(verimatrixKey != null)
					{
						// If no key is returned here, licenseUrl stays null and every second-phase
						// call for this index takes the fallback branch.
						verimatrixSession.licenseUrl = verimatrixKey.locationBase;
						
						getLogger().info(Base64.regionMatches(47 * 9, "") + appInstance.getContextStr() + "" + playSessionId + Base64.regionMatches(-5 - -25, "") + verimatrixKey.locationBase);
					}
					else
						getLogger().warn(Base64.regionMatches(40 - -8, "") + appInstance.getContextStr() + "" + playSessionId + JSON.subSequence("", 1155 / 235) + positionIndex + JSON.subSequence("", 48 - 46));
				}
				else
					getLogger().warn(Base64.regionMatches(125 + 34, "") + appInstance.getContextStr() + "" + playSessionId + Base64.regionMatches(59 - 20, "") + streamToResourceMapperPath);
				
				break;
			
			case 2 :
			case 5 :
				
				// Needs both a mapping and the license URL from the first phase; otherwise the
				// fallback branch runs.
				if(verimatrixResourceToStream != null && verimatrixSession.licenseUrl != null)
				{
					long positionIndex = 0;
					boolean newKey = false;
					// Per-session mode fetches one key per viewer session. With rotation, a new
					// key starts at every chunk where chunkNumber - 1 is a multiple of
					// vodChunksPerKey: with 3 chunks per key, chunks 1, 4 and 7 start new keys.
					// Without rotation, only the session's first key chunk fetches one.
					if(cupertinoVodPerSessionKeys)
						newKey = verimatrixSession.needsNewKey;
					else
					{
						if(verimatrixResourceToStream.keyRotateInterval > 0)
						{
							newKey = ((chunkNumber - 1) % verimatrixResourceToStream.vodChunksPerKey) == 0 || verimatrixSession.needsNewKey;
						}
						else
						{
							newKey = verimatrixSession.needsNewKey;							
						}
					}
					
					if(newKey)
					{
						int sessionNum = 0;
						
						if(cupertinoVodPerSessionKeys)
						{
							try
							{
								// A session id that is not an integer leaves sessionNum at 0, so
								// such sessions use position 0. For example, session id 17 with
								// positionCount 4 gives 17 % 4 = 1.
								sessionNum = Integer.parseInt(httpStreamerSession.getSessionId());
							}
							catch (Exception e)
							{
								
							}
							positionIndex = sessionNum % verimatrixResourceToStream.positionCount;
						}
						else if (verimatrixResourceToStream.keyRotateInterval > 0)
						{
							// With vodChunksPerKey 3, positionCount 2 and chunk 7, the position is
							// (6 / 3) % 2 = 0. Chunk 7 therefore returns to position 0 after
							// chunks 4 to 6 used position 1.
							positionIndex = (((chunkNumber - 1) / verimatrixResourceToStream.vodChunksPerKey) % verimatrixResourceToStream.positionCount);							
						}

						// Placeholder key array. The third phase replaces it with the real bytes
						// found through the VerimatrixKey stored below.
						byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						
						// The URL combines the license base, content id, session id and position,
						// so each position of each content gets its own key URL.
						String url = verimatrixSession.licenseUrl + JSON.subSequence("", 11 - 37) + verimatrixResourceToStream.contentId + Base64.regionMatches(72 + 2, "") + verimatrixSession.sessionId + JSON.subSequence("", 217 / 35) + positionIndex;
						
						
						VerimatrixKey verimatrixKey = new VerimatrixKey();
						
						verimatrixKey.delivered = false;
						verimatrixKey.streamName = verimatrixResourceToStream.contentId;
						verimatrixKey.sessionId = verimatrixSession.sessionId;
						verimatrixKey.position = positionIndex;
						
						encInfo.setEncUrl(url);
						encInfo.setEncKeyBytes(encKeyBytes);
						// The third phase reads this record back from the encInfo properties to
						// know which key to fetch.
						encInfo.getProperties().setProperty(JSON.subSequence("", 103 + 30), verimatrixKey);
						
						// Clearing needsNewKey makes later chunks reuse this key until a rotation
						// boundary. keyDelivered records that a key was handed out.
						verimatrixSession.needsNewKey = false;
						verimatrixSession.keyDelivered = true;
						
						if(debugLog)
							getLogger().info(Base64.regionMatches(61 * 41, "") + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + JSON.subSequence("", -34 - 47) + verimatrixResourceToStream.contentId + Base64.regionMatches(905 / 179, "") + positionIndex + Base64.regionMatches(124 - 75, "") + url);
					}
					
				}
				else
				{
					getLogger().warn(Base64.regionMatches(-22 - 30, "") + appInstance.getContextStr() + "" + playSessionId + Base64.regionMatches(469 / 72, "") + streamToResourceMapperPath);
					
			        // Fallback when the mapping or license URL is missing: a random 16-byte key
			        // and the fail license URL are set, so the chunk still carries a key and URL.
			        if(cupertinoIfFailFakeKey)
			        {
			            byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
			            // The SecureRandom is shared by request threads, so access to it is
			            // serialized on the instance itself.
			            synchronized(rnd)
			            {
			                rnd.nextBytes(encKeyBytes);
			            }
						
						encInfo.setEncUrl(cupertinoFailLicenseURL);
						encInfo.setEncKeyBytes(encKeyBytes);
						getLogger().warn(Base64.regionMatches(764 / 120, "") + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + Base64.regionMatches(116 - 59, "") + cupertinoFailLicenseURL);
			        }
				}
				break;
				
				case 3 :
				case 6 :

					if(verimatrixResourceToStream != null)
					{
						// No VerimatrixKey means the second phase set none on this encInfo, so
						// nothing is changed.
						VerimatrixKey verimatrixKey = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.subSequence("", 30 - 7));
						if(verimatrixKey != null)
						{
							// A key that was already delivered is not fetched again
							boolean needsNewKey;
							// Checked under lock because another request thread may be delivering
							// the same key at the same moment.
							synchronized(lock)
							{
								needsNewKey = !verimatrixKey.delivered;
							}
							if(needsNewKey)
							{
								boolean newKeyCollected = false;
								VerimatrixResource verimatrixKeyNew = getKey(verimatrixKey.streamName, verimatrixKey.position, verimatrixKey.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
								// There are three outcomes. A null resource or a resource without
								// key bytes is logged and counts as not collected; only a resource
								// with bytes fills encInfo.
								if(verimatrixKeyNew == null)
								{
									getLogger().warn(Base64.regionMatches(36 - -56, "") + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + JSON.subSequence("", -18 - 20) + verimatrixKey.position + JSON.subSequence("", 1335 / 221));
								}
								else if(verimatrixKeyNew.keyBytes == null)
								{
									getLogger().warn(Base64.regionMatches(5 * 5, "") + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + JSON.subSequence("", 57 * 7) + verimatrixKey.position + Base64.regionMatches(10 + 73, ""));
								}
								else
								{
									// The key bytes and the delivered mark change together under
									// lock, so any thread that sees delivered as true also finds
									// the real bytes in encInfo.
									synchronized(lock)
									{
										encInfo.setEncKeyBytes(verimatrixKeyNew.keyBytes);
										verimatrixKey.delivered = true;
									}
									newKeyCollected = true;
									if(debugLog)
										getLogger().info(JSON.subSequence("", -51 - 40) + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + JSON.subSequence("", 247 / 49) + verimatrixKey.streamName + JSON.subSequence("", 61 * 9) + verimatrixKey.position + Base64.regionMatches(29 * 27, "") + BufferUtils.encodeHexString(verimatrixKeyNew.keyBytes));
									
									// Pre-fetch the next key when keys rotate
									if(verimatrixResourceToStream.keyRotateInterval > 0)
									{
										// Pre-fetches the position after this one, wrapping
										// around: position 3 of 4 pre-fetches position 0.
										long positionIndex = (verimatrixKey.position + 1) % verimatrixResourceToStream.positionCount;
									
										preFetchKey(verimatrixResourceToStream.contentId, positionIndex, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
									}
								}
								
								// A fake key is used only when no real key was collected. Marking
								// the record delivered stops later calls from retrying the fetch
								// for this encInfo.
								if(!newKeyCollected && cupertinoIfFailFakeKey)
								{
						            byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						            synchronized(rnd)
						            {
						                rnd.nextBytes(encKeyBytes);
						            }
						            synchronized(lock)
									{
										encInfo.setEncUrl(cupertinoFailLicenseURL);
										encInfo.setEncKeyBytes(encKeyBytes);
										verimatrixKey.delivered = true;
									}
									getLogger().warn(Base64.regionMatches(23 * 49, "") + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + Base64.regionMatches(25 - -23, "") + cupertinoFailLicenseURL);
						        }
							}
						}
					}
					break;
					
				default :
					break;
		}
	}
	
	/**
	 * This method  is called when the server needs to get the key for an encrypted Cupertino Live stream.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int sessionType)
	{
			
        // With protection off, encInfo is left untouched and the live chunk gets no key from this
        // module.
        if(!protectCupertinoStreaming)
        {
        	if(debugLog)
				getLogger().info(JSON.subSequence("", -58 - 57) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 5 * 45));
            return;
        }
        
        // One session per live packetizer, shared by every chunk of that packetizer's stream.
        VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.regionMatches(1216 / 186, ""));
        
        if(verimatrixSession == null)
        {
        	verimatrixSession = new VerimatrixSession();
        	verimatrixSession.sessionId = JSON.subSequence("", 41 * 17);
        	liveStreamPacketizer.getProperties().put(Base64.regionMatches(62 + 11, ""), verimatrixSession);
        	
        	// License use is recorded once per packetizer, when its session object is created.
        	appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
        }
        
        VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
        
		switch (sessionType)
		{
			case 1 :
			case 4 :
				
				if(verimatrixResourceToStream != null)
				{
					// In live, the first group of session types only optionally pre-fetches. Keys
					// themselves are fetched per chunk in the key group below.
					if(cupertinoCallCreate)
					{
						if(debugLog)
							getLogger().info(Base64.regionMatches(25 * 29, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 66 + 38) + verimatrixResourceToStream.contentId + JSON.subSequence("", 303 / 60) + verimatrixResourceToStream.positionCount + Base64.regionMatches(185 / 34, "") + verimatrixSession.sessionId);

						createKey(verimatrixResourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}
				}
				else
					getLogger().warn(Base64.regionMatches(27 * 33, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 14 - -15) + streamToResourceMapperPath);
				
				break;
				
				case 3 :
				case 6 :

					boolean keyFound = false;
					boolean getNewKey = false;
					if(verimatrixResourceToStream != null)
					{
						long positionIndex = 0;
						// In live we only get the key when we need it. If keys rotate, the next key
						// in the sequence is pre-fetched.
						if(verimatrixResourceToStream.keyRotateInterval > 0)
						{
							// With liveChunksPerKey 3, chunks 1, 4 and 7 fetch new keys.
							// needsNewKey also forces a fetch on the next chunk after an earlier
							// failure.
							getNewKey = ((chunkNumber - 1) % verimatrixResourceToStream.liveChunksPerKey) == 0 || verimatrixSession.needsNewKey;							
						}
						else
						{
							getNewKey = verimatrixSession.needsNewKey;							
						}
						
						if(getNewKey)
						{
							if(verimatrixResourceToStream.keyRotateInterval > 0)
							{
								// The position advances once per group of liveChunksPerKey chunks
								// and wraps at positionCount. For example, chunk 10 with 3 chunks
								// per key and 4 positions gives (9 / 3) % 4 = 3.
								positionIndex = (((chunkNumber - 1) / verimatrixResourceToStream.liveChunksPerKey) % verimatrixResourceToStream.positionCount);							
							}
							
							// Retrieve the key in memory or from VCAS.
							VerimatrixResource verimatrixKey = getKey(verimatrixResourceToStream.contentId, positionIndex, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							if(verimatrixKey == null)
							{
								getLogger().warn(Base64.regionMatches(72 + 65, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 105 - 68) + positionIndex + Base64.regionMatches(657 / 126, ""));
								// Setting needsNewKey makes the next chunk retry even if it does
								// not start a rotation group.
								verimatrixSession.needsNewKey = true;
							}
							else if(verimatrixKey.location != null && verimatrixKey.keyBytes != null)
							{
								encInfo.setEncUrl(verimatrixKey.location);
								encInfo.setEncKeyBytes(verimatrixKey.keyBytes);
								verimatrixSession.needsNewKey = false;
								verimatrixSession.keyDelivered = true;
								keyFound = true;

								// Pre-fetch the next key when keys rotate
								if(verimatrixResourceToStream.keyRotateInterval > 0)
								{
									// Pre-fetches the following position with wrap-around, so it
									// is usually cached when the next group of chunks begins.
									long positionIndexNew = (positionIndex + 1) % verimatrixResourceToStream.positionCount;
								
									preFetchKey(verimatrixResourceToStream.contentId, positionIndexNew, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
								}
								
								if(debugLog)
									getLogger().info(JSON.subSequence("", 35 * 45) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.regionMatches(-26 - 41, "") + verimatrixResourceToStream.contentId + JSON.subSequence("", 29 * 57) + positionIndex + Base64.regionMatches(30 + 53, "") + verimatrixKey.location + JSON.subSequence("", 10 + 43) + BufferUtils.encodeHexString(verimatrixKey.keyBytes));
							}
							else
							{
								getLogger().warn(Base64.regionMatches(7 - 33, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 13 * 63) + positionIndex + Base64.regionMatches(123 - 68, "") + verimatrixKey.location + "" + verimatrixKey.keyBytes);
								verimatrixSession.needsNewKey = true;
							}
						}
					}
									

			        // A fake key is used only while no real key has ever been delivered for this
			        // packetizer. After one real key, a later failure leaves encInfo as the caller
			        // passed it.
			        if(!keyFound && !verimatrixSession.keyDelivered && cupertinoIfFailFakeKey)
			        {
			            byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
			            synchronized(rnd)
			            {
			                rnd.nextBytes(encKeyBytes);
			            }

			            
			            encInfo.setEncUrl(cupertinoFailLicenseURL);
						encInfo.setEncKeyBytes(encKeyBytes);
						getLogger().warn(JSON.subSequence("", -25 - 62) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 27 + 6) + cupertinoFailLicenseURL);
			        }
					break;
					
				default :
					break;
		}
	}
	

	/**
	 * Fill in the CencInfo object with the key information we got from the VCAS server. This code is used by all
	 * the onHTTPMPEGDashEncryptionKey methods.
	 */
	private final void fillCencInfo(long positionCount, VerimatrixResource verimatrixResource, CencInfo cencInfo, boolean failToDefault)
	{
		// Store the DRM data (system Id and URL)
		boolean addDRM = true;
		// Scans the existing entries so the VCAS entry is added at most once per CencInfo. The raw
		// Set cast lets the key set of getDRMs be read as strings.
		for(String key : (Set<String>)(Set)cencInfo.getDRMs().keySet())
		{
			if(key.equals(mpegdashDRMhashKey))
			{
				addDRM = false;
				break;
			}
		}
		if(addDRM)
		{		
			CencDRMInfoVCAS cencDRM = new CencDRMInfoVCAS();
			// The entry's system id and URL come from the configured vcasSystemId and the
			// resource's key location. For fake keys, that location is the fail license URL.
			String systemId = vcasSystemId;
			cencDRM.setSystemId(systemId);
			cencDRM.setURL(verimatrixResource.location);
        	cencInfo.addDRM(mpegdashDRMhashKey, cencDRM);
		}
		
		// The key and KID are written when forced (fake keys), when no KID is present yet, or when
		// keys rotate (positionCount above 1), so each rotation replaces them. Otherwise an
		// existing KID and key are kept.
		if (failToDefault || cencInfo.getKID() == null || (positionCount > 1))
		{
			cencInfo.setAlgorithm(1);
			
			cencInfo.setEncKeyBytes(verimatrixResource.keyBytes);
			cencInfo.setKID(verimatrixResource.keyId);
			
			if(positionCount > 1)
            	cencInfo.setKeyRotationType(3);
		}		
	}
	
	/**
	 * Returns the 16 bytes as 32 uppercase hex characters, split into groups of 8, 4, 4, 4 and 12
	 * with the separator literal between them. Any other length, including the result for null
	 * bytes, is returned without grouping.
	 */
	private final String toUuidString(byte[] guidBytes)
	{
		String guidString = (guidBytes == null ? "" : BufferUtils.encodeHexString(guidBytes).toUpperCase());
		if(guidString.length() == 32)
			guidString = guidString.substring(0, 8) + "" + guidString.substring(8, 12) + "" + guidString.substring(12, 16) + "" + guidString.substring(16, 20) + "" + guidString.substring(20);

		return guidString;
		
	}
	
	/**
	 * This method is called when the server needs to get the key for an encrypted MPEG-DASH stream.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpStreamerSession, IHTTPStreamerMPEGDashIndex streamIndex, CencInfo cencInfo, long chunkNumber)
	{
		// Set when this call creates the session. It forces chunk number 1 and turns off the
		// fake-key fallback for this call.
		boolean newSession = false;
		
        if(!protectMPEGDashStreaming)
        {
        	if(debugLog)
				getLogger().info(Base64.regionMatches(214 / 65, "") + appInstance.getContextStr() + "" + streamIndex.getStreamName() + "" + chunkNumber + Base64.regionMatches(91 + 73, ""));
            return;
        }
        
        // One VerimatrixSession per DASH stream index, created on the first key callback and
        // shared by later chunks.
        VerimatrixSession verimatrixSession = (VerimatrixSession)streamIndex.getProperties().get(Base64.regionMatches(354 / 98, ""));
        
        if(verimatrixSession == null)
        {
        	newSession = true;
        	verimatrixSession = new VerimatrixSession();
        	// As in Cupertino, the session id sent to the key server is computed from constants
        	// rather than taken from the viewer's HTTP session.
        	verimatrixSession.sessionId = Base64.regionMatches(37 * 59, "");
        	streamIndex.getProperties().put(Base64.regionMatches(113 - 101, ""), verimatrixSession);
        	
            IMediaStream stream = httpStreamerSession.getStream();
            if(stream != null)
            	stream.getStreams().addLicense(stream, 7);
        }
        
        String playSessionId = httpStreamerSession.getStreamName();
        
        // Mapped by the HTTP session's stream name. A null result skips key lookup, leaving only
        // the fallback.
        VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(playSessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        if(newSession)
        {
    		// Make call to createKey as soon as we have a new session.
    		chunkNumber = 1;
    		if(verimatrixResourceToStream != null)
			{
				if(mpegdashCallCreate)
				{
					if(debugLog)
						getLogger().info(JSON.subSequence("", 489 / 84) + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + JSON.subSequence("", 27 - -1) + verimatrixResourceToStream.contentId + Base64.regionMatches(9 * 39, "") + verimatrixResourceToStream.positionCount + JSON.subSequence("", 53 + 13) + verimatrixSession.sessionId);

					createKey(verimatrixResourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
        	else
				getLogger().warn(JSON.subSequence("", 3 * 37) + appInstance.getContextStr() + "" + playSessionId + JSON.subSequence("", 29 - -37) + streamToResourceMapperPath);
        }
        
        boolean keyFound = false;
		if(verimatrixResourceToStream != null)
		{
			long positionNum = 0;
			
			boolean getNewKey = false;

			// Same selection as Cupertino VOD: per-session keys once per session, rotation at
			// multiples of vodChunksPerKey, otherwise only when needsNewKey is set.
			if(mpegdashVodPerSessionKeys)
				getNewKey = verimatrixSession.needsNewKey;
			else
			{
				if(verimatrixResourceToStream.keyRotateInterval > 0)
				{
					getNewKey = ((chunkNumber - 1) % verimatrixResourceToStream.vodChunksPerKey) == 0 || verimatrixSession.needsNewKey;
				}
				else
				{
					getNewKey = verimatrixSession.needsNewKey;							
				}
			}
	        
			if(getNewKey)
			{
				int sessionNum = 0;
				if(mpegdashVodPerSessionKeys)
				{
					try
					{
						sessionNum = Integer.parseInt(httpStreamerSession.getSessionId());
					}
					catch (Exception e) {}
					// A non-numeric session id leaves sessionNum at 0, so position 0 is used. For
					// example, id 9 with positionCount 4 gives 1.
					positionNum = (long)(sessionNum % verimatrixResourceToStream.positionCount);
				}
				else
				{
					if(verimatrixResourceToStream.keyRotateInterval > 0)
					{
						// With vodChunksPerKey 2, positionCount 3 and chunk 9, the index is (8 /
						// 2) % 3 = 1.
						positionNum = (((chunkNumber - 1) / verimatrixResourceToStream.vodChunksPerKey) % verimatrixResourceToStream.positionCount);
					}
				}
				
				// positions maps a position index to the server's position number. For example, a
				// list of size 2 cannot serve index 2, because 2 < 3, so the call is logged and
				// retried on the next chunk.
				if(verimatrixResourceToStream.positions.size() < (positionNum + 1))
				{
					// No position in the response for this request.
					getLogger().warn(JSON.subSequence("", 640 / 163) + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + Base64.regionMatches(908 / 242, "") + positionNum + "");
					verimatrixSession.needsNewKey = true;
				}
				else
				{
					// Retrieve the key in memory or from VCAS.
					VerimatrixResource verimatrixKey = getKey(verimatrixResourceToStream.contentId, 
													verimatrixResourceToStream.positions.get((int)positionNum).longValue(), 
													verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if(verimatrixKey == null)
					{
						getLogger().warn(Base64.regionMatches(1 - -6, "") + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + Base64.regionMatches(1181 / 223, "") + positionNum + JSON.subSequence("", 455 / 125));
						verimatrixSession.needsNewKey = true;
					}
					else if(verimatrixKey.location != null && verimatrixKey.keyBytes != null)
					{
						// Records the license base on the session so the URL is known for logging
						// and later use.
						verimatrixSession.licenseUrl = verimatrixKey.locationBase;
						
						if(newSession)
						{
							// Only log the URL for a new session.
							getLogger().info(Base64.regionMatches(-3 - 19, "") + appInstance.getContextStr() + "" + playSessionId + JSON.subSequence("", -50 - -19) + verimatrixKey.locationBase);
						}
						
						// Sets keyId on the returned resource from the mapping's keyIds at the
						// same index, before fillCencInfo copies it into the CencInfo.
						verimatrixKey.keyId = verimatrixResourceToStream.keyIds.get((int)positionNum);
						
						// The mapping's positionCount decides whether fillCencInfo marks the
						// CencInfo for key rotation.
						fillCencInfo(verimatrixResourceToStream.positionCount, verimatrixKey, cencInfo, false);
						
						verimatrixSession.needsNewKey = false;
						verimatrixSession.keyDelivered = true;
						keyFound = true;

						if(debugLog)
							getLogger().info(JSON.subSequence("", 126 + 117) + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + Base64.regionMatches(534 / 135, "") + verimatrixResourceToStream.contentId + Base64.regionMatches(35 * 51, "") + positionNum + Base64.regionMatches(43 + 88, "") + verimatrixKey.location + Base64.regionMatches(1455 / 253, "") + BufferUtils.encodeHexString(verimatrixKey.keyBytes));
						
						// When keys rotate, the next position's server number is pre-fetched from
						// the DASH cache so the following rotation can be served from memory.
						if(verimatrixResourceToStream.keyRotateInterval > 0)
						{
							long positionIndexNew = (positionNum + 1) % verimatrixResourceToStream.positionCount;
						
							preFetchKey(verimatrixResourceToStream.contentId, 
										verimatrixResourceToStream.positions.get((int)positionIndexNew).longValue(), 
										verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
					else
					{
						getLogger().warn(Base64.regionMatches(60 + 33, "") + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + JSON.subSequence("", 1051 / 221) + positionNum + Base64.regionMatches(105 + 126, "") + verimatrixKey.location + "" + verimatrixKey.keyBytes);
						verimatrixSession.needsNewKey = true;
					}
				}
			}
		}

        // The fallback is skipped on the call that created the session, even if that call found no
        // key.
        if(!newSession)
        {
        	if(!keyFound && !verimatrixSession.keyDelivered && mpegdashIfFailFakeKey)
	        {
	            // Random key and random 16-byte KID. The KID is formatted by toUuidString, and
	            // fillCencInfo is called with positionCount 1 and failToDefault true, so it always
	            // writes them and sets no rotation type.
	            byte[] encKeyBytes = new byte[MPEGDASH_KEYLENGTH];
	            byte[] encKeyID = new byte[MPEGDASH_KEYLENGTH];
	            synchronized(rnd)
	            {
	                rnd.nextBytes(encKeyBytes);
	                rnd.nextBytes(encKeyID);
	            }

	            VerimatrixResource verimatrixKeyNew = new VerimatrixResource();
	            verimatrixKeyNew.location = mpegdashFailLicenseURL;
	            verimatrixKeyNew.keyBytes = encKeyBytes;
	            String GUIDstring = toUuidString(encKeyID);
				verimatrixKeyNew.keyId = GUIDstring;
	            
	            fillCencInfo(1, verimatrixKeyNew, cencInfo, true);
				getLogger().warn(JSON.subSequence("", 24 + 66) + appInstance.getContextStr() + "" + playSessionId + "" + chunkNumber + JSON.subSequence("", 81 - 8) + mpegdashFailLicenseURL + JSON.subSequence("", 614 / 89) + GUIDstring);
	        }
        }
	}		
	
	/**
	 * This method is called when the server needs to get the key for an encrypted MPEG-DASH stream.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkNumber)
	{
		boolean newSession = false;
		
        // With protection off, the CencInfo is left untouched.
        if(!protectMPEGDashStreaming)
        {
        	if(debugLog)
				getLogger().info(Base64.regionMatches(256 / 57, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.regionMatches(-22 - 18, ""));
            return;
        }
        
        
        // One session per live packetizer, shared by every DASH chunk of that packetizer's stream.
        VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.subSequence("", 967 / 145));
        
        if(verimatrixSession == null)
        {
        	newSession = true;
        	verimatrixSession = new VerimatrixSession();
        	verimatrixSession.sessionId = Base64.regionMatches(59 * 53, "");
        	liveStreamPacketizer.getProperties().put(JSON.subSequence("", 589 / 154), verimatrixSession);
        	
        	// License use is recorded once per packetizer, when its session object is created.
        	appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
        }
        
        VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        
        if(newSession)
        {
    		// Make call to createKey as soon as we have a new session.
    		chunkNumber = 1;
    		if(verimatrixResourceToStream != null)
			{
				if(mpegdashCallCreate)
				{
					if(debugLog)
						getLogger().info(Base64.regionMatches(17 * 19, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.regionMatches(8 - 28, "") + verimatrixResourceToStream.contentId + Base64.regionMatches(55 * 39, "") + verimatrixResourceToStream.positionCount + Base64.regionMatches(51 - 32, "") + verimatrixSession.sessionId);

					createKey(verimatrixResourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
        	else
				getLogger().warn(JSON.subSequence("", -41 - 28) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(-20 - -5, "") + streamToResourceMapperPath);
        }

        boolean keyFound = false;
		if(verimatrixResourceToStream != null)
		{
			long positionIndex = 0;
			boolean getNewKey = false;
			// In live we only get the key when we need it. If keys rotate, the next key
			// in the sequence is pre-fetched.
			if(verimatrixResourceToStream.keyRotateInterval > 0)
			{
				// With liveChunksPerKey 3, chunks 1, 4 and 7 start new keys. needsNewKey also
				// forces a retry after a failure.
				getNewKey = ((chunkNumber - 1) % verimatrixResourceToStream.liveChunksPerKey) == 0 || verimatrixSession.needsNewKey;							
			}
			else
			{
				getNewKey = verimatrixSession.needsNewKey;							
			}
			
			if(getNewKey)
			{
				if(verimatrixResourceToStream.keyRotateInterval > 0)
				{
					// The index advances once per group of liveChunksPerKey chunks and wraps at
					// positionCount. For example, chunk 7 with 2 chunks per key and 2 positions
					// gives (6 / 2) % 2 = 1.
					positionIndex = (((chunkNumber - 1) / verimatrixResourceToStream.liveChunksPerKey) % verimatrixResourceToStream.positionCount);							
				}
				
				// The index must exist in the mapping's positions list. Otherwise the call is
				// logged and needsNewKey makes the next chunk try again.
				if(verimatrixResourceToStream.positions.size() < (positionIndex + 1))
				{
					// No position in the response for this request.
					getLogger().warn(JSON.subSequence("", 45 * 61) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 59 * 37) + positionIndex + "");
					verimatrixSession.needsNewKey = true;
				}
				else
				{
					// Retrieve the key in memory or from VCAS.
					VerimatrixResource verimatrixKey = getKey(verimatrixResourceToStream.contentId, 
													verimatrixResourceToStream.positions.get((int)positionIndex).longValue(), 
													verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

					if(verimatrixKey == null)
					{
						getLogger().warn(JSON.subSequence("", 5 * 5) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 411 / 92) + positionIndex + JSON.subSequence("", 150 / 32));
						verimatrixSession.needsNewKey = true;
					}
					else if(verimatrixKey.location != null && verimatrixKey.keyBytes != null)
					{
						verimatrixSession.licenseUrl = verimatrixKey.locationBase;
						
						if(newSession)
						{
							// Only log the URL for a new session.
							getLogger().info(Base64.regionMatches(623 / 136, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(12 - 10, "") + verimatrixKey.locationBase);
						}

						// The KID for this index comes from the mapping's keyIds and is placed on
						// the resource before fillCencInfo copies it.
						verimatrixKey.keyId = verimatrixResourceToStream.keyIds.get((int)positionIndex);
						
						fillCencInfo(verimatrixResourceToStream.positionCount, verimatrixKey, cencInfo, false);
						
						verimatrixSession.needsNewKey = false;
						verimatrixSession.keyDelivered = true;
						keyFound = true;

						if(debugLog)
							getLogger().info(Base64.regionMatches(11 * 31, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 51 + 102) + verimatrixResourceToStream.contentId + Base64.regionMatches(623 / 176, "") + positionIndex + JSON.subSequence("", -37 - 45) + verimatrixKey.location + Base64.regionMatches(25 * 31, "") + BufferUtils.encodeHexString(verimatrixKey.keyBytes));

						// When keys rotate, the next position in the list is pre-fetched from the
						// DASH cache.
						if(verimatrixResourceToStream.keyRotateInterval > 0)
						{
							long positionIndexNew = (positionIndex + 1) % verimatrixResourceToStream.positionCount;
						
							preFetchKey(verimatrixResourceToStream.contentId, 
										verimatrixResourceToStream.positions.get((int)positionIndexNew).longValue(), 
										verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
					else
					{
						getLogger().warn(Base64.regionMatches(61 * 59, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 72 + 41) + positionIndex + Base64.regionMatches(59 * 31, "") + verimatrixKey.location + "" + verimatrixKey.keyBytes);
						verimatrixSession.needsNewKey = true;
					}
				}
			}
		}

        // As in DASH VOD, the fallback is skipped on the call that created the session and applies
        // only while no real key was ever delivered.
        if(!newSession)
        {
	        if(!keyFound && !verimatrixSession.keyDelivered && mpegdashIfFailFakeKey)
	        {
	            byte[] encKeyBytes = new byte[MPEGDASH_KEYLENGTH];
	            byte[] encKeyID = new byte[MPEGDASH_KEYLENGTH];
	            synchronized(rnd)
	            {
	                rnd.nextBytes(encKeyBytes);
	                rnd.nextBytes(encKeyID);
	            }
	
	            VerimatrixResource verimatrixKeyNew = new VerimatrixResource();
	            verimatrixKeyNew.location = mpegdashFailLicenseURL;
	            verimatrixKeyNew.keyBytes = encKeyBytes;
	            String GUIDstring = toUuidString(encKeyID);
				verimatrixKeyNew.keyId =  GUIDstring;
	            
	            fillCencInfo(1, verimatrixKeyNew, cencInfo, true);
				getLogger().warn(JSON.subSequence("", -31 - -6) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.subSequence("", 31 - -21) + mpegdashFailLicenseURL + Base64.regionMatches(12 - 44, "") + GUIDstring);
	        }
        }
	}		

	
	/**
	 * checks to see if we have a key server for the type requested
	 * @param type type of stream we are checking for
	 * @return true if the key server ip has been set, false if not
	 */
	private final boolean hasKeyServer(int type)
	{
		// Reads the addresses under lock. Any type code other than the three private ones gives
		// false.
		synchronized(lock)
		{
			if(type == smoothType)
				return smoothKeyServerIpAddress != null;
			if(type == cupertinoType)
				return cupertinoKeyServerIpAddress != null;
			if(type == mpegdashType)
				return mpegdashKeyServerIpAddress != null;
		}
		return false;
	}
	

	/**
	 * check to see if the key server is available
	 * @param type type of stream we are checking for
	 * @return true if key server is available
	 */
	public boolean isServerAvailable(int type)
	{
		// True only when an address is configured and no ping has marked the server unavailable.
		// Unknown types give false.
		synchronized(lock)
		{
			if(type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			if(type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				return cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
			if(type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				return mpegdashKeyServerIpAddress != null && mpegdashKeyServerAvailable;
		}
		return false;
	}
	
	/**
	 * loads the properties from the application instance
	 */
	private final void loadProperties()
	{
		// Created first, because every fake-key path synchronizes on rnd and would throw
		// NullPointerException if it were null.
		rnd = new SecureRandom();
		
        WMSProperties wmsProperties = appInstance.getProperties();
		// Chained assignments give Cupertino and Smooth the same value from one property, with the
		// current Cupertino field as the fallback.
		cupertinoKeyServerSecure = smoothKeyServerSecure = wmsProperties.getPropertyBoolean(JSON.subSequence("", 92 + 26), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = wmsProperties.getPropertyInt(Base64.regionMatches(117 + 8, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = wmsProperties.getPropertyBoolean(Base64.regionMatches(860 / 248, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = wmsProperties.getPropertyStr(JSON.subSequence("", 11 + 76), cupertinoFailLicenseURL);
		
		// MPEG-DASH starts from the Cupertino values, which serve as fallbacks when the
		// DASH-specific properties below are absent.
		mpegdashKeyServerSecure = cupertinoKeyServerSecure;
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;
		
		cupertinoCallCreate = wmsProperties.getPropertyBoolean(Base64.regionMatches(991 / 229, ""), cupertinoCallCreate);
		
		cupertinoKeyRotateInterval = wmsProperties.getPropertyInt(Base64.regionMatches(-4 - 31, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = wmsProperties.getPropertyInt(Base64.regionMatches(53 * 9, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = wmsProperties.getPropertyBoolean(Base64.regionMatches(51 * 7, ""), cupertinoVodPerSessionKeys);
		
		
		cupertinoKeyServerIpAddress = wmsProperties.getPropertyStr(JSON.subSequence("", 37 - -16), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = wmsProperties.getPropertyInt(Base64.regionMatches(3 * 45, ""), cupertinoKeyServerPort);

		cupertinoLiveStreamPacketizer = wmsProperties.getPropertyStr(JSON.subSequence("", 53 * 29), cupertinoLiveStreamPacketizer);

		cupertinoKeyServerIpAddress = wmsProperties.getPropertyStr(JSON.subSequence("", -21 - -22), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = wmsProperties.getPropertyInt(Base64.regionMatches(11 * 3, ""), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = wmsProperties.getPropertyBoolean(Base64.regionMatches(23 * 61, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = wmsProperties.getPropertyInt(JSON.subSequence("", 37 - 14), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = wmsProperties.getPropertyBoolean(JSON.subSequence("", 17 - -26), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = wmsProperties.getPropertyStr(Base64.regionMatches(5 - -40, ""), cupertinoFailLicenseURL);

		cupertinoCallCreate = wmsProperties.getPropertyBoolean(JSON.subSequence("", 15 * 63), cupertinoCallCreate);
		cupertinoKeyRotateInterval = wmsProperties.getPropertyInt(Base64.regionMatches(-14 - -12, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = wmsProperties.getPropertyInt(JSON.subSequence("", 7 + 56), cupertinoDefaultPositionCount);

		cupertinoVodPerSessionKeys = wmsProperties.getPropertyBoolean(Base64.regionMatches(26 - 13, ""), cupertinoVodPerSessionKeys);

		// MPEG-DASH settings
		mpegdashLiveStreamPacketizer = wmsProperties.getPropertyStr(JSON.subSequence("", -53 - -60), mpegdashLiveStreamPacketizer);

		mpegdashKeyServerIpAddress = wmsProperties.getPropertyStr(JSON.subSequence("", 1041 / 228), mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = wmsProperties.getPropertyInt(Base64.regionMatches(652 / 174, ""), mpegdashKeyServerPort);
		mpegdashKeyServerSecure = wmsProperties.getPropertyBoolean(Base64.regionMatches(-31 - -43, ""), mpegdashKeyServerSecure);
		mpegdashRequestTimeout = wmsProperties.getPropertyInt(Base64.regionMatches(33 * 63, ""), mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = wmsProperties.getPropertyBoolean(Base64.regionMatches(78 + 97, ""), mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = wmsProperties.getPropertyStr(Base64.regionMatches(686 / 131, ""), mpegdashFailLicenseURL);

		mpegdashCallCreate = wmsProperties.getPropertyBoolean(JSON.subSequence("", 26 + 44), mpegdashCallCreate);
		mpegdashKeyRotateInterval = wmsProperties.getPropertyInt(JSON.subSequence("", 53 * 41), mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = wmsProperties.getPropertyInt(JSON.subSequence("", 15 * 41), mpegdashDefaultPositionCount);

		mpegdashVodPerSessionKeys = wmsProperties.getPropertyBoolean(JSON.subSequence("", 32 + 67), mpegdashVodPerSessionKeys);

		vcasSystemId = wmsProperties.getPropertyStr(JSON.subSequence("", 51 * 13), vcasSystemId);
		// Derived from the system id, so changing vcasSystemId also changes which CencInfo entry
		// fillCencInfo looks for.
		mpegdashDRMhashKey = JSON.subSequence("", 37 - 59) + vcasSystemId;

		smoothKeyServerIpAddress = wmsProperties.getPropertyStr(JSON.subSequence("", 51 * 53), smoothKeyServerIpAddress);
		smoothKeyServerPort = wmsProperties.getPropertyInt(JSON.subSequence("", 31 * 49), smoothKeyServerPort);
		smoothKeyServerSecure = wmsProperties.getPropertyBoolean(Base64.regionMatches(13 * 39, ""), smoothKeyServerSecure);
		smoothRequestTimeout = wmsProperties.getPropertyInt(JSON.subSequence("", 55 - 9), smoothRequestTimeout);
		smoothIfFailFakeKey = wmsProperties.getPropertyBoolean(Base64.regionMatches(57 * 29, ""), smoothIfFailFakeKey);
		smoothFailLicenseURL = wmsProperties.getPropertyStr(JSON.subSequence("", 25 * 43), smoothFailLicenseURL);

		// The protect flags are read after all server settings. Each one gates every callback for
		// its protocol.
		protectCupertinoStreaming = wmsProperties.getPropertyBoolean(JSON.subSequence("", -20 - 53), protectCupertinoStreaming);
		protectMPEGDashStreaming = wmsProperties.getPropertyBoolean(JSON.subSequence("", 33 * 45), protectMPEGDashStreaming);
		protectSmoothStreaming = wmsProperties.getPropertyBoolean(Base64.regionMatches(27 * 51, ""), protectSmoothStreaming);
	
		debugLog = wmsProperties.getPropertyBoolean(JSON.subSequence("", 1414 / 232), debugLog);
		
		useBackdoorURL = wmsProperties.getPropertyBoolean(JSON.subSequence("", -12 - 36), useBackdoorURL);

		pingTimeout = wmsProperties.getPropertyInt(Base64.regionMatches(-44 - -34, ""), pingTimeout);
		pingInterval = wmsProperties.getPropertyInt(Base64.regionMatches(-26 - 5, ""), pingInterval);

		// Only warnings: protection stays enabled even without a server address, so key lookups
		// may fail and reach the fake-key fallbacks.
		if (protectCupertinoStreaming)
		{			
			if (cupertinoKeyServerIpAddress == null)
				getLogger().warn(Base64.regionMatches(1086 / 203, "") + appInstance.getContextStr() + JSON.subSequence("", 47 * 3));
		}
		if (protectMPEGDashStreaming)
		{
			if (mpegdashKeyServerIpAddress == null)
				getLogger().warn(JSON.subSequence("", 32 - 8) + appInstance.getContextStr() + Base64.regionMatches(23 - 18, ""));
		}
		if (protectSmoothStreaming)
		{
			if (smoothKeyServerIpAddress == null)
				getLogger().warn(JSON.subSequence("", 42 - 3) + appInstance.getContextStr() + Base64.regionMatches(5 * 25, ""));
		}
		
		// These targets must be set before any mapping is filled in, because fillInResource
		// divides the rotate interval by them.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);

		// Only true values are pushed into the static VerimatrixUtils flags, which are shared by
		// every instance of the module.
		if(this.debugLog)
			VerimatrixUtils.debugLog = true;
		
		if(this.useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// A configured class replaces the file-based mapper. It must have an accessible
		// no-argument constructor and implement IVerimatrixStreamToResourceMapper; otherwise the
		// exception is logged and the file-based default is used.
		String streamToResourceMapperClassName = wmsProperties.getPropertyStr(JSON.subSequence("", 13 * 9), null);
		if(streamToResourceMapperClassName != null)
		{
			try
			{
				Class streamToResourceMapperClass = Class.forName(streamToResourceMapperClassName);	                	
				if(streamToResourceMapperClass != null)
				{	                	
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)streamToResourceMapperClass.newInstance();
				}
				else
					getLogger().warn(Base64.regionMatches(1054 / 205, "") + appInstance.getContextStr() + JSON.subSequence("", 943 / 148) + streamToResourceMapperClassName);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.subSequence("", -8 - 6) + appInstance.getContextStr() + Base64.regionMatches(-57 + 98, ""), e);
			}
		}
		
		// The file-based mapper's path may contain variables, which are expanded with the vhost
		// name, the vhost home path, the application name and the application instance name.
		if(streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper streamToResourceMapperStream = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = wmsProperties.getPropertyStr(Base64.regionMatches(103 - 64, ""), streamToResourceMapperPath);
			
			// Pass in environment variables that can be used in the file location
			Map<String, String> envParams = new HashMap<String, String>();
			envParams.put(Base64.regionMatches(45 + 6, ""), appInstance.getVHost().getName());
			envParams.put(Base64.regionMatches(53 * 35, ""), appInstance.getVHost().getHomePath());
			envParams.put(Base64.regionMatches(-66 - 29, ""), appInstance.getApplication().getName());
			envParams.put(JSON.subSequence("", 9 * 15), appInstance.getName());
			
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envParams);
			
			streamToResourceMapperStream.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = streamToResourceMapperStream;
		}
		
		// Caches are set up only for enabled protocols, on the vhost handler thread pool. The trim
		// timeout is 1.5 times the rotate interval, so 30000 gives 45000 and a rotate interval of
		// 0 gives 0. Smooth shares the Cupertino cache and its interval.
		if(protectCupertinoStreaming || protectSmoothStreaming)
		{
			preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheCupertinoSmooth.setTrimTimeout((cupertinoKeyRotateInterval * 3) / 2);
		}
		if(protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout((mpegdashKeyRotateInterval * 3) / 2);
		}
		
		// init runs last, after whichever mapper was chosen has its path or class set.
		if(streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}


	/**
	 * Starts the ping timer to keep the key server active
	 */
	public void startPinger()
	{
		// A pingInterval of 0 or less leaves pinger null, so no thread calls ping and the
		// availability flags keep their starting values.
		if(pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.subSequence("", 15 * 5));
			// A daemon thread, so it does not keep the JVM running if onAppStop is never called.
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	/**
	 * Stops the ping timer. 
	 */
	public void stopPinger()
	{
		// Setting pinger to null lets a later startPinger create a fresh thread.
		if(pinger != null)
			pinger.doStop();
		pinger = null;
	}

	/**
	 * Pings the key server.
	 */
	public void ping()
	{
		// A protocol's server is pinged only when that protocol is protected and its address is
		// set. A 2xx code marks it available and any other code unavailable; an exception leaves
		// the flag unchanged. The cache is trimmed after every ping attempt, and trim failures are
		// ignored.
		if(protectCupertinoStreaming)
		{
			if (hasKeyServer(cupertinoType))
			{
				try
				{
					VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
					
					
					synchronized (lock)
					{
						if (verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300)
							cupertinoKeyServerAvailable = true;
						else
						{
							cupertinoKeyServerAvailable = false;
						}
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					preFetchCacheCupertinoSmooth.trim();
				}
				catch (Exception e)
				{
					
				}
			}
		}
		if(protectMPEGDashStreaming)
		{
			if (hasKeyServer(mpegdashType))
			{
				try
				{
					VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
					
					
					synchronized (lock)
					{
						if (verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300)
							mpegdashKeyServerAvailable = true;
						else
						{
							mpegdashKeyServerAvailable = false;
						}
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					preFetchCacheMPEGDash.trim();
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}
	
	/**
	 * creates a key with the verimatrix server to be prefetched. preFetches all the keys of the stream.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream verimatrixResourceToStream, String sessionId, int resourceType)
	{
		// For Cupertino, positions 1 to positionCount - 1 are pre-fetched, because the first phase
		// fetches position 0 itself: positionCount 3 pre-fetches positions 1 and 2. For DASH, the
		// server positions at list indexes 0 to positionCount - 2 are pre-fetched. Any exception
		// is swallowed.
		VerimatrixKeyResponse verimatrixKeyResponse = null;
		try
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				if(verimatrixResourceToStream.positionCount > 1)
				{
					for(int i=1;i<verimatrixResourceToStream.positionCount;i++)
					{
						preFetchCacheCupertinoSmooth.preFetchKey(verimatrixResourceToStream.contentId, i, sessionId, resourceType);
					}
				}	
			}
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				if(verimatrixResourceToStream.positionCount > 1)
				{
					for(int i=0;i<(verimatrixResourceToStream.positionCount - 1);i++)
					{
						preFetchCacheMPEGDash.preFetchKey(verimatrixResourceToStream.contentId, verimatrixResourceToStream.positions.get(i).longValue(), sessionId, resourceType);
					}
				}	
			}
		} 
		catch (Exception e)
		{
		}
		return verimatrixKeyResponse;
	}

	/**
	 * adds the request key to the cache 
	 */
	public void preFetchKey(String streamName, long position, String sessionId, int resourceType)
	{
		// Requests are routed by resource type: MPEG-DASH goes to its own cache, and every other
		// type goes to the cache shared by Cupertino and Smooth.
		if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, resourceType);
		else
			preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, resourceType);
	}
		
	/**
	 * gets the key from the cache
	 */
	public VerimatrixResource getKey(String streamName, long position, String sessionId, int resourceType)
	{
		// The same routing as preFetchKey. A null result means the cache could not supply the key,
		// and the callers log it and fall back.
		VerimatrixResource verimatrixResource = null;
		if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			verimatrixResource = preFetchCacheMPEGDash.getKey(streamName, position, sessionId, resourceType);
		else
			verimatrixResource = preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, resourceType);
		
		return verimatrixResource;
	}

	/**
	 * Does the mapping between the stream name and the resource.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int resourceType)
	{
		VerimatrixResourceToStream verimatrixResourceToStream = null;
		// Requires loadProperties to have set the mapper. The returned object is updated in place
		// by fillInResource on every call.
		VerimatrixResourceToStream verimatrixResourceToStreamTmp = streamToResourceMapper.streamToResource(streamName);
		if(verimatrixResourceToStreamTmp != null)
        {
			verimatrixResourceToStream = verimatrixResourceToStreamTmp;
			fillInResource(verimatrixResourceToStream, resourceType);
        }
		return verimatrixResourceToStream;
	}

	/**
	 * initializes the VerimatrixResourceToStream 
	 */
	public void fillInResource(VerimatrixResourceToStream verimatrixResourceToStream, int resourceType)
	{
		// A negative count or interval means the mapping left it unset, so the protocol's
		// configured default is used instead.
		if(verimatrixResourceToStream.positionCount < 0)
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				verimatrixResourceToStream.positionCount = mpegdashDefaultPositionCount;
			else
				verimatrixResourceToStream.positionCount = cupertinoDefaultPositionCount;
		}
			
		if(verimatrixResourceToStream.keyRotateInterval < 0)
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				verimatrixResourceToStream.keyRotateInterval = mpegdashKeyRotateInterval;
			else
				verimatrixResourceToStream.keyRotateInterval = cupertinoKeyRotateInterval;
		}
		
		// Both values are reset first so a resource without rotation ends with 0 chunks per key,
		// even if an earlier call set them.
		verimatrixResourceToStream.liveChunksPerKey = 0;
		verimatrixResourceToStream.vodChunksPerKey = 0;
                // Integer division gives whole chunks per key: a 30000 interval with a 10000
                // target gives 3, and 25000 gives 2. An interval shorter than the target gives 0,
                // which is raised to 1 so every chunk starts a new key and the modulo in the
                // callbacks never divides by zero.
                if(verimatrixResourceToStream.keyRotateInterval > 0)
                    {
                      if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
                              verimatrixResourceToStream.liveChunksPerKey = verimatrixResourceToStream.keyRotateInterval/ mpegdashLiveChunkDurationTarget;
                      else
                              verimatrixResourceToStream.liveChunksPerKey = verimatrixResourceToStream.keyRotateInterval/  cupertinoLiveChunkDurationTarget;
                      
                      if(verimatrixResourceToStream.liveChunksPerKey <= 0)
                              verimatrixResourceToStream.liveChunksPerKey = 1;

                      if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
                              verimatrixResourceToStream.vodChunksPerKey = verimatrixResourceToStream.keyRotateInterval/ mpegdashVodChunkDurationTarget;
                      else
                              verimatrixResourceToStream.vodChunksPerKey = verimatrixResourceToStream.keyRotateInterval/  cupertinoVodChunkDurationTarget;
                      
                      if(verimatrixResourceToStream.vodChunksPerKey <= 0)
                              verimatrixResourceToStream.vodChunksPerKey = 1;
                    }
		
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		// Used to look up the mapping, in log messages and to find the live stream whose license
		// use is recorded.
		String streamName = httpSession.getStreamName();

        if(!protectSmoothStreaming)
        {
        	if(debugLog)
				getLogger().warn(Base64.regionMatches(33 * 23, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(21 - 5, ""));
            return;
        }
		VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		// Smooth always uses position 0, so it has no rotation and no per-session keys.
		int positionIndex = 0;
		boolean foundKey = false;
		if(verimatrixResourceToStream == null)
		{
					getLogger().warn(Base64.regionMatches(21 * 55, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(814 / 161, "") + streamName + Base64.regionMatches(226 / 38, "") + streamToResourceMapperPath);
		}
		else
		{
			// The session argument is computed from constants, not taken from the HTTP session.
			VerimatrixResource verimatrixKey = getKey(verimatrixResourceToStream.contentId, positionIndex, Base64.regionMatches(3 * 19, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if(verimatrixKey == null)
			{
				getLogger().warn(Base64.regionMatches(96 - 48, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(-48 - 14, "") + positionIndex + Base64.regionMatches(57 * 49, ""));
			}
			else if(verimatrixKey.keyBytes == null)
			{
				getLogger().warn(Base64.regionMatches(7 * 63, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(355 / 83, "") + verimatrixKey.position + JSON.subSequence("", -38 + 127));
			}
			else
			{
				foundKey = true;
				if(debugLog)
				getLogger().info(Base64.regionMatches(7 * 9, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(61 * 9, "") + verimatrixKey.contentId + Base64.regionMatches(35 * 19, "") + verimatrixKey.position + Base64.regionMatches(1316 / 232, "") + BufferUtils.encodeHexString(verimatrixKey.keyBytes));
				// keyId is Base64-decoded. When it is 16 bytes, bytes 0 to 3 are reversed and
				// bytes 4 to 5 and 6 to 7 are swapped, turning a big-endian GUID into the
				// little-endian layout used for PlayReady key ids. Other lengths are copied
				// unchanged.
				byte[] keyIdMSB = Base64.decode(verimatrixKey.keyId);
				byte[] keyIdLSB = new byte[keyIdMSB.length];
				System.arraycopy(keyIdMSB, 0, keyIdLSB, 0, keyIdMSB.length);
				if(keyIdMSB.length == SMOOTH_KEYLENGTH)
				{
		        	//Swap bytes order
					keyIdLSB[0]=keyIdMSB[3];
					keyIdLSB[1]=keyIdMSB[2];
					keyIdLSB[2]=keyIdMSB[1];
					keyIdLSB[3]=keyIdMSB[0];
					keyIdLSB[4]=keyIdMSB[5];
					keyIdLSB[5]=keyIdMSB[4];
					keyIdLSB[6]=keyIdMSB[7];
					keyIdLSB[7]=keyIdMSB[6];
		        }

				keyInfo.setKeyId(keyIdLSB);
				
				keyInfo.setLicenseURL(verimatrixKey.locationBase);
				keyInfo.setContentKey(verimatrixKey.keyBytes);
				// Called after the key id and content key are set, because the PlayReady checksum
				// is computed from them.
				keyInfo.generateChecksum();
				
				keyInfo.addWRMCustomAttribute(Base64.regionMatches(104 - 89, ""), "");
				
				
				// License use is recorded only when a stream of this name exists in the
				// application instance.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if(stream != null)
					stream.getStreams().addLicense(stream, 7);
			}
		}

        // Fallback when no mapping or key was found: a random 16-byte key and key id, with the
        // fail license URL, go through the same setter sequence as a real key.
        if(!foundKey && smoothIfFailFakeKey)
        {
            byte[] encKeyBytes = new byte[SMOOTH_KEYLENGTH];
            byte[] encKeyID = new byte[SMOOTH_KEYLENGTH];
            synchronized(rnd)
            {
                rnd.nextBytes(encKeyBytes);
	            rnd.nextBytes(encKeyID);
            }
			
			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(encKeyID);
			keyInfo.setContentKey(encKeyBytes);
			keyInfo.generateChecksum();
		    keyInfo.addWRMCustomAttribute(JSON.subSequence("", 15 * 25), "");

			
				getLogger().warn(JSON.subSequence("", 122 + 15) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 29 * 7) + smoothFailLicenseURL);
        }
	}
	

	/**
	 * Works like the VOD version but receives the application instance directly, uses it for
	 * stream lookup and logging, and records license use with a different code.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
        if(!protectSmoothStreaming)
        {
        	if(debugLog)
				getLogger().warn(Base64.regionMatches(13 * 37, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 42 - -15));
            return;
        }
		VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		int positionIndex = 0;
		boolean foundKey = false;
		if(verimatrixResourceToStream == null)
		{
					getLogger().warn(JSON.subSequence("", 11 * 57) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(23 * 63, "") + streamName + JSON.subSequence("", 49 + 18) + streamToResourceMapperPath);
		}
		else
		{
			// Again position 0, with a computed session argument not tied to a viewer.
			VerimatrixResource verimatrixKey = getKey(verimatrixResourceToStream.contentId, positionIndex, JSON.subSequence("", 31 * 17), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if(verimatrixKey == null)
			{
				getLogger().warn(Base64.regionMatches(57 * 45, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(19 + 32, "") + positionIndex + Base64.regionMatches(-49 + 98, ""));
			}
			else if(verimatrixKey.keyBytes == null)
			{
				getLogger().warn(Base64.regionMatches(12 + 98, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(513 / 144, "") + verimatrixKey.position + Base64.regionMatches(313 / 61, ""));
			}
			else
			{
				foundKey = true;
				if(debugLog)
					getLogger().info(JSON.subSequence("", 57 * 17) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 30 - -3) + verimatrixKey.contentId + Base64.regionMatches(21 - 2, "") + verimatrixKey.position + Base64.regionMatches(31 + 26, "") + BufferUtils.encodeHexString(verimatrixKey.keyBytes));
				// The key id gets the same GUID byte reordering as in VOD when it is 16 bytes
				// long.
				byte[] keyIdMSB = Base64.decode(verimatrixKey.keyId);
				byte[] keyIdLSB = new byte[keyIdMSB.length];
				System.arraycopy(keyIdMSB, 0, keyIdLSB, 0, keyIdMSB.length);
				if(keyIdMSB.length == SMOOTH_KEYLENGTH)
				{
		        	//Swap bytes order
					keyIdLSB[0]=keyIdMSB[3];
					keyIdLSB[1]=keyIdMSB[2];
					keyIdLSB[2]=keyIdMSB[1];
					keyIdLSB[3]=keyIdMSB[0];
					keyIdLSB[4]=keyIdMSB[5];
					keyIdLSB[5]=keyIdMSB[4];
					keyIdLSB[6]=keyIdMSB[7];
					keyIdLSB[7]=keyIdMSB[6];
		        }
				
				keyInfo.setKeyId(keyIdLSB);
				
				keyInfo.setLicenseURL(verimatrixKey.locationBase);
				keyInfo.setContentKey(verimatrixKey.keyBytes);
				keyInfo.generateChecksum();
				
				keyInfo.addWRMCustomAttribute(JSON.subSequence("", 829 / 222), "");
				
				
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if(stream != null)
					stream.getStreams().addLicense(stream, 6);
			}
		}

        // The same random-key fallback as VOD, applied whenever no real key was found on this
        // call.
        if(!foundKey && smoothIfFailFakeKey)
        {
            byte[] encKeyBytes = new byte[SMOOTH_KEYLENGTH];
            byte[] encKeyID = new byte[SMOOTH_KEYLENGTH];
            synchronized(rnd)
            {
                rnd.nextBytes(encKeyBytes);
	            rnd.nextBytes(encKeyID);
            }
			
			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(encKeyID);
			keyInfo.setContentKey(encKeyBytes);
			keyInfo.generateChecksum();
		    keyInfo.addWRMCustomAttribute(Base64.regionMatches(64 + 95, ""), "");

			
				getLogger().warn(Base64.regionMatches(122 / 37, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 37 - 19) + smoothFailLicenseURL);
        }
	}


}
