/*
 * Builds a live stream transcoder by reflection from the class name held in a
 * LiveStreamTranscoderItem, then attaches it to the stream's application instance. After
 * instantiation, the transcoder gets its type, the application instance is told it was created, it
 * is initialized with the stream and item, and the application instance is told it was
 * initialized. Any exception is logged, not rethrown, so callers must handle a null result.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
 	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
 	{
 		// Callers that give no transcoder type get type 1.
 		return createInstance(stream, transcoderItem, 1);
 	}

 	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem, int transcoderType)
 	{
 		ILiveStreamTranscoder liveStreamTranscoder = null;
 		
 		try {
			String streamName = stream.getName();
			String transcoderName = transcoderItem.getName();
			String baseClass = transcoderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			// An unknown class name throws ClassNotFoundException, which the catch below logs,
			// leaving the result null.
			Class<?> transcoderClass = Class.forName(baseClass);
			if (transcoderClass == null)
				WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 107 + 44)+baseClass);
			else
			{
				// Needs an accessible no-argument constructor; a class that does not implement
				// ILiveStreamTranscoder fails the cast with ClassCastException.
				liveStreamTranscoder = (ILiveStreamTranscoder)transcoderClass.newInstance();
				if (liveStreamTranscoder == null)
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 25 * 3)+baseClass);
				else
				{
					liveStreamTranscoder.setTranscoderType(transcoderType);
					// Create listeners run before init, so they see a transcoder that has its type
					// but is not yet initialized.
					appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
					liveStreamTranscoder.init(streamName, stream, transcoderName, appInstance, transcoderItem);
					appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
				}
			}
		} catch (Exception e) {
			// Licensing failures get their own message, with the stream's context string put into
			// it.
			if (e instanceof LicensingException){
				String licenseError = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(171));
				WMSLoggerFactory.getLogger(null).error(licenseError.replace(Base64.regionMatches(866 / 153, ""), stream.getContextStr()), e);
			} else {
	 			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(15 * 33, ""), e);
			}
		}

 		// If init or a notification throws, the instance already created is still returned.
 		return liveStreamTranscoder;
 	}
}
