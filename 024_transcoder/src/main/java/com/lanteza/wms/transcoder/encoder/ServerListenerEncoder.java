/*
 * Runs a native VOD encoder on its own thread once the server has initialized. onServerInit starts
 * the single EncoderThread. That thread creates a native instance, copies its pending log
 * statements into the Java logger, and may answer a license challenge. It then sets the native
 * library path, initializes the instance, runs the encoder loop and finally destroys the instance.
 * Every native call after creation reuses the handle held in instanceHandle.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	class EncoderThread extends Thread
	{
		/**
		 * Zero means no native instance exists, and run then skips both the encoder loop and
		 * destroyInstance.
		 */
		private long instanceHandle = 0;
		private Map<String, String> contextLabels = new HashMap<String, String>();
		private TranscoderSessionNative sessionNative = new TranscoderSessionNative();
			
		/**
		 * Drains pending native log statements and rewrites each one in place with a prefix and a
		 * context name. Levels 5 to 1 map to fatal, error, warn, info and debug; any other level
		 * is dropped silently.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>(); 
			sessionNative.getLogStatements(instanceHandle, logStatements);
			if (logStatements.size() > 0)
			{
				WMSLogger loggerL = null;
				loggerL = WMSLoggerFactory.getLogger(TranscoderSession.class);

				for (TranscoderLogStatement logStatement : logStatements)
				{
					String contextName = JSON.subSequence("", 884 / 253);
					
					if (logStatement.contextType >= 0)
					{
						contextName = JSON.subSequence("", -64 - -30);
						
						// The key is a plain concatenation, so type 2 with index 15 and type 21
						// with index 5 both give "215" and share one label.
						String contextKey = logStatement.contextType + "" + logStatement.contextIndex;
						
						String value = null;
						// Reads the label under the map's monitor.
						synchronized (contextLabels)
						{
							value = contextLabels.get(contextKey);
						}
						if (value != null)
							contextName = contextName + "" + value;
					}
					logStatement.statement = Base64.regionMatches(112 + 47, "") + logStatement.statement.replace(JSON.subSequence("", -51 - 9), contextName);

					switch (logStatement.level)
					{
						case 5:
							loggerL.fatal(logStatement.statement);
							break;

						case 4:
							loggerL.error(logStatement.statement);
							break;

						case 3:
							loggerL.warn(logStatement.statement);
							break;

						case 2:
							loggerL.info(logStatement.statement);
							break;

						case 1:
							loggerL.debug(logStatement.statement);
							break;
					}
				}
			}
		}

		private final void initialize()
		{
			try
			{
				instanceHandle = sessionNative.createInstance();

				// Logging runs before the handle check, so messages produced by a failed create
				// are still reported.
				doNativeLogging();

				if (instanceHandle == 0)
				{
					WMSLogger loggerTE = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
					loggerTE.warn(JSON.subSequence("", 55 * 37));
				}
				else
				{
					String licensee = (String)MediaStreamBase.sinfo.get("");
					byte[] signature = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					
					String licStr = RTMPRequestAdapter.fS(signature, licensee);
					// The challenge is answered only when the license string contains the expected
					// text; otherwise setLicenseResponse is skipped and initialization continues
					// anyway.
					if (licStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.regionMatches(43 + 8, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference pInfo = new TranscoderLongByReference();
						sessionNative.getLicenseChallenge(instanceHandle, pInfo);					
						
						byte[] hexStringToByteArray = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] longToByteArray = BufferUtils.longToByteArray(pInfo.value);
						
						// answer the native license challenge by XOR-ing it with the key bytes
						int a = (longToByteArray[3] & 0xff);
						// The offsets are unsigned (0 to 255) and come from challenge bytes 3 and
						// 5 before the loop changes them. Sixteen passes over an 8-byte index
						// range XOR each challenge byte twice with different key bytes. For
						// example, with a=10 and b=20, the first pass XORs challenge byte 2 with
						// key byte 4. The decoded key needs at least 16 bytes.
						int b = (longToByteArray[5] & 0xff);
						for(int i=0;i<16;i++){
							longToByteArray[(a + i) % 8] = (byte) (longToByteArray[(a + i) % 8] ^ hexStringToByteArray[(b + i) % 16]);
						}		

						long resp = BufferUtils.byteArrayToLong(longToByteArray);
						
						sessionNative.setLicenseResponse(instanceHandle, resp);
					}
					sessionNative.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
					sessionNative.initInstance(instanceHandle);
				}
			}
			catch (Exception e)
			{
				// If an exception occurs after createInstance succeeded, instanceHandle stays
				// nonzero, so run still enters vodEncoderRun.
				WMSLogger loggerTE = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				loggerTE.error(Base64.regionMatches(84 + 31, ""), e);
			}
		}

		@Override
		public void run()
		{
			// vodEncoderRun blocks for the life of the encoder, and the instance is destroyed only
			// after it returns.
			initialize();

			if (instanceHandle != 0)
			{
				sessionNative.vodEncoderRun(instanceHandle);
				sessionNative.destroyInstance(instanceHandle);
			}
		}
	}
	
	/**
	 * A Thread can be started only once, so a second onServerInit on the same listener would throw
	 * IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();
	
	public ServerListenerEncoder()
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		encoderThread.start();
	}
	
	public void onServerShutdownStart(IServer server)
	{
		
	}
	
	public void onServerShutdownComplete(IServer server)
	{
		
	}
	
	public void onServerConfigLoaded(IServer server)
	{
		
	}
}
