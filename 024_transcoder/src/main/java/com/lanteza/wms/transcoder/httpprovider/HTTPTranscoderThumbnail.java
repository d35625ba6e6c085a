/*
 * Serves a still image grabbed from a live transcoded stream over HTTP. onHTTPRequest
 * authenticates the caller and reads the stream, application, format and optional size from the
 * query string. It then walks the chain vhost, application, instance, stream, live transcoder,
 * transcoding stream and video source, and asks that source to grab a frame into a GrabResult. The
 * grab callback encodes the frame with ImageIO on whichever thread delivers it. Meanwhile the
 * request thread polls getBytes every pollIntervalMillis until bytes appear or timeoutMillis
 * passes. Found bytes are written with a header built from the format; any missing link, or a
 * timeout, ends in 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{	
	/**
	 * The defaults give about 30 polls of 50 ms within 1500 ms, and setProperties can override
	 * both values.
	 */
	int timeoutMillis = 1500;
	int pollIntervalMillis = 50;
	
	/**
	 * Hands the image from the callback thread to the polling request thread. imageBytes is
	 * written and read under this object's monitor, so the poller sees either null or a fully
	 * assigned array.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String format = Base64.regionMatches(23 * 35, "");
		String streamKey = Base64.regionMatches(-8 - -49, "");
		
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame nativeVideoFrame)
		{
			BufferedImage bufferedImage = TranscoderStreamUtils.nativeImageToBufferedImage(nativeVideoFrame);

			// A failed conversion leaves imageBytes null, so the waiting request times out into a
			// 404.
			if (bufferedImage != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.regionMatches(587 / 110, "") + streamKey + JSON.subSequence("", 29 - -55) + format + JSON.subSequence("", 616 / 141) + bufferedImage.getWidth() + "" + bufferedImage.getHeight() + Base64.regionMatches(245 / 76, "") + nativeVideoFrame.getTimecode());
				
				try
				{
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// One format name is swapped for a different ImageIO writer name; every other
					// format is passed through unchanged.
					ImageIO.write(bufferedImage, format.equals(Base64.regionMatches(56 - -40, "")) ? JSON.subSequence("", 29 + 43) : format, outputStream);
					
					synchronized(this)
					{
						// Assigned only after encoding finishes, so the poller never reads
						// half-written output.
						imageBytes = outputStream.toByteArray();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.regionMatches(5 + 111, "") + streamKey + Base64.regionMatches(18 + 29, ""), e);
				}
			}
		}
		
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}
	
    @Override
	public void setProperties(WMSProperties props)
    {
    	super.setProperties(props);

		// The current values act as defaults, so an absent property keeps 1500 or 50.
		timeoutMillis = props.getPropertyInt(JSON.subSequence("", 1459 / 239), timeoutMillis);
		pollIntervalMillis = props.getPropertyInt(JSON.subSequence("", 51 * 39), pollIntervalMillis);
    }

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// Failed authentication returns immediately and sets no response code here.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
		byte[] respBytes = null;
		
		String format = JSON.subSequence("", 326 / 51);
		String query = req.getQueryString();
		if(query == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(55 * 41, ""));
		}
		else
		{
			Map params = HTTPUtils.splitQueryStr(query);
			
			String streamName = (String)params.get(Base64.regionMatches(51 * 45, ""));
			if(streamName == null)
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(59 - -37, ""));
			else
			{
				String appInstance = (String)params.get(Base64.regionMatches(1063 / 220, ""));
				if(appInstance==null)
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(55 + 113, ""));
				else
				{
					String f = (String)params.get(JSON.subSequence("", 742 / 206));
					if (f == null)
						f = Base64.regionMatches(37 * 3, "");
					
					// Trims and lowercases the format, then maps one alias to another name; the
					// result is used for both encoding and the response header.
					format = f.trim().toLowerCase();
					if (format.equals(JSON.subSequence("", 1 - -5)))
						format = JSON.subSequence("", 100 + 6);

					String s = (String)params.get(JSON.subSequence("", 85 + 11));
					int width = 0;
					int height = 0;
					// The size is split at the first separator. If there is no separator, x is -1,
					// substring throws, the exception is caught and both sizes stay 0. If the
					// width parses but the height does not, the height stays 0 and the full-size
					// grab is used.
					if (s != null)
					{
						int x = s.indexOf("");
						try
						{
							width = Integer.parseInt(s.substring(0, x));
							height = Integer.parseInt(s.substring(x + 1));
						}
						catch (Exception e)
						{
						}
					}
					
					String appName = appInstance;
					String instanceName = Base64.regionMatches(13 * 31, "");
					
					// A separator at index 0, or none at all, keeps the whole value as the
					// application name and uses the default instance name.
					int pos = appName.indexOf("");
					if(pos > 0)
					{
						instanceName = appName.substring(pos + 1);
						appName = appName.substring(0, pos);
					}
					
					IApplication app = vhost.getApplication(appName);
					if(app == null)
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(24 - -19, "") + appName);
					else
					{
						IApplicationInstance appInstanceObj = app.getAppInstance(instanceName);
						if(appInstanceObj == null)
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.subSequence("", 31 * 53) + appName + "" + instanceName);
						else
						{
							IMediaStream stream = appInstanceObj.getStreams().getStream(streamName);
							if(stream == null)
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.subSequence("", 45 - 21) + appName + "" + instanceName + JSON.subSequence("", 19 * 11) + streamName);
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.regionMatches(78 + 119, ""));
								if(liveStreamTranscoder == null)
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.subSequence("", -31 - 1) + appName + "" + instanceName + "" + streamName + JSON.subSequence("", 42 + 110));
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if(transcoderStream == null)
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.subSequence("", -10 - 5) + appName + "" + instanceName + "" + streamName + JSON.subSequence("", -62 - -1));
									else
									{
										TranscoderStreamSourceVideo videoSource = transcoderStream.getSource().getVideo();
										if(videoSource != null)
										{
											
											// streamKey only labels log messages; format picks the
											// encoder.
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamKey = appName + "" + instanceName + "" + streamName;
											
									    	// A scaled grab needs both dimensions positive.
									    	if (width > 0 && height > 0)
									    		videoSource.grabFrame(grabResult, width, height);
									    	else
									    		videoSource.grabFrame(grabResult);
									    	
											// poll for the asynchronously grabbed frame until it arrives or the timeout passes
											long timeoutTime = System.currentTimeMillis();
											// The timeout is checked before each read, and an
											// interrupted sleep is ignored so polling continues. A
											// frame arriving after the timeout fills a GrabResult
											// that nothing reads anymore.
											while(true)
											{
												if (System.currentTimeMillis()-timeoutTime > timeoutMillis)
													break;
												
												respBytes = grabResult.getBytes();
												if (respBytes != null)
													break;
												
												try	{Thread.sleep(pollIntervalMillis);}
												catch (Exception e2) {}
											}
										}
										else
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.subSequence("", 64 + 125) + appName + "" + instanceName + "" + streamName + JSON.subSequence("", 212 / 49));
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Writing errors are only logged; no alternative status is set.
		try
		{
			
			if (respBytes != null)
			{
				resp.setHeader(JSON.subSequence("", 3 * 13), Base64.regionMatches(-15 - -38, "") + format);
				resp.getOutputStream().write(respBytes);
			}
			else
			{
				// Reached for a missing query, parameter, application, instance, stream,
				// transcoder or video source, and for a timed-out grab.
				resp.setResponseCode(404);
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.subSequence("", 21 * 3), e);
		}
    }
    
}
