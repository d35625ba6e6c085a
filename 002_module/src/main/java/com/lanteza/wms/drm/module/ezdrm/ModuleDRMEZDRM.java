/*
 * Fetches one PlayReady key set from a remote key service and hands it to Smooth Streaming VOD and
 * live sessions. onAppStart reads settings through init and then calls getPlayReadyLicense, which
 * stores the fetched key in the shared playReadyKeyInfo field under lock. Each session callback
 * reads that field under the same lock, retries the fetch if it is still empty, and copies the
 * stored values into the session's own key object. If no key can be had and ifFailFakeKey is set,
 * the session gets random key material that points at failLicenseURL instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	protected String serviceUrl = JSON.subSequence("", 919 / 188);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, sessions that find no stored key receive random key material from setFakeKey
	 * rather than being left untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = JSON.subSequence("", 36 + 101);
	/**
	 * Timeout in milliseconds passed through to the key request; 5000 by default.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between fetch attempts; a second attempt within this window
	 * returns at once.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Guards the throttle check and every read or write of playReadyKeyInfo, so callback threads
	 * see a fully built key object.
	 */
	protected Object lock = new Object();
	/**
	 * Null until a fetch succeeds; it is replaced whole and never changed in place, so a reader
	 * holding an older reference keeps a consistent set.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Wall-clock time in milliseconds of the last fetch attempt; -1 means no attempt yet, which
	 * lets the first call through.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * The constructor refuses to build the module unless both feature checks pass; any exception
	 * during the checks, such as a missing entry or a failed cast, becomes the same
	 * LicensingException.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			String sig = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), (String)MediaStreamBase.sinfo.get(""));
			
			String feat = ""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches(11 * 43, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			// Each check requires the composed feature string to appear somewhere inside sig.
			if (sig.indexOf(feat) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			feat = ""+(String)MediaStreamBase.sinfo.get(JSON.subSequence("", 95 + 76))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (sig.indexOf(feat) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * init runs before the first fetch so the credentials and timeouts from the application
	 * properties are in place.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(507, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		
		init(appInstance);
		
		getPlayReadyLicense();
	}

	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		// Each setting falls back to the field's current value, so an unset property keeps the
		// default declared above.
		serviceUrl = props.getPropertyStr(Base64.regionMatches(-51 - -28, ""), serviceUrl);
		username = props.getPropertyStr(Base64.regionMatches(495, ""), username);
		password = props.getPropertyStr(JSON.subSequence("", 663), password);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.regionMatches(757 / 168, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.regionMatches(-29 - -51, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.subSequence("", 94), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.regionMatches(19, ""), retryTimeout);
		
		debugLog = props.getPropertyBoolean(JSON.subSequence("", -11 - -6), debugLog);
		
		// Missing credentials or a missing service URL only log a warning here;
		// getPlayReadyLicense later skips the request.
		if (username == null || password == null)
			getLogger().warn(Base64.regionMatches(34, "") + appInstance.getContextStr() + JSON.subSequence("", -11 - 63));
		if (serviceUrl == null)
			getLogger().warn(Base64.regionMatches(41 * 49, "") + appInstance.getContextStr() + Base64.regionMatches(164 / 34, ""));
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			// Throttle example: with retryTimeout 5000, a call at t=1000 after one at t=0 returns
			// early, while a call at t=5000 proceeds.
			long curTime = System.currentTimeMillis();
			// 每retryTimeout/1000秒申请一次
			synchronized(lock)
			{
				if(lastKeyRequestTimecode>=0 && (curTime-lastKeyRequestTimecode)<retryTimeout)
					return;
			}
			
			// The timestamp is written outside the lock and before the request, so a failed or
			// slow request still counts toward the throttle window.
			lastKeyRequestTimecode = curTime;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(JSON.subSequence("", 30 + 22) + appInstance.getContextStr() + Base64.regionMatches(1574 / 225, ""));

				return;
			}
			
			// A null response means nothing usable came back; the stored key stays as it was.
			EZDRMKeyResponse resp = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if (resp == null)
			{
				if (debugLog)
					getLogger().warn(JSON.subSequence("", 17 * 61) + appInstance.getContextStr() + JSON.subSequence("", 92 + 104));
				
				return;
			}
			
			// Each response field is checked and decoded in turn; the first one that is missing or
			// fails to decode logs a warning and returns, leaving any earlier stored key in place.
			if (resp.contentKey == null)
			{
				getLogger().warn(JSON.subSequence("", 40 - 33) + appInstance.getContextStr() + JSON.subSequence("", 15 * 51));
				
				return;
			}
			byte[] contentKey = Base64.decode(resp.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(Base64.regionMatches(875, "") + appInstance.getContextStr() + JSON.subSequence("", 502 / 128));

				return;
			}
			
			if (resp.keyId == null)
			{
				getLogger().warn(JSON.subSequence("", 63 * 35) + appInstance.getContextStr() + Base64.regionMatches(92 + 22, ""));
				
				return;
			}
			// The key id is parsed as hex text, while the content key and checksum are decoded as
			// Base64.
			byte[] keyId = BufferUtils.decodeHexString(resp.keyId.replace("", ""));
			if (keyId == null)
			{
				getLogger().warn(Base64.regionMatches(199, "") + appInstance.getContextStr() + JSON.subSequence("", 24));
				
				return;
			}
			
			if (resp.keyChecksum == null)
			{
				getLogger().warn(Base64.regionMatches(6 - -52, "") + appInstance.getContextStr() + Base64.regionMatches(-7 - 28, ""));
				
				return;
			}
			byte[] keyChecksum = Base64.decode(resp.keyChecksum);
			if (keyChecksum == null)
			{
				getLogger().warn(JSON.subSequence("", 55 - 56) + appInstance.getContextStr() + JSON.subSequence("", 98 - 59));
				
				return;
			}

			if (resp.licenseURL == null)
			{
				getLogger().warn(Base64.regionMatches(412 / 107, "") + appInstance.getContextStr() + Base64.regionMatches(110 - 99, ""));
				
				return;
			}
			String licenseURL = resp.licenseURL;
			
			// The new object is filled completely before it is published under the lock, so
			// readers never see a half-filled key.
			PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
			playReadyKeyInfo.setKeyId(keyId);
			playReadyKeyInfo.setContentKey(contentKey);
			playReadyKeyInfo.setChecksum(keyChecksum);
			playReadyKeyInfo.setLicenseURL(licenseURL);
			
			synchronized(lock)
			{
				this.playReadyKeyInfo = playReadyKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(JSON.subSequence("", 28 + 70) + appInstance.getContextStr() + Base64.regionMatches(74 + 112, "") + username + Base64.regionMatches(21 + 20, "") + playReadyKeyInfo.getKeyIdAsString());
			
			// Prints to standard output on top of the logger, whether or not debugLog is set.
			System.out.println(playReadyKeyInfo.toString());
		}
		catch (Exception e)
		{
			// Any exception from the request or decoding is logged and swallowed; callers only see
			// that the stored key did not change.
			getLogger().warn(JSON.subSequence("", 190 / 62) + appInstance.getContextStr() + JSON.subSequence("", 61 + 44), e);
		}
	}
	
	/**
	 * Fills the given object with a 16-byte key id, a 16-byte content key and an 8-byte checksum
	 * from SecureRandom, and sets its license URL to failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random rand = new SecureRandom();
		
		byte[] keyid = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		rand.nextBytes(keyid);
		rand.nextBytes(contentKey);
		rand.nextBytes(checksum);
		
		playReadyKeyInfo.setKeyId(keyid);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Fills the session's object field by field, so the shared key object itself is never handed
	 * to a session.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}
	
	/**
	 * Called per VOD session with the key object that session will use; the result is written into
	 * that object, not returned.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String filename = httpStreamerSession.getStreamName();
		IMediaStream stream = httpStreamerSession.getStream();
		if(stream!=null)
		{
			stream.getStreams().addLicense(stream, 5);
		}
			
		try
		{
			boolean ifnokey = true;
			PlayReadyKeyInfo curPlayReadyKeyInfo = null;
			// The shared reference is read once under lock; the local copy is used for the rest of
			// the call even if another thread replaces the field meanwhile.
			synchronized(lock)
			{
				curPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			if(curPlayReadyKeyInfo==null)
			{
				// If the start-up fetch failed, the session triggers another attempt, still
				// subject to the retryTimeout throttle, and then reads the field again.
				getPlayReadyLicense();
				synchronized(lock)
				{
					curPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if(curPlayReadyKeyInfo!=null)
			{
				ifnokey = false;//receive key
				if (debugLog) 
				{
					getLogger().info(Base64.regionMatches(1451 / 236, "") + appInstance.getContextStr() + "" + filename + JSON.subSequence("", 39 * 59) + curPlayReadyKeyInfo.getKeyIdAsString());
				}
				transferKey(curPlayReadyKeyInfo, playReadyKeyInfo);
			}
			
			// With no key and ifFailFakeKey false, the session's object is left exactly as it was
			// passed in.
			if(ifnokey)
			{
				if(debugLog)
				{
					getLogger().warn(Base64.regionMatches(123 - 112, "") + appInstance.getContextStr() + "" + filename + JSON.subSequence("", 819 / 121) + ifFailFakeKey);
				}
				
				if(ifFailFakeKey)
				{
					// fall back to a random fake key
					setFakeKey(playReadyKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the stream name and not rethrown, so the caller carries on.
			getLogger().warn(Base64.regionMatches(19 + 113, "") + appInstance.getContextStr() + "" + filename + JSON.subSequence("", 59 * 25), e);
		}
	}

	/**
	 * Same flow as the VOD callback, but the stream is looked up by name in the passed application
	 * instance, and log lines use that instance's context.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if(stream!=null)
		{
			stream.getStreams().addLicense(stream, 4);
		}
		
		try
		{
			boolean ifnokey = true;
			PlayReadyKeyInfo curPlayReadyKeyInfo = null;
			synchronized(lock)
			{
				curPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			if(curPlayReadyKeyInfo==null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					curPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if(curPlayReadyKeyInfo!=null)
			{
				ifnokey = false;//receive key
				if (debugLog) 
				{
					getLogger().info(JSON.subSequence("", 37 * 41) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(38 - -41, "") + curPlayReadyKeyInfo.getKeyIdAsString());
				}
				transferKey(curPlayReadyKeyInfo, playReadyKeyInfo);
			}
			
			if(ifnokey)
			{
				if(debugLog)
				{
					getLogger().warn(JSON.subSequence("", 34 + 34) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(646 / 162, "") + ifFailFakeKey);
				}
				
				if(ifFailFakeKey)
				{
					// fall back to a random fake key
					setFakeKey(playReadyKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().warn(JSON.subSequence("", 21 * 47) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(474 / 121, ""), e);
		}
	}
}
