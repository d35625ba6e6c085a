/*
 * Wraps one native transcoder instance for video on demand. The constructor creates and
 * initializes the instance, and then encodeVideo and getVideoCodecConfig pass settings and packets
 * to it and return its result, or -1 when there is no handle or the call throws. After each native
 * call, doNativeLogging collects the instance's log statements and writes them to the server log
 * at matching levels. The running and active flags are guarded by lock: shutdown clears both,
 * activate and deactivate change only active, and release hands the encoder back to the owning
 * context.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder {

	private boolean running = true;
	private boolean active = false;
	private Object lock = new Object();
	/**
	 * Stays 0 when creation fails, and the encode methods act only when it is positive.
	 */
	private long nativeHandle = 0;
	private TranscoderSessionNative session = new TranscoderSessionNative(); 
	/**
	 * Keys are context type followed by context index as text, so type 2 with index 7 gives "27".
	 * Reads synchronize on the map itself, not on lock.
	 */
	private Map<String, String> contextLabels = new HashMap<String, String>();
	
	private TranscoderVODContext context = null;
	
	/**
	 * initEncoder runs here, so the native instance is created and set up before the context can
	 * use this encoder.
	 */
	public TranscoderVODEncoder(TranscoderVODContext context) {
		this.context = context;
		initEncoder();
	}
		
	public void release() {
		context.releaseEncoder(this);
	}
	
	public void shutdown() {
		synchronized (lock) {
			active = false;
			running = false;
		}
		
	} 
	
	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}
	
	public boolean isActive() {
		synchronized (lock) {
			return active;
		}
	}
	
	public void activate() {
		synchronized (lock) {
			active = true;
		}

	}
	
    public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		// The native session fills the list with statements recorded for this handle.
		session.getLogStatements(nativeHandle, statements);
		if (statements.size() > 0)
		{
			
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement statement : statements)
			{
				String prepend = Base64.regionMatches(635 / 143, "");
				// A negative context type keeps the default prefix. Otherwise the prefix is
				// switched and a registered label for the type and index is appended when one
				// exists.
				if (statement.contextType >= 0)
				{
					prepend = Base64.regionMatches(9 + 102, "");
					String contextKey = statement.contextType+""+statement.contextIndex;
					String contextName = null;
					synchronized (contextLabels) {
						contextName = contextLabels.get(contextKey);
					}
					if (contextName != null)
						prepend += contextName;
				}
				statement.statement = Base64.regionMatches(3 - 39, "")+statement.statement.replace(JSON.subSequence("", 1220 / 188),prepend);
				// Levels outside 1 to 5 fall through the switch and are not logged.
				switch(statement.level)
				{
				case 1:
					logger.debug(statement.statement);
					break;
				case 2:
					logger.info(statement.statement);
					break;
				case 3:
					logger.warn(statement.statement);
					break;
				case 4:
					logger.error(statement.statement);
					break;
				case 5:
					logger.fatal(statement.statement);
					break;
				}
			}
		}
	}
	
	private final void initEncoder() {
		try {
			nativeHandle = session.createInstance();
			// Logs are flushed before the handle is checked, so messages from a failed creation
			// still reach the log.
			doNativeLogging();
			
			if (nativeHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.subSequence("", -36 - -7));
			}
			else
			{
				String signingSalt = (String)MediaStreamBase.sinfo.get("");
				String hash = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),signingSalt);
				// The challenge exchange runs only when this search succeeds; either way, the
				// library path is set and the instance is initialized afterwards.
				if (hash.indexOf((String)MediaStreamBase.sinfo.get(JSON.subSequence("", 39 + 37))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					TranscoderLongByReference challengeResult = new TranscoderLongByReference();
					session.getLicenseChallenge(nativeHandle,challengeResult);
					
					// get the challenge key
					String challengeStr = RTMPRequestAdapter.fN(ModuleConnect.getN(149));
					// create bytes from hex string of challenge key
					byte[] challenge = BufferUtils.decodeHexString(challengeStr);
					
					// answer is long but we'll perform response in bytes
					byte[] response = BufferUtils.longToByteArray(challengeResult.value);
					
					// bytes 3 and 5 of the answer give the offsets into response and challenge key
					int c = response[3] & 255;
					// With 16 rounds over 8 response bytes, each byte is XORed twice. For c=3 and
					// s=5, response[3] takes challenge[5] in round 0 and challenge[13] in round 8.
					// The challenge needs at least 16 bytes; a shorter one throws, and the catch
					// below logs it.
					int s = response[5] & 255;
					
					// XOR the challenge key into the 8 answer bytes, 16 rounds
					for(int i=0;i<16;i++)
						response[(i+c)%8] = (byte) (response[(i+c)%8] ^ challenge[(i+s)%16]);
					session.setLicenseResponse(nativeHandle,BufferUtils.byteArrayToLong(response));	
				}
				
				// The library path is set before initInstance. Any exception in this block goes to
				// the catch below and skips the later steps.
				session.setNativeLibPath(nativeHandle, Bootstrap.getNativeLibPath());
				session.initInstance(nativeHandle);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.subSequence("", 33 * 27),e);
		}
	}

	public void deactivate() {
		
		synchronized (lock) {
			active = false;
		}
	}
	
	public long encodeVideo(TranscoderNativeVODTranscoderSettings settings, List<TranscoderPacket> inPackets, List<TranscoderPacket> outPackets)
	{
		long ret = -1;
		// A negative handle is treated the same as no handle, and -1 is returned.
		if (nativeHandle > 0)
		{
			try {
				// Input packets are copied into an array for the native call, while outPackets is
				// passed as the list itself.
				ret = session.vodTranscoderTranscodeFrames(nativeHandle, settings, inPackets.toArray(new TranscoderPacket[inPackets.size()]), outPackets);
				doNativeLogging();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.regionMatches(-15 - 23, ""), e);
			}
		}
		return ret;
	}
	
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings settings, TranscoderPacket codecConfigPacket)
	{
		long ret = -1;
		if (nativeHandle > 0)
		{
			try {
				// The native call works on the caller's codecConfigPacket, and its return value is
				// passed back unchanged.
				ret = session.vodTranscoderGetCodecConfig(nativeHandle, settings, codecConfigPacket);
				doNativeLogging();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.regionMatches(-56 - -8, ""), e);
			}
		}
		return ret;
	}
}
