/*
 * Builds a timed-text reader for an application by looking up a media reader definition by
 * provider name on the application's virtual host, creating the class that definition names by
 * reflection, giving it merged properties and initializing it against a stream named after the
 * timed-text type. The four-argument getInstance resolves the definition and delegates to the
 * five-argument one. That method calls createReader first and runs init only when a reader came
 * back. A null application, host or definition, or a reader class that cannot be loaded, yields
 * null rather than an exception.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory {

	private static final Class<TimedTextReaderFactory> ownerClass = TimedTextReaderFactory.class;

	public TimedTextReaderFactory() {
		
	}
	
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String filePath, String timedtextType, String providerName) {
		
		// Stays null unless both inputs are present and createReader succeeds, so callers must
		// null-check the result.
		ITimedTextReader timedTextReader = null;
		if(appInstance!=null && mediaReaderItem!=null) {
			timedTextReader = createReader(appInstance, mediaReaderItem);
			if(timedTextReader!=null) {
				MediaStreamMap streams = appInstance.getStreams();
				// A disconnected stream is set up against the application's stream map with empty
				// properties, so the reader gets a stream object without any connected source.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				// The stream is named by the timed-text type, with providerName passed as the
				// third argument.
				stream.setName(timedtextType, null, providerName, null, 0.0, -1.0, 1);
				timedTextReader.init(appInstance, stream, providerName, filePath, timedtextType);
			}
		}
		return timedTextReader;
	}
	
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String filePath, String timedtextType, String providerName) {
		
		if(appInstance==null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if(vhost==null)
			return null;
		
		// An unknown provider name can give a null definition; the delegate then returns null
		// without creating anything.
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(providerName);
		return getInstance(appInstance, mediaReaderItem, filePath, timedtextType, providerName);
	}
	
	static private ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem) {
		ITimedTextReader timedTextReader = null;
		try {
			if(mediaReaderItem==null) {
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.subSequence("", 245 / 42)+mediaReaderItem);
				return timedTextReader;
			}

			// The class is loaded by the name in the definition and built through newInstance, so
			// it needs an accessible no-argument constructor. A missing class or a failed
			// construction falls into the catch block, which logs the exception and leaves the
			// result null.
			Class<?> timedTextReaderClass = Class.forName(mediaReaderItem.getBaseClass());
			timedTextReader = (ITimedTextReader)timedTextReaderClass.newInstance();
			if(timedTextReader!=null) {
				if(!(timedTextReader instanceof ITimedTextReader)) {
					WMSLoggerFactory.getLogger(ownerClass).error(JSON.subSequence("", 1305 / 224)+timedTextReaderClass+JSON.subSequence("", -15 - -21));
					return null;
				}
				// Properties go into a fresh object, first from the reader definition and then
				// from the application's media reader properties, before both the definition and
				// the properties are handed to the reader.
				WMSProperties props = new WMSProperties();
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				timedTextReader.setMediaReaderItem(mediaReaderItem);
				timedTextReader.setProperties(props);
			}
			else {
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches(25 - 24, "")+timedTextReaderClass+JSON.subSequence("", 47 + 7));
				return null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.subSequence("", -39 - 39), e);
		}
		return timedTextReader;
	}

}
