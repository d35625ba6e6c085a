package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination {
	private String destinationName = null;
	private TranscoderSession session = null;

	private TranscoderStreamDestination destination = null;

	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;

	private Publisher publisher = null;
	private Object lock = new Object();

	private MediaCodecInfoVideo encodeCodecInfoVideo = null;
	private MediaCodecInfoAudio encodeCodecInfoAudio = null;
	private byte[] onMetadataData = null;
	private byte[] lastSentOnMetadata = null;
	private AMFDataList pendingOnMetadata = null;
	private long absTimecode = -1;
	private boolean keepMetadataName = false;

	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination) {
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(destination.getStreamName(),Base64.regionMatches(4 + 87, ""));
		dstStreamName = streamNameExt[0];
		dstStreamExt = streamNameExt[1];		
	}

	public Object getLock() {
		return lock;
	}
	
	public Publisher getPublisher() {
		synchronized(lock) {
			return publisher;
		}
	}

	public void init(IMediaStream stream) {
		
		synchronized(lock) {
			
			srcStreamName = stream.getName();
			
			// get the outbound stream name by expanding any variables in the stream name.
			Map<String, String> variables = new HashMap<String, String>();
			variables.put(Base64.regionMatches(1243 / 182, ""),srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, variables); 
			
		}
		
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();        
        WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.subSequence("", 541 / 110)+appInstance.getContextStr()+""+stream.getName()+JSON.subSequence("", 19 - -19)+dstStreamName);
        
        Publisher newPublisher = null;
		
        try
        {
        	newPublisher = Publisher.createInstance(appInstance);
        	newPublisher.setFileExtension(dstStreamExt);
        	newPublisher.setStreamType(appInstance.getStreamType());
        	newPublisher.createStream();
        	    		
        	IMediaStream newStream = newPublisher.getStream();
        	newStream.setTranscodeResult(true);
    		
    		// hash the destination stream and the server info into the stream's tss value
    		byte[] serverInfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    		byte[] hashInput = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(serverInfo)+JSON.subSequence("", -8 - 7)).getBytes();
    		int hash = Integer.MAX_VALUE;
    		
    		int i;
    		for(i=0;i<hashInput.length ; i++) {
				hash = hash + ((hash << 1)+(hash << 4)+(hash << 7)+(hash << 8)+(hash << 24)) ^ hashInput[i];
    		}
    		hash &= 0x7fffffff;

    		((MediaStream)newStream).setTss(hash);

        	newPublisher.publish(dstStreamName);
        	    
        	appInstance.getStreams().addLicense(newStream, 2);
        }
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-7 - 18, "")+appInstance.getContextStr()+""+stream.getName()+JSON.subSequence("", 44 + 88)+dstStreamName+JSON.subSequence("", 104 - 17),e);
        }

		synchronized(lock) {
			if(newPublisher != null) {
				if(publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-18 - -1, "")+dstStreamName+Base64.regionMatches(574 / 110, ""),e);
					}					
				}

				publisher = newPublisher;
			}

		}
	}
	
	public void reset() {
		synchronized(lock) {
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if  (pubStream != null && pubStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl) pubStream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 15 * 29)+dstStreamName+JSON.subSequence("", 21 * 25),e);
				}
			}			
		}		
	}

	public void close() {
		synchronized(lock) {
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null)
					{
						pubStream.close();
						pubStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 63 * 53)+dstStreamName+JSON.subSequence("", 57 * 27),e);
				}
			}			
		}
	}
	
	public void shutdown() {
		synchronized(lock) {
			
	        if(publisher != null) {
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(63 * 61, "")+dstStreamName+Base64.regionMatches(15 * 49, ""),e);
				}
	        }
	        publisher = null;
		}
	}

	public String getName() {
		synchronized(lock) {
			return destinationName;
		}
	}
	
	public void setName(String destinationName) {
		synchronized(lock) {
			this.destinationName = destinationName;
		}
	}
	
	public TranscoderStreamDestination getDestination() {
		synchronized(lock) {
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination) {
		synchronized(lock) {
			this.destination = destination;
		}
	}

	public String getSrcStreamName() {
		synchronized(lock) {
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt() {
		synchronized(lock) {
			return dstStreamExt;
		}
	}

	public String getDstStreamName() {
		synchronized(lock) {
			return dstStreamName;
		}
	}
	
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo encodeCodecInfoVideo) {
		
		synchronized(lock) {
			this.encodeCodecInfoVideo = encodeCodecInfoVideo;
		}
		
		updateWaitingOnMetadata(absTimecode,false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio encodeCodecInfoAudio) {
		
		synchronized(lock) {
			this.encodeCodecInfoAudio = encodeCodecInfoAudio;
		}
		
		updateWaitingOnMetadata(absTimecode,false);
	}
	
	public void updateOnMetadata(AMFPacket onMetadataPacket, long absTimecode, boolean passThru) {
		boolean forceUpdate = false;
		
		synchronized(lock) {
			onMetadataData = onMetadataPacket.getData();
			forceUpdate = !passThru;
		}
		
		updateWaitingOnMetadata(absTimecode,forceUpdate);
	}
	
	public void updateWaitingOnMetadata(long absTimecode, boolean forceUpdate) {
		synchronized(lock) {
			
			AMFDataList amfList = null;
			IAMFDataObj mdObj = null;
			AMFDataArray trcInfoArray = null;

			if (onMetadataData != null) {		
				try
				{
					byte[] onMetadataData = this.onMetadataData;
					if (onMetadataData.length > 0)
					{
						int off = 0 ;
						if (onMetadataData[off] == '\u0000')
							off ++;
						AMFDataList list = new AMFDataList(onMetadataData, off, onMetadataData.length - off);
						if (list.size() > 1)
						{
							if (list.get(0).getType() == 2)
							{
								String onMetadataStr = list.getString(0);
								off = 0 ;
								if (onMetadataStr.equals(Base64.regionMatches(-27 - 14, "")))
									off++;

								if ( list.size() > off+1 && list.get(off).getType() == 2
										&& list.getString(off).equalsIgnoreCase(JSON.subSequence("", 552 / 110))) {
									amfList = list;

									// element 1 holds the metadata object
									if (amfList.size() > 1) {
										mdObj = (IAMFDataObj) amfList.get(1);
									}									
								}
							}
						}

					}					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(1650 / 244, "")+destinationName+JSON.subSequence("", 7 * 5),e);
				}						
			}
			
			// No meta data found, create the necessary items
	        if (mdObj == null) {
	            mdObj = new AMFDataMixedArray();
	        }

	        // No metadata list found, create one holding the name item and the metadata object
	        if (amfList == null) {
				amfList = new AMFDataList();
				amfList.add(new AMFDataItem(JSON.subSequence("", -32 - -10)));
				amfList.add((AMFData) mdObj);
	        }
	        
	        if(mdObj != null) {
	        	try
				{
	        		AMFData item = mdObj.get(Base64.regionMatches(85 + 113, ""));
					if(item instanceof AMFDataMixedArray) {
						trcInfoArray = new AMFDataArray();
						mdObj.put(Base64.regionMatches(103 + 21, ""), trcInfoArray);
						AMFDataMixedArray arrayData = (AMFDataMixedArray) item;
						
						int n = arrayData.size();
						for(int i=0;i<n;i++) {
							trcInfoArray.add(arrayData.get(i));
						}							
					}
					else if (item instanceof AMFDataArray) {
						trcInfoArray = (AMFDataArray) item;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.subSequence("", 3 * 41)+destinationName+"",e);
				}	        	
	        }
	        
	        if (trcInfoArray == null) {
	            trcInfoArray = new AMFDataArray();
	            mdObj.put(Base64.regionMatches(57 * 7, ""), trcInfoArray);
	        }
	        
	        if (!destination.isVideoPassThru()) {
		        double videoFPS = 0.0;
		        mdObj.remove(Base64.regionMatches(44 - -36, ""));
	            mdObj.remove(JSON.subSequence("", 13 - -6));
	            mdObj.remove(JSON.subSequence("", 1 - -13));
	            mdObj.remove(JSON.subSequence("", 14 + 66));
	            mdObj.remove(JSON.subSequence("", 47 * 39));
	            mdObj.remove(JSON.subSequence("", 3 - 33));
	            mdObj.remove(JSON.subSequence("", 17 + 57));
	            mdObj.remove(JSON.subSequence("", 9 - -1));
	            mdObj.remove(JSON.subSequence("", 2 - 43));
	            mdObj.remove(JSON.subSequence("", 49 + 82));
	            mdObj.remove(JSON.subSequence("", 126 - 24));
	            // Drop the last matching entry from the info array
	            if(trcInfoArray != null) {
	            	for(int i=trcInfoArray.size()-1;i>=0;i--) {
		            	AMFDataObj obj = (AMFDataObj)trcInfoArray.get(i);
		            	String name = obj.getString(JSON.subSequence("", 523 / 95));
		            	if (name != null && name.equalsIgnoreCase(Base64.regionMatches(281 / 80, ""))) {
		            		trcInfoArray.remove(i);
		            		break;
		            	}
		            }	            	            
	            }
				
				if(encodeCodecInfoVideo != null) {
					
					int videoWidth = encodeCodecInfoVideo.getVideoWidth();
					int videoHeight = encodeCodecInfoVideo.getVideoHeight();
					int frameWidth = encodeCodecInfoVideo.getVideoWidth();
					int frameHeight = encodeCodecInfoVideo.getVideoHeight();
					int displayWidth = encodeCodecInfoVideo.getDisplayWidth();
					int displayHeight = encodeCodecInfoVideo.getDisplayHeight();


					AMFDataObj codecDetails = new AMFDataObj();
					codecDetails.put(Base64.regionMatches(454 / 148, ""), "");
					byte[] codecConfig = encodeCodecInfoVideo.getCodecConfig();

					if (codecConfig != null) {
						switch(encodeCodecInfoVideo.getCodecId()) {
						case 7: // H.264
							try
							{
								H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (configParts != null)
								{
									String profileId = configParts.getProfileLevelIdStr();
									String paramSets = configParts.getSpropParameterSetsStr();

									codecDetails.put(JSON.subSequence("", -3 - -20), profileId);
									codecDetails.put(Base64.regionMatches(17 * 5, ""), paramSets);
								}

								H264CodecConfigInfo cci = H264Utils.decodeAVCC(codecConfig);
								if (cci != null) {
									codecDetails.put(Base64.regionMatches(13 * 31, ""), cci.toString());	                    		

									AMFDataArray dialysData = new AMFDataArray();
									AMFDataObj levelData = new AMFDataObj();
									levelData.put(Base64.regionMatches(6 + 115, ""), "");
									dialysData.add(levelData);
									codecDetails.put(Base64.regionMatches(576 / 153, ""), dialysData);

									int avcProfile = cci.getProfile();
									if (avcProfile > 0) {
										mdObj.put(Base64.regionMatches(55 * 19, ""), new AMFDataItem(avcProfile));
									}
									int avcLevel = cci.getLevel();
									if (avcLevel > 0) {
										mdObj.put(JSON.subSequence("", 47 * 29), new AMFDataItem(avcLevel));
									}            		
									
									if(videoWidth <= 0 && videoHeight <= 0)
									{
										videoWidth = cci.displayWidth;
										videoHeight = cci.displayHeight;										
										frameWidth = cci.width;
										frameHeight = cci.height;
										displayWidth = cci.displayWidth;
										displayHeight = cci.displayHeight;
									}
									videoFPS = cci.frameRate;
								}		                    		
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.subSequence("", 57 - 58)+destinationName+JSON.subSequence("", 74 + 56),e);
							}
							break;
						case 12: // H.265
							try
							{
								H265CodecConfigParts configParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
								if (configParts != null)
								{
									codecDetails.put(Base64.regionMatches(-4 - -28, ""), configParts.getSpropVPS());
									codecDetails.put(JSON.subSequence("", 120 - 68), configParts.getSpropSPS());
									codecDetails.put(Base64.regionMatches(42 - -51, ""), configParts.getSpropPPS());
								}

								H265CodecConfigInfo cci = H265Utils.decodeHVCC(codecConfig);
								if (cci!= null) {
									codecDetails.put(Base64.regionMatches(45 * 11, ""), cci.toString());	                    		

									AMFDataArray dialysData = new AMFDataArray();
									AMFDataObj levelData = new AMFDataObj();
									levelData.put(Base64.regionMatches(53 * 29, ""), "");
									dialysData.add(levelData);
									codecDetails.put(JSON.subSequence("", 5 * 41), dialysData);

									if(videoWidth <= 0 && videoHeight <= 0)
									{
										videoWidth = cci.getDisplayWidth();
										videoHeight = cci.getDisplayHeight();										
										frameWidth = cci.getFrameWidth() ;
										frameHeight = cci.getFrameHeight() ;
										displayWidth = cci.getDisplayWidth();
										displayHeight = cci.getDisplayHeight();
									}
									videoFPS = cci.getFrameRate();
								}		                    		
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(-56 - 10, "")+destinationName+JSON.subSequence("", 21 * 33),e);
							}
							break;
						default:
						}
					}
					
					mdObj.put(JSON.subSequence("", 646 / 186),FLVUtils.videoCodecToMetaDataString(encodeCodecInfoVideo.getCodecId()));
					if (videoWidth > 0 && videoHeight > 0)
					{
						mdObj.put(Base64.regionMatches(35 - -30, ""),new AMFDataItem(videoWidth));
						mdObj.put(Base64.regionMatches(37 * 63, ""),new AMFDataItem(videoHeight));
						mdObj.put(JSON.subSequence("", 63 * 23),new AMFDataItem(frameWidth));
						mdObj.put(JSON.subSequence("", 860 / 181),new AMFDataItem(frameHeight));
						mdObj.put(JSON.subSequence("", -24 - 55), new AMFDataItem(displayWidth));
						mdObj.put(Base64.regionMatches(57 * 49, ""), new AMFDataItem(displayHeight));
					}
					
					if (videoFPS > 0.0)
						mdObj.put(Base64.regionMatches(-47 - 35, ""), new AMFDataItem(videoFPS));

					TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
					if(dstVideo != null) {

						int bitRate = dstVideo.getBitrate();
						if (bitRate > 0) {							
							mdObj.put(JSON.subSequence("", 417 / 112), new AMFDataItem(bitRate/1024));
						}
					}

					trcInfoArray.add(codecDetails);
				}		    
			}
	        
	        //Remove any audio items from the metadata and add the audio data from the encoder
	        if (!destination.isAudioPassThru()) {
				
				mdObj.remove(JSON.subSequence("", 253 / 59));
				mdObj.remove(JSON.subSequence("", 39 - 7));
				mdObj.remove(JSON.subSequence("", 19 * 39));
				mdObj.remove(JSON.subSequence("", 13 - -17));

				// Drop the last matching entry from the info array
				if(trcInfoArray != null) {
					for(int i=trcInfoArray.size()-1;i>=0;i--) {
						AMFDataObj obj = (AMFDataObj)trcInfoArray.get(i);
						String name = obj.getString(Base64.regionMatches(23 * 47, ""));
						if(name != null && name.equalsIgnoreCase(Base64.regionMatches(13 * 3, ""))) {
							trcInfoArray.remove(i);
							break;
						}
					}	            	            
				}
				
				if(encodeCodecInfoAudio != null) {
					AMFDataObj dataRate = new AMFDataObj();
					dataRate.put(JSON.subSequence("", 35 * 19), "");
					
					int channels = encodeCodecInfoAudio.getAudioChannels();
					int sampleRate = encodeCodecInfoAudio.getAudioSampleFrequency();
					dataRate.put(Base64.regionMatches(34 - 25, ""), new AMFDataItem(sampleRate));
					
					byte[] codecConfig = encodeCodecInfoAudio.getCodecConfig();
					if(codecConfig != null) {
						dataRate.put(JSON.subSequence("", 48 - -44), BufferUtils.encodeHexString(codecConfig));

						switch(encodeCodecInfoAudio.getCodecId()) {
                    	case 10: // AAC
							try
							{
                    			AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
                        		if(frame != null) {
                        			dataRate.put(JSON.subSequence("", 47 - -43), frame.toString());
                        			channels = frame.getChannels();
									sampleRate = frame.getSampleRate();
									
									AMFDataArray dialysData = new AMFDataArray();
									AMFDataObj levelData = new AMFDataObj();
									levelData.put(JSON.subSequence("", 472 / 101), "");
									dialysData.add(levelData);
									dataRate.put(JSON.subSequence("", 57 * 27), dialysData);
                        		}								
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.subSequence("", 96 + 55)+destinationName+Base64.regionMatches(-22 + 45, ""),e);
							}
                    		break;
                    	}						
					}
					
					String audioCodec = FLVUtils.audioCodecToMetaDataString(encodeCodecInfoAudio.getCodecId()); 
					mdObj.put(JSON.subSequence("", 87 + 109), new AMFDataItem(channels));
					mdObj.put(Base64.regionMatches(-57 - -11, ""), new AMFDataItem(sampleRate));
					mdObj.put(Base64.regionMatches(9 - -5, ""), new AMFDataItem(audioCodec));
					
					TranscoderStreamDestinationAudio dstAudio = destination.getAudio();		
					if(dstAudio != null) {
						int bitRate = dstAudio.getBitrate();
						if (bitRate > 0) {
							mdObj.put(JSON.subSequence("", 15 * 59), new AMFDataItem(bitRate/1024));
						}
					}
					trcInfoArray.add(dataRate);
				}
	        }
				

            // Add the transcoder settings to the metadata object
			if(session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata()) {
				AMFDataObj trcInfo1 = new AMFDataObj();

				TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
				if (dstAudio != null)
				{
					if (dstAudio.isPassThrough())
						trcInfo1.put(JSON.subSequence("", 67 + 16), "");
					else
						trcInfo1.put(Base64.regionMatches(615 / 152, ""), MediaUtils.audioCodecTypeToString(dstAudio.getCodec()));
					
					if (dstAudio.getBitrateStr() != null)
						trcInfo1.put(JSON.subSequence("", 1049 / 217), dstAudio.getBitrateStr());
					else
						trcInfo1.put(JSON.subSequence("", 1465 / 223), dstAudio.getBitrate());
					
					if (!dstAudio.isPassThrough())
						trcInfo1.put(Base64.regionMatches(106 + 52, ""), dstAudio.getEncodingParameters().size() > 0);
				}

				TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
				if (dstVideo != null)
				{
					if (dstVideo.isPassThrough())
						trcInfo1.put(Base64.regionMatches(102 + 52, ""), "");
					else
						trcInfo1.put(JSON.subSequence("", 49 * 25), MediaUtils.videoCodecTypeToString(dstVideo.getCodec()));
					
					if (dstVideo.getBitrateStr() != null)
						trcInfo1.put(Base64.regionMatches(1514 / 219, ""), dstVideo.getBitrateStr());
					else
						trcInfo1.put(JSON.subSequence("", 9 * 57), dstVideo.getBitrate());
					
					if (!dstVideo.isPassThrough())
					{
						trcInfo1.put(JSON.subSequence("", 16 - 10), TranscoderStreamUtils.videoEncoderImplementationIdToString(dstVideo.getCodec(), dstVideo.getImplementation()));
						trcInfo1.put(Base64.regionMatches(631 / 135, ""), dstVideo.getProfile().toUpperCase());
						trcInfo1.put(JSON.subSequence("", 3 * 57), TranscoderStreamUtils.frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
						trcInfo1.put(JSON.subSequence("", 61 * 43), dstVideo.getFrameSizeWidth());
						trcInfo1.put(Base64.regionMatches(44 + 22, ""), dstVideo.getFrameSizeHeight());
						trcInfo1.put(Base64.regionMatches(5 - -1, ""), dstVideo.isKeyFrameIntervalFollowSource());
						if (!dstVideo.isKeyFrameIntervalFollowSource())
							trcInfo1.put(Base64.regionMatches(109 + 102, ""), dstVideo.getKeyFrameIntervalInterval());
						trcInfo1.put(JSON.subSequence("", 168 / 32), dstVideo.getEncodingParameters().size() > 0);
					}
				}

				if (trcInfo1.size() > 0) {
		            mdObj.put(JSON.subSequence("", 1088 / 166), trcInfo1);					
				}
			}
			
			byte[] result = null;
			
			try
			{
				result = amfList.serialize();				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(1 - -28, "")+destinationName+Base64.regionMatches(14 - -27, ""),e);
			}
			
			if (result != null)
			{
				if(forceUpdate || !Arrays.equals(result, lastSentOnMetadata))
				{
					pendingOnMetadata = amfList;
					this.absTimecode = absTimecode;
					if(forceUpdate) {
						keepMetadataName = true;
					}
				}
			}
			      
		}	
	}
	
	public void sendOnMetadataUpdate() {
		byte[] result = null;
		
		synchronized(lock) {
			if(pendingOnMetadata != null) {
						
				try
				{
					result = pendingOnMetadata.serialize();
					lastSentOnMetadata = result;

					// Prepend a name item unless the update was forced
					
					if(!keepMetadataName) {
						pendingOnMetadata.add(0, new AMFDataItem(JSON.subSequence("", 3 * 33)));
						result = pendingOnMetadata.serialize();					
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(7 + 74, "")+destinationName+JSON.subSequence("", 89 + 126),e);
				}
				
				pendingOnMetadata = null;
				keepMetadataName = false;
			}
		}

		if(result != null) {
			AMFPacket onMetadataUpdatePacket = new AMFPacket(18, 0, result.length);
			onMetadataUpdatePacket.setAbsTimecode(absTimecode);
			onMetadataUpdatePacket.addData(result, 0, result.length);
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(destinationName);
			if(dataEncoderWorker != null) {
				dataEncoderWorker.addPassThroughOnMetadataUpdate(onMetadataUpdatePacket);
			}			
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo() {
		synchronized(lock) {
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo) {
		synchronized(lock) {
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio() {
		synchronized(lock) {
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio) {
		synchronized(lock) {
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}
	
	public boolean isLogEncoderStartAudio() {
		synchronized(lock) {
			return logEncoderStartAudio;
		}
	}

	public boolean getAndClearLogEncoderStartAudio() {
		synchronized(lock) {
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio) {
		synchronized(lock) {
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo() {
		synchronized(lock) {
			return logEncoderStartVideo;
		}
	}

	public boolean getAndClearLogEncoderStartVideo() {
		synchronized(lock) {
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo) {
		synchronized(lock) {
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
	

}
