/*
 * Handles the stream-control commands a connected client sends: creating, rebuilding and deleting
 * stream slots; publishing; the string and object forms of play; seek and pause; per-stream
 * settings; media length and bitrate queries; and the FC publish and subscribe notices. Handlers
 * read their command arguments from the AMFDataList starting at index 3. Most work on streams in
 * the application instance's MediaStreamMap, found either by an id given as a parameter or by the
 * request's source id from function.getSrc(). Publish and play paths lock the IMediaStream, check
 * stream.getAccess, and then either apply the change or queue a status ResponseFunction with a 401
 * log entry. Replies go out through sendResult or are added to client.getRespFunctions(), and they
 * are queued in the order they are added.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Holds no fields of its own. All state lives in the client, the application's stream map and the
 * streams themselves. getStreamBitrate is the only handler that is not static.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates a new stream slot for the client and replies with its index. The map chooses the
	 * index. getStream with the create flag set to true builds the stream. The index is then
	 * stored as the client's last stream id, which getLastStreamId returns later.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
    {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		
		int newStreamIndex = streamMap.getNextStreamIndex(client);
		// The true flag asks the map to create a stream at this index. A null result only skips
		// the log entry: the index is still stored and still sent back.
		IMediaStream newStream = streamMap.getStream(client, newStreamIndex, true);
		if (newStream != null)
		{
			if (client.isConnected())
			{
				// The entry is logged with status 200 and includes the client's stream type and
				// the new index, but only while the client is still connected.
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, newStream, JSON.subSequence("", 47 * 9), "", 200, JSON.subSequence("", 26 - 33) + client.getStreamType() + JSON.subSequence("", 51 * 9) + newStreamIndex);
			}
		}

		((Client) client).setLastStreamId(newStreamIndex);
		
		// The index is sent as the command result even when getStream returned null.
		sendResult(client, params, newStreamIndex);
    }

    /**
     * Rebuilds the stream at an id the client chooses. Param 3 must be an AMF number and is
     * truncated to an int, so 2.0 gives id 2. Any other type, or a value of 0 or below, leaves
     * every stream untouched. No reply is sent in any case.
     */
    public static void initStream(IClient client, RequestFunction function, AMFDataList params)
    {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();

		int streamId = 0;
        if (params.size() >= 4)
        {
            AMFData tmp = (AMFData)params.get(3);
            if (tmp.getType() == AMFData.DATA_TYPE_NUMBER)
            {
            	streamId = ((Double)tmp.getValue()).intValue();
            }
        }

        if (streamId > 0)
        {
    		// Any existing stream at that id is first closed on the client and removed from the
    		// map. The getStream call below, with its create flag, therefore makes a new stream
    		// instead of returning the old one.
    		IMediaStream oldStream = streamMap.getStream(client, streamId);
	    	if (oldStream != null)
	    	{
	    		((Client)client).closeOpenStream(oldStream);
	    		streamMap.removeStream(client, streamId);
	    	}
	    	
	    	IMediaStream stream = streamMap.getStream(client, streamId, true);
	    	if (stream != null)
	    	{
	    		if (client.isConnected())
	    		{
	    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(-13 - -61, ""), "", 200, Base64.regionMatches(27 * 47, "") + client.getStreamType() + JSON.subSequence("", 686 / 141) + streamId);
	    		}
	    		((Client) client).setLastStreamId(streamId);
	    	}
        }
    }

    /**
     * Frees a stream name by finding the stream that carries it anywhere in the map, not only
     * among the calling client's ids. That stream is closed through whatever client owns it. No
     * reply is queued.
     */
    public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
    {
    	JSON.subSequence("", -13 - -24);

    	// With fewer than four params the handler does nothing.
    	if (params.size() >= 4)
		{
			String streamName = getParamString(params, 3);
			MediaStreamMap streamMap = getAppInstance(client).getStreams();
	
			String streamExt = "";
			String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
			if (streamName != null)
			{
	
				// decodeStreamExtension returns a pair: the name without its extension at index 0
				// and the extension at index 1. defaultStreamExt is passed in as the fallback.
				String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
				streamName = decodeStreamInfo[0];
				streamExt = decodeStreamInfo[1];
	
				boolean hasProp = (streamName.indexOf(Base64.regionMatches(21 * 39, "")) >= 0);
				int qidx = streamName.indexOf("");
				if (!hasProp && qidx >= 0)
				{
					streamName.substring(qidx + 1);
					streamName = streamName.substring(0, qidx);
				}
			}
	
			IMediaStream stream = null;
			boolean clearStreamName = true;
			// The lookup is by name only, so the stream may belong to a different client than the
			// caller.
			stream = streamMap.getStream(streamName);
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
	
				// When the stream has an owning client, it is closed through that client and
				// clearStreamName is skipped. An exception during the close is logged, and the
				// name is still left uncleared.
				if (streamClient != null)
				{
					try
					{
						((Client)streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(JSON.subSequence("", 18 - 16) + streamName + JSON.subSequence("", 57 + 1), e);
					}
					clearStreamName = false;
				}
			}
	
			// Reached when no stream has this name, or the stream has no owning client. In that
			// case the name is cleared directly in the map.
			if (clearStreamName)
			{
				streamMap.clearStreamName(streamName);
			}
		}
    }

    /**
     * Returns whatever id was last stored with setLastStreamId. In this class that is done by
     * createStream (always) and by initStream (only when a stream was obtained).
     */
    public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
    {
    	Client theClient = (Client) client;
    	int lastId = theClient.getLastStreamId();
		sendResult(client, params, lastId);
    }

    /**
     * Tears down the stream whose id is in param 3 (an AMF number truncated to int). Ids of 0 or
     * less, or a param that is not a number, are ignored. The stream is closed on the client
     * before its map entry is removed. No reply is sent.
     */
    public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
    {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();

		int streamId = 0;
        if (params.size() >= 4)
        {
            AMFData tmp = (AMFData)params.get(3);
            if (tmp.getType() == AMFData.DATA_TYPE_NUMBER)
            	streamId = ((Double)tmp.getValue()).intValue();
        }
        if (streamId > 0)
        {
        	IMediaStream stream = streamMap.getStream(client, streamId);
        	((Client)client).closeOpenStream(stream);
        	streamMap.removeStream(client, streamId);
        }
    }

    /**
     * Starts publishing on the stream at the request's source id. Param 3 is the stream name and
     * param 4 is an optional mode string. If the name is missing, not a string, or one of two
     * reserved words, the call becomes an unpublish that closes the client's stream at that id.
     * Otherwise access is checked under the stream's lock and a status reply is queued whether
     * access is granted or not. On success the stream's flags are set and publishing starts.
     */
    public static void publish(IClient client, RequestFunction function, AMFDataList params)
    {
    	ResponseFunctions respFuncs = client.getRespFunctions();
    	MediaStreamMap streamMap = getAppInstance(client).getStreams();

        double clientId = client.getClientId();
		String streamName = null;
		String queryStr = "";
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
    	// The stream id comes from the request's source field, not from the params. Publish
    	// therefore acts on a stream created earlier, for example by createStream.
    	int streamId = function.getSrc();
        boolean record = false;
        boolean append = false;

        if (params.size() >= 4)
        {
            // get AMFData object
            AMFData tmp = (AMFData)params.get(3);
            if (tmp.getType() == AMFData.DATA_TYPE_STRING)
            {
            	streamName = (String)tmp.getValue();
	        	if(streamName != null)
				{
					// The name is trimmed before it is compared. Two reserved values, matched
					// without regard to case, are turned into null. Such a name is handled by the
					// close branch at the end of the method.
					streamName = streamName.trim();
					if (streamName.equalsIgnoreCase(Base64.regionMatches(101 - 77, "")) ||
						streamName.equalsIgnoreCase(JSON.subSequence("", 710 / 223))
					)
					{
						streamName = null;
					}
				}
            }
        }

        if(streamName != null)
		{
        	// decode extension if available
			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
			streamName = decodeStreamInfo[0];
			streamExt = decodeStreamInfo[1];
			
			// Names containing the marker tested by hasProp are kept whole. For other names, the
			// text after qidx becomes queryStr, which setQueryStr stores on the stream on success.
			boolean hasProp = (streamName.indexOf(JSON.subSequence("", 890 / 193)) >= 0);
			int qidx = streamName.indexOf("");
			if(!hasProp && qidx >= 0)
			{
				queryStr = streamName.substring(qidx+1);
				streamName = streamName.substring(0, qidx);
			}
			
			AMFDataObj outResponse = null;

			IMediaStream stream = streamMap.getStream(client, streamId);
	        // append starts from the stream's current append flag, so a republish without a mode
	        // string keeps the earlier setting. record always starts as false.
	        append = (stream==null)?false:stream.isAppend();

			if (params.size() >= 5)
	        {
				AMFData tmp = (AMFData)params.get(4);
				if(tmp.getType() == AMFData.DATA_TYPE_STRING)
				{
					// Only the first part of the split mode string is checked. Two values turn
					// recording on and a third turns append on. Any other value leaves record
					// false and append at its inherited value.
					String[] parts = ((String) tmp.getValue()).split(Base64.regionMatches(21 - 23, ""));
					if(parts.length > 0)
					{
						if(parts[0].compareToIgnoreCase(Base64.regionMatches(120 - 79, "")) == 0 || parts[0].compareToIgnoreCase(JSON.subSequence("", -57 - 49)) == 0)
							record = true;
						if(parts[0].compareToIgnoreCase(JSON.subSequence("", 46 + 11)) == 0)
							append = true;
					}
				}
	        }

			if (stream != null)
	    	{
				// The access check, the replies and the flag changes all happen under the stream's
				// monitor. The other stream handlers in this class lock on the same object.
				synchronized(stream)
				{
					// getAccess returns a flag array. Publish reads index 1, while play, switch
					// and stop read index 0.
					boolean[] streamAccess = stream.getAccess(client, streamName);
					AMFDataObj amfOutObj = null;
					IClient streamClient = stream.getClient();
					// The status reply is addressed to the stream's own client, is built on the
					// stream's response object, and is tagged with the stream id through setSrc.
					ResponseFunction tmpResponse = new ResponseFunction(streamClient, stream.getRespAMFDataObj());
					tmpResponse.createDefaultMessage(Base64.regionMatches(202 / 62, ""), 0);
	    			tmpResponse.setSrc(streamId);
    				if (streamAccess[1])
	    			{
	    				// The success body has three string entries followed by the numeric client
	    				// id, the same layout used by every status body in this class.
	    				outResponse = new AMFDataObj();
	    				outResponse.put(Base64.regionMatches(1439 / 216, ""), new AMFDataItem(JSON.subSequence("", 802 / 124)));
	    				outResponse.put(Base64.regionMatches(3 * 39, ""), new AMFDataItem(Base64.regionMatches(821 / 236, "")));
						outResponse.put(JSON.subSequence("", 19 * 9), new AMFDataItem(JSON.subSequence("", 617 / 89) + streamName + ""));
						outResponse.put(Base64.regionMatches(-29 - -14, ""), new AMFDataItem(clientId));

	    				tmpResponse.addBody(outResponse);
	    				
	    				// A ResponseFunction with an empty byte payload and doBreak set is queued
	    				// before the status reply, because this add runs before
	    				// respFuncs.add(tmpResponse) below.
	    				byte[] data = {} ;
	    				ResponseFunction responseFunction = new ResponseFunction(client);
	            		responseFunction.addBytes(data);
	            		responseFunction.doBreak = true;
	        			respFuncs.add(responseFunction);
	    				// Marks the stream so that a publish-stop log event is sent for it later.
	    				stream.setSendPublishStopLogEvent(true);
	    			}
    				else
    				{
    					outResponse = new AMFDataObj();
	    				outResponse.put(JSON.subSequence("", -29 + 54), new AMFDataItem(Base64.regionMatches(59 * 21, "")));
	    				outResponse.put(JSON.subSequence("", 98 + 1), new AMFDataItem(Base64.regionMatches(2 + 41, "")));
	    				outResponse.put(Base64.regionMatches(21 * 49, ""), new AMFDataItem(JSON.subSequence("", 251 / 57) + streamName + ""));
	    				outResponse.put(JSON.subSequence("", 37 * 47), new AMFDataItem(clientId));

	    				tmpResponse.addBody(outResponse);
    				}
    				// Queued on both paths. When access is denied, this is the only reply.
    				respFuncs.add(tmpResponse);
	    			
    				if (streamAccess[1])
	    			{
	    				// The open, record and append flags, the name, the extension and the query
	    				// string are all set before the stream joins the client's publish list and
	    				// before startPublishing runs.
	    				stream.setOpen(true);
	    				stream.setRecord(record);
	    				stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);

						((Client)client).addPublishStreams(stream);
	    				
	    				if (streamAccess[1])
	    				{
							// Recording sends a second status reply, built the same way, and marks
							// a record-stop log event. Only a publish that does not record calls
							// notifyPlayPublish on the map.
							if (record)
							{
							    IClient streamClient1 = stream.getClient();
								ResponseFunction tmpResponse1 = new ResponseFunction(streamClient1, stream.getRespAMFDataObj());
			    				tmpResponse1.createDefaultMessage(JSON.subSequence("", 122 - 52), 0);
				    			tmpResponse1.setSrc(streamId);
				    				
								AMFDataObj outResponse1 = new AMFDataObj();
								outResponse1.put(Base64.regionMatches(702 / 225, ""), new AMFDataItem(JSON.subSequence("", 59 * 31)));
								outResponse1.put(JSON.subSequence("", 113 + 36), new AMFDataItem(Base64.regionMatches(40 - -4, "")));
								outResponse1.put(Base64.regionMatches(-60 - -64, ""), new AMFDataItem(Base64.regionMatches(77 + 76, "") + streamName+""));
								outResponse1.put(JSON.subSequence("", 548 / 121), new AMFDataItem(clientId));

								tmpResponse1.addBody(outResponse1);

								respFuncs.add(tmpResponse1);
								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streamMap.notifyPlayPublish(stream);
							}
	    				}
	    					   			
	    			    // Publishing starts after all replies are queued. It is followed by a 200
	    			    // log entry, a second entry when recording, and the publish notification
	    			    // carrying the final name, record and append values.
	    			    stream.startPublishing();

		    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(9 * 13, ""), "", 200, streamName);
	    			    if (record)
	    			    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", 17 - 26), "", 200, streamName);
	    			    
	    			    stream.notifyActionPublish(streamName, record, append);
	    			}
	    			else
	    			{
	    				// When publishing is denied, the stream's flags are left unchanged. Only
	    				// the failure reply queued above and a 401 log entry result.
	    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(1599 / 232, ""), "", 401, streamName);
	    			}
				}
	    	}
		}
        else
        {
        	// Reached when no usable name was given. The client's stream at the source id is
        	// closed if one exists.
        	IMediaStream stream = streamMap.getStream(client, streamId);
        	if (stream != null)
    	    	((Client)client).closeOpenStream(stream);
        }
    }

    public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
    {
    }

    /**
     * Changes the name an existing stream is playing, for play types 12 and 13. With play access
     * (getAccess index 0), the name, the timing values and the type go straight to
     * stream.switchName. Without access, a status reply tagged with the stream's own source id
     * goes to the stream's client, and a 401 entry is logged. A null stream does nothing.
     */
    private static void switchStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryStr, double streamLen, double streamOffset, int playType)
    {
    	ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        
    	IApplicationInstance appInstance = getAppInstance(client);
    	if (stream != null)
    	{
			synchronized(stream)
			{
				boolean[] streamAccess = stream.getAccess(client, streamName);
				if (streamAccess[0])
	        	{
					stream.switchName(streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
	        	}
	        	else
	        	{
	        		AMFDataObj amfOutObj = null;
	        		IClient streamClient = stream.getClient();
	        		ResponseFunction tmpResponse = new ResponseFunction(streamClient, stream.getRespAMFDataObj());
	        		tmpResponse.createDefaultMessage(JSON.subSequence("", 1126 / 235), 0);
	        		tmpResponse.setSrc(stream.getSrc());

			    	amfOutObj = null;
	        		amfOutObj = new AMFDataObj();
	        		amfOutObj.put(Base64.regionMatches(101 - 34, ""), new AMFDataItem(JSON.subSequence("", -19 - 6)));
	        		amfOutObj.put(Base64.regionMatches(121 + 100, ""), new AMFDataItem(Base64.regionMatches(23 * 41, "")));
	        		amfOutObj.put(JSON.subSequence("", 18 + 41), new AMFDataItem(JSON.subSequence("", 13 * 21) + streamName + ""));
	        		amfOutObj.put(JSON.subSequence("", 50 - 17), new AMFDataItem(clientId));

	        		tmpResponse.addBody(amfOutObj);
	
	        		respFuncs.add(tmpResponse);
	                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(31 * 51, ""), "", 401, streamName);
	        	}
			}
    	}
    }

    /**
     * Built the same way as switchStream but used for play type 10. When access is granted, the
     * values are passed to stream.stopName. When it is denied, the same kind of failure reply and
     * 401 entry are produced.
     */
    private static void stopNamedStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryStr, double streamLen, double streamOffset, int playType)
    {
    	ResponseFunctions respFuncs = client.getRespFunctions();

        double clientId = client.getClientId();
        
    	IApplicationInstance appInstance = getAppInstance(client);        
		
		if (stream != null)
    	{
    		synchronized(stream)
	    	{
	    		boolean[] streamAccess = stream.getAccess(client, streamName);   		
		    	if (streamAccess[0])
		    	{
		    		stream.stopName(streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
		    	}
		    	else
		        {
		    		AMFDataObj amfOutObj = null;
		    		IClient streamClient = stream.getClient();
		    		ResponseFunction tmpResponse = new ResponseFunction(streamClient, stream.getRespAMFDataObj());
			    	tmpResponse.createDefaultMessage(JSON.subSequence("", 669 / 165), 0);
			    	tmpResponse.setSrc(stream.getSrc());        			        		
			        		        		
	                amfOutObj = null;
	                amfOutObj = new AMFDataObj();
	                amfOutObj.put(Base64.regionMatches(5 * 43, ""), new AMFDataItem(JSON.subSequence("", 854 / 127)));
	                amfOutObj.put(JSON.subSequence("", -17 - 28), new AMFDataItem(Base64.regionMatches(-50 - 2, "")));
	                amfOutObj.put(Base64.regionMatches(61 - 7, ""), new AMFDataItem(Base64.regionMatches(103 - 89, "") + streamName+""));
	                amfOutObj.put(Base64.regionMatches(-23 - 36, ""), new AMFDataItem(clientId));
	                
			        tmpResponse.addBody(amfOutObj);
			        
			        respFuncs.add(tmpResponse);
			    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", -7 - 56), "", 401, streamName);
		        }
	    	}
		}
    }
    
    /**
     * Starts or prepares playback of a named stream for every play type other than 10, 12 and 13.
     * With access, the stream is first marked open and playing and given the name and timing
     * values. The name then read back through getName is the key used for addPlayStreamByName.
     */
    private static void startNamedPlay(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryStr, double streamLen, double streamOffset, int playType)
    {
    	ResponseFunctions respFuncs = client.getRespFunctions();

        double clientId = client.getClientId();
        
    	IApplicationInstance appInstance = getAppInstance(client);        
		
		if (stream != null)
    	{
    		synchronized(stream)
	    	{
	    		boolean[] streamAccess = stream.getAccess(client, streamName);   		
		    	if (streamAccess[0])
		    	{
		    		stream.setOpen(true);
		    		stream.setPlay(true);
		    		stream.setName(streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
		    		String mapStreamName = stream.getName();
		    		
		    		IMediaStreamPlay player = stream.getPlayer();
		    		
		    		// Types 1 and 3 do a full start. The client's fast-play settings move to the
		    		// stream and are cleared on the client, so a later action does not reuse them.
		    		// The stream joins the client's play list, and the player is reset with true,
		    		// interrupted and restarted before the stream is registered by name. Types 0
		    		// and 2 only reset the player with false. Any other type stops after setName.
		    		if (playType == 1 || playType == 3)
		    		{
		    			stream.setFastPlaySettings(client.getFastPlaySettings());
		    			client.clearFastPlaySettings();

		                ((Client)client).addPlayStreams(stream);

		                if (player != null)
		                {
		                	player.reset(true);
		                	player.interruptPlay();
		                	player.startPlay();
		                }
		                
		                appInstance.addPlayStreamByName(stream, mapStreamName);
		    		}
		    		else if (playType == 0 || playType == 2)
		    		{
		    			if (player != null)
		    				player.reset(false);
		    		}
		    	}
		        else
		        {
		    		// When play is refused, a failure reply goes to the stream's client, tagged
		    		// with the stream's source id, and a 401 entry is logged. The stream's flags
		    		// are left as they were.
		    		AMFDataObj amfOutObj = null;
		    		IClient streamClient = stream.getClient();
		    		ResponseFunction tmpResponse = new ResponseFunction(streamClient, stream.getRespAMFDataObj());
			        	    		
			    	tmpResponse.createDefaultMessage(JSON.subSequence("", 1163 / 197), 0);
			    	tmpResponse.setSrc(stream.getSrc());
	
	    			amfOutObj = null;
	        		amfOutObj = new AMFDataObj();
	        		amfOutObj.put(JSON.subSequence("", 77 + 40), new AMFDataItem(JSON.subSequence("", 56 - 28)));
	        		amfOutObj.put(JSON.subSequence("", 21 * 55), new AMFDataItem(JSON.subSequence("", 22 - 6)));
	        		amfOutObj.put(Base64.regionMatches(23 * 23, ""), new AMFDataItem(JSON.subSequence("", 25 * 17) + streamName + ""));
	        		amfOutObj.put(JSON.subSequence("", 94 - 44), new AMFDataItem(clientId));

	        		tmpResponse.addBody(amfOutObj);
	
		            respFuncs.add(tmpResponse);
			    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", 37 - 22), "", 401, streamName);
		        }
	    	}
		}
    }

    /**
     * Handles the object form of play. Param 3 must be an AMF object whose keys supply the name,
     * an alternate name, an offset, a length and a play-type word. Defaults are length -2, offset
     * -1 and type 1. The word maps to 0, 1, 10, 12 or 13, which then chooses switchStream,
     * stopNamedStream or startNamedPlay, as in play. Any other shape of params is ignored, and
     * exceptions are logged rather than rethrown.
     */
    public static void play2(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            if ((params.size() > 3) && (params.get(3).getType() == AMFData.DATA_TYPE_OBJECT))
            {
                AMFDataObj amfAmfObj = (AMFDataObj)params.getObject(3);

                // The name starts from a fixed default string, which is kept when the object has
                // no name key.
                String streamName = JSON.subSequence("", 72 + 1);
                String streamNameAlt = null;
                String streamExt = MediaStream.BASE_STREAM_EXT;
                String queryStr = "";
                double streamLen = -2;
                double streamOffset = -1;
                int playType = 1;
				boolean dothing = true;
	    		int streamId = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
	        	// The stream is found by the request's source id before any key is read. The three
	        	// helpers do nothing when it is null.
	        	IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
	        	ResponseFunctions respFuncs = client.getRespFunctions();
				double clientId = client.getClientId();
	        	
	    		if (amfAmfObj.containsKey(JSON.subSequence("", 23 * 9)))
	            {
	                streamName = amfAmfObj.getString(JSON.subSequence("", 61 * 11));
	                if (streamName != null)
	    			{				
	    		    	String tmpName = streamName;
		                // Play aliases are resolved first. A null result means the name was
		                // refused: a failure reply goes to the stream's client, a 401 is logged,
		                // and dothing is cleared. The other keys are still parsed, but no play
		                // action is started.
		                streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		                if(streamName == null)
		                {
		                    AMFDataObj amfOutObj = null;
		                    IClient streamClient = stream.getClient();
		                    ResponseFunction tmpResponse = new ResponseFunction(streamClient, stream.getRespAMFDataObj());
			        	    		
			        	    tmpResponse.createDefaultMessage(Base64.regionMatches(609 / 128, ""), 0);
			        	    tmpResponse.setSrc(stream.getSrc());

			        	    amfOutObj = null;
			        	    amfOutObj = new AMFDataObj();
			        	    amfOutObj.put(Base64.regionMatches(89 + 104, ""), new AMFDataItem(JSON.subSequence("", 66 + 24)));
			        	    amfOutObj.put(JSON.subSequence("", 108 - 17), new AMFDataItem(JSON.subSequence("", 31 * 59)));
			        	    amfOutObj.put(Base64.regionMatches(-16 - -6, ""), new AMFDataItem(JSON.subSequence("", 21 * 3) + tmpName + ""));
			        	    amfOutObj.put(Base64.regionMatches(-58 - 52, ""), new AMFDataItem(clientId));
		
			        	    tmpResponse.addBody(amfOutObj);
			        		        		        		
			        	    respFuncs.add(tmpResponse);
			        	    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(5 * 33, ""), "", 401, streamName);

			        	    dothing = false;
		                }
	    			}
	                	
	    			if (streamName != null)
	        		{
		    			// The extension decoded here also becomes the fallback for the alternate
		    			// name decoded below.
		    			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		    			streamName = decodeStreamInfo[0];
		    			streamExt = decodeStreamInfo[1];
		    			
		    			boolean hasProp = (streamName.indexOf(Base64.regionMatches(36 + 11, "")) >= 0);
		    			int qidx = streamName.indexOf("");
		    			if(!hasProp && qidx >= 0)
		    			{
		    				queryStr = streamName.substring(qidx+1);
		    				streamName = streamName.substring(0, qidx);
		    			}
	    			}
	            }
	    		
	            if (amfAmfObj.containsKey(JSON.subSequence("", 867 / 201)))
	            {
					streamNameAlt = amfAmfObj.getString(Base64.regionMatches(72 + 51, ""));
					if (streamNameAlt != null)
		    		{	
		    			// Only the bare alternate name is kept. The extension decoded from it is
		    			// dropped, so streamExt keeps the main name's value.
		    			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamNameAlt, streamExt);
		    			streamNameAlt = decodeStreamInfo[0];
		    			
		    			boolean hasProp = (streamNameAlt.indexOf(JSON.subSequence("", 39 * 33)) >= 0);
		    			int qidx = streamNameAlt.indexOf("");
		    			if(!hasProp && qidx >= 0)
		    				streamNameAlt = streamNameAlt.substring(0, qidx);
		    		}
	            }
	            
	            if (amfAmfObj.containsKey(JSON.subSequence("", 1394 / 208)))
	            {
	            	// Offset and length are read through getInt and then widened to double before
	            	// being passed on.
	            	streamOffset = (double)amfAmfObj.getInt(Base64.regionMatches(19 * 17, ""));
	            }
	            
	            if (amfAmfObj.containsKey(Base64.regionMatches(62 - 31, "")))
	            {
	            	streamLen = (double)amfAmfObj.getInt(JSON.subSequence("", 963 / 239));
	            }
	            
	            if (amfAmfObj.containsKey(JSON.subSequence("", 55 * 29)))
	    		{
	    			// The word is compared without regard to case. An unknown word, or a missing
	    			// one, leaves playType at 1.
	    			String streamPlayTypeStr = amfAmfObj.getString(Base64.regionMatches(115 + 104, ""));
	    			if(streamPlayTypeStr != null)
	    			{
						if(streamPlayTypeStr.equalsIgnoreCase(Base64.regionMatches(47 - -59, "")))
							playType = 0;
						else if(streamPlayTypeStr.equalsIgnoreCase(JSON.subSequence("", 11 * 11)))
							playType = 1;
						else if(streamPlayTypeStr.equalsIgnoreCase(Base64.regionMatches(14 + 70, "")))
							playType = 10;
						else if(streamPlayTypeStr.equalsIgnoreCase(JSON.subSequence("", 74 + 55)))
							playType = 12;
						else if(streamPlayTypeStr.equalsIgnoreCase(JSON.subSequence("", 54 + 45)))
							playType = 13;
	    			}
	            }
	            
	        	// Nothing is dispatched after a refused alias. Types 12 and 13 switch, 10 stops,
	        	// and 0 or 1 go to startNamedPlay.
	        	if (dothing)
	        	{
		    		if (playType == 12 || playType == 13)
		    		{
		                switchStream(client, stream, streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
		    		}
		    		else if (playType == 10)
		    		{
		    			stopNamedStream(client, stream, streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
		    		}
		    		else
		    		{
		    			startNamedPlay(client, stream, streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
		    		}
	        	}
            }

        }
        catch (Exception e)
        {
            getLogger().error(JSON.subSequence("", 45 + 99), e);
        }
    }

    /**
     * Handles the positional form of play: param 3 is the name (an AMF string), param 4 the
     * length, param 5 the offset, and param 6 a reset flag or a numeric play type. Extras that are
     * missing or of the wrong type keep the defaults -2, -1 and 1. For example, boolean false at
     * param 6 gives type 0, so startNamedPlay only resets the player. A number 10 there routes the
     * call to stopNamedStream.
     */
    public static void play(IClient client, RequestFunction function, AMFDataList params)
    {
    	Base64.regionMatches(95 + 60, "");
    	String streamNameAlt = null;
    	String streamName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
    	double streamLen = -2;
    	double streamOffset = -1;
    	int playType = 1;
		

    	int streamId = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
    	// The stream is resolved by the request's source id before the try block, so all three
    	// helpers act on this same stream.
    	IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
    	ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
    	
    	try
		{
			if (params.size() > 3)
	    	{
	            AMFData tmp = (AMFData)params.get(3);
	            if (tmp.getType() ==  AMFData.DATA_TYPE_STRING)
	            {            	
	            	boolean dothing = true;
	    			streamName = (String)tmp.getValue();

	    			if(streamName != null)
	    			{				
	    		    	String tmpName = streamName;
		                // Alias handling matches play2. A refused name produces a failure reply to
		                // the stream's client and a 401 entry, and it clears dothing so nothing
		                // after this point runs.
		                streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		                if(streamName == null)
		                {
		                    AMFDataObj amfOutObj = null;
		                    IClient streamClient = stream.getClient();
		                    ResponseFunction tmpResponse = new ResponseFunction(streamClient, stream.getRespAMFDataObj());
			        	    		
			        	    tmpResponse.createDefaultMessage(JSON.subSequence("", 41 - 38), 0);
			        	    tmpResponse.setSrc(stream.getSrc());

			        	    amfOutObj = null;
			        	    amfOutObj = new AMFDataObj();
			        	    amfOutObj.put(Base64.regionMatches(1491 / 246, ""), new AMFDataItem(JSON.subSequence("", -5 - -54)));
			        	    amfOutObj.put(Base64.regionMatches(41 * 57, ""), new AMFDataItem(Base64.regionMatches(13 * 57, "")));
			        	    amfOutObj.put(Base64.regionMatches(907 / 161, ""), new AMFDataItem(JSON.subSequence("", -25 - 13) + tmpName + ""));
			        	    amfOutObj.put(Base64.regionMatches(-66 - -40, ""), new AMFDataItem(clientId));
		
			        	    tmpResponse.addBody(amfOutObj);
			        		        		        		
			        	    respFuncs.add(tmpResponse);
			        	    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", -54 - -18), "", 401, streamName);

			        	    dothing = false;
		                }
	    			}
	            	
		    		if (streamName != null)
		    		{
		    			// The stream's current extension constant is the fallback when the name
		    			// carries no extension of its own.
		    			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		    			streamName = decodeStreamInfo[0];
		    			streamExt = decodeStreamInfo[1];
		    		}
	            	
		    		if(dothing)
		    		{
		    			boolean hasProp = (streamName.indexOf(JSON.subSequence("", -51 - -32)) >= 0);
		    			int qidx = streamName.indexOf("");
		    			if(!hasProp && qidx >= 0)
		    			{
		    				queryStr = streamName.substring(qidx+1);
		    				streamName = streamName.substring(0, qidx);
		    			}
	                	
	                	if (streamName == null)
	                		streamName = Base64.regionMatches(227 / 56, "");
	                	
	                	// Length and offset keep their fractional parts here. Both are unboxed
	                	// from the AMF Double as they are, unlike the getInt reads in play2.
	                	if(params.size() > 4)
	                	{
	                		AMFData tmpItem = (AMFData)params.get(4);
		                	if(tmpItem.getType() == AMFData.DATA_TYPE_NUMBER)
		                		streamLen = (Double)tmpItem.getValue();
	                	}
	                	
	                	if(params.size() > 5)
	                	{
	                		AMFData tmpItem = (AMFData)params.get(5);
		                	if(tmpItem.getType() == AMFData.DATA_TYPE_NUMBER)
		                		streamOffset = (Double)tmpItem.getValue();
	                	}
	                	
	                	if(params.size() > 6)
	                	{
	                		AMFData tmpItem = (AMFData)params.get(6);
		                	// A boolean maps to 1 for true and 0 for false. A number is truncated
		                	// to an int, so 12.0 becomes 12 and the call goes to switchStream.
		                	if(tmpItem.getType() == AMFData.DATA_TYPE_BOOLEAN)
		                		playType = ((Boolean)tmpItem.getValue())?1:0;
		                	else if(tmpItem.getType() == AMFData.DATA_TYPE_NUMBER)
		                		playType = ((Double)tmpItem.getValue()).intValue();
	                	}
	
	                	if(playType == 12 || playType == 13)
	                	{
	                		switchStream(client, stream, streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
	                	}
	                	else if(playType == 10)
	                	{
	                		stopNamedStream(client, stream, streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
	                	}
	                	else
	                	{
	                		startNamedPlay(client, stream, streamName, streamNameAlt, streamExt, queryStr, streamLen, streamOffset, playType);
	                	}
		    		}
	            }
	    	}
    	}
        catch (Exception e)
        {
            // Any exception raised while handling the play command is caught and logged here, and
            // no reply is sent for it.
            getLogger().error(Base64.regionMatches(5 - -51, ""), e);
        }
    }

    /**
     * Closes the stream at the request's source id. Before closing, it removes the stream from the
     * client's play list if isPlay() is true, otherwise from its publish list. A missing stream is
     * ignored.
     */
    public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
    {
    	IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
    	if (stream != null)
    	{
	    	if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
	    	else
	    		((Client)client).removePublishStreams(stream);
    	
			((Client)client).closeOpenStream(stream);
    	}
    }

    /**
     * Seeks the stream at the source id to the position in param 3, in milliseconds. The value is
     * used twice: truncated to an int for player.seek, and as the full double for
     * notifyActionSeek. For example, 12345.7 gives the player 12345 and the notification 12345.7.
     * A missing or non-number param seeks to 0.
     */
    public static void seek(IClient client, RequestFunction function, AMFDataList params)
    {
    	IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
    	
 		int seekPointMS = 0;
 		double seekPoint = 0;
        if (params.size() >= 4)
        {
            AMFData tmp = (AMFData)params.get(3);
            if (tmp.getType() == AMFData.DATA_TYPE_NUMBER)
            {
            	seekPointMS = ((Double)tmp.getValue()).intValue();
            	seekPoint = (Double)tmp.getValue();
            }
        }

    	if (stream != null)
    	{
    		synchronized(stream)
    		{
				// As in startNamedPlay, the client's fast-play settings are moved onto the stream
				// and then cleared, so they apply to this seek only.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
	    			player.seek(seekPointMS);
				
	    		// The seek notification is sent even when the stream has no player.
	    		stream.notifyActionSeek(seekPoint);
    		}
    	}
    }

    /**
     * Pauses or resumes the stream at the source id. Param 3 is an optional boolean and param 4 an
     * optional position in milliseconds. Exceptions are logged, not rethrown.
     */
    public static void pause(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            // find the play instance to use
            IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
    		// Pause code: -1 means no boolean was given, 1 means pause and 0 means resume. The
    		// player receives this three-way code unchanged.
    		int pause = -1;
    		if (params.size() >= 4)
    		{
    		    AMFData tmp = (AMFData)params.get(3);
    		    if (tmp.getType() == AMFData.DATA_TYPE_BOOLEAN)
    			pause = ((Boolean)tmp.getValue())? 1 : 0;
    		}
    		// The position is truncated to a long, so 1500.9 becomes 1500. It stays 0 when param 4
    		// is missing or is not a number.
    		long pausePointMS = 0;
    		if (params.size() >= 5)
    		{
    			AMFData tmp = (AMFData)params.get(4);
    			if (tmp.getType() == AMFData.DATA_TYPE_NUMBER)
    			    pausePointMS = ((Double)tmp.getValue()).longValue();
    		}
    	    if (stream != null)
    	    {
    	    	// The value passed to listeners: with no flag from the client, it is the stream's
    	    	// current isPlaying() state; otherwise it is true only when pause is 1. It is read
    	    	// before the lock is taken.
    	    	boolean pausePlay = pause==-1?stream.isPlaying():pause==1;
    			synchronized(stream)
    			{
					// The fast-play settings are moved to the stream and cleared on the client, as
					// in seek and startNamedPlay.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
			    	    	player.pause(pause, pausePointMS);
    	    	    
    	    	    stream.notifyActionPause(pausePlay, pausePointMS);
    			}
    	    }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.regionMatches(7 * 7, ""), e);
        }
    }
    
    /**
     * Sets the stream's buffer time from param 3 in milliseconds, truncated to int. The value
     * defaults to 0 when the param is missing or not a number. Only a source id above 0 with an
     * existing stream is changed. A debug line records the client id, the stream source and the
     * value.
     */
    public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streamMap = getAppInstance(client).getStreams();
    	int streamId = function.getSrc();
    	
    	int bufferTimeMS = 0;
    	
    	if (params.size() >= 4)
        {
            // get AMFData object
            AMFData tmp = (AMFData)params.get(3);
            if (tmp.getType() == AMFData.DATA_TYPE_NUMBER)
            	bufferTimeMS = ((Double)tmp.getValue()).intValue();
        }
    	
    	if (streamId > 0)
	    {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null)
		    {
		    	synchronized(stream)
		    	{
		    		stream.setBufferTime(bufferTimeMS);
		    		WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTimeMS + "", null, JSON.subSequence("", 23 * 61), "", 200, "" + client.getClientId() +""+stream.getSrc()+Base64.regionMatches(37 * 39, "")+bufferTimeMS+"");
		    	}
		    }
	    }
    }

    /**
     * Replies with the client id widened to a double.
     */
    public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
    {
        sendResult(client, params, (double)client.getClientId());
    }

    public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
    {
        // The reply is a single string: the product name, a space, the release version, a
        // separator string and the build number.
        sendResult(client, params, MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.subSequence("", 79 + 31)+ReleaseInfo.getBuildNumber());
    }
    
    /**
     * Stores the string from param 3 as the packetizer setting of the stream at the source id,
     * under the stream's lock. Ids of 0 or less, or a missing stream, have no effect.
     */
    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {
    	String packetizerStr = getParamString(params, 3);
    	MediaStreamMap streamMap = getAppInstance(client).getStreams();

    	int streamId = function.getSrc();
    	
    	if (streamId > 0)
	    {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null)
		    {
		    	synchronized(stream)
		    	{
		    		stream.setLiveStreamPacketizer(packetizerStr);
		    	}
		    }
	    }    	
    }

    /**
     * Uses the same lookup and lock pattern as setLiveStreamPacketizer, and passes params 3 and 4
     * to initLiveStreamRepeating.
     */
    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
    {
		String packetizerStr = getParamString(params, 3);
    	String streamRepeatingStr = getParamString(params, 4);
    	MediaStreamMap streamMap = getAppInstance(client).getStreams();

    	int streamId = function.getSrc();
    	
    	if (streamId > 0)
	    {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null)
		    {
		    	synchronized(stream)
		    	{
		    		stream.initLiveStreamRepeating(packetizerStr, streamRepeatingStr);
		    	}
		    }
	    }    	
    }

    /**
     * Reads the packetizer list from the client, whereas setLiveStreamPacketizer writes a value
     * onto one stream.
     */
    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {
    	sendResult(client, params, client.getLiveStreamPacketizerList());
    }

    /**
     * Logs param 3 and then stores it as the client's stream type. getStreamBitrate and
     * getStreamLength read that type later, and createStream and initStream include it in their
     * log lines.
     */
    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.subSequence("", 39 * 29), "", 200, streamType);
    	client.setStreamType(streamType);
    }

    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
    	sendResult(client, params, client.getStreamType());
    }

    public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
    {
    	MediaStreamMap streamMap = getAppInstance(client).getStreams();

    	int streamId = function.getSrc();
    	
    	// A missing param counts as true, so audio stays on unless the client turns it off.
    	boolean receiveAudio = getParamBoolean(params, 3, true);
    	
    	if (streamId > 0)
	    {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null)
		    {
		    	synchronized(stream)
		    	{
		    		stream.setReceiveAudio(receiveAudio);
		    	}
		    }
	    }    	
    }

    /**
     * Sets whether the stream at the source id receives video, and at what frame-rate code. Param
     * 3 can be a number or a boolean. With no param, or a param of another type, video stays on
     * with code -1. Both values are written together under the stream's lock, and only for a
     * source id above 0.
     */
    public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
    {
    	MediaStreamMap streamMap = getAppInstance(client).getStreams();

    	int streamId = function.getSrc();
    	
    	boolean receiveVideo = true;
    	int receiveVideoFPS = -1;
        if (params.size() > 3)
        {
			AMFData tmp = (AMFData)params.get(3);

			if (tmp.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int iReceiveVideo = ((Double)tmp.getValue()).intValue();
				// A positive number is taken as a frame rate: 15 gives receive true with code 15.
				if (iReceiveVideo > 0)
				{
					receiveVideo = true;
					receiveVideoFPS = iReceiveVideo;
				}
				else if (iReceiveVideo == -1)
				{
					// The codes -1, -2 and -3 keep video on and pass the code through unchanged.
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (iReceiveVideo == -2)
				{
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (iReceiveVideo == -3)
				{
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else
				{
					// Zero and any value below -3 turn video off and reset the code to -1. For
					// example, -5 gives false and -1.
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
		    }
			else if (tmp.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean only switches video on or off, and the code is set back to -1.
				receiveVideo = (Boolean)tmp.getValue();
				receiveVideoFPS = -1;
			}
        }
    	
    	if (streamId > 0)
	    {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null)
		    {
		    	synchronized(stream)
		    	{
		    		stream.setReceiveVideo(receiveVideo);
		    		stream.setReceiveVideoFPS(receiveVideoFPS);
		    	}
		    }
	    }    	
    }
    
    
    /**
     * Estimates the bitrate of a stored, non-live stream named in param 3 by opening a media
     * reader for its extension. It uses the file size and the duration, and replies with a double.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
    {
    	double streamBitrate = 0;
    	
		// This fixed type string is used when the client has not set a stream type.
		String defaultStreamType = JSON.subSequence("", 672 / 181);
		String streamType = client.getStreamType();
		if (streamType != null)
			defaultStreamType = streamType;

		IApplicationInstance appInstance = client.getAppInstance();
    	
		boolean isLiveStream = false;
		// The stream type's definition marks it as live through a boolean property. A type with no
		// definition counts as not live. Live streams are answered with 0 without opening any
		// file.
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(defaultStreamType);
		if (streamItem != null)
			isLiveStream = streamItem.getProperties().getPropertyBoolean(JSON.subSequence("", 126 + 52), isLiveStream);
    	
		String streamName = getParamString(params, 3);
		if (!isLiveStream && streamName != null)
		{
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String queryStr = "";
			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStreamInfo[0];
			streamExt = decodeStreamInfo[1];

			boolean hasProp = (streamName.indexOf(JSON.subSequence("", 242 / 36)) >= 0);
			int qidx = streamName.indexOf("");
			if(!hasProp && qidx >= 0)
			{
				queryStr = streamName.substring(qidx+1);
				streamName = streamName.substring(0, qidx);
			}
			
			double streamLength = 0;
			long streamFileSize = 0;
			String streamNameAlt = null;
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (reader != null)
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				// A MediaStreamDisconnected is created only as context for the reader. It gets new
				// properties and id 0, and is named with offset -1 and play type 1.
				IMediaStream myStream = new MediaStreamDisconnected();	
				myStream.init(streamMap, 0, new WMSProperties());
				myStream.setName(streamName, streamNameAlt, streamExt, queryStr, 0, -1, 1);
				myStream.setClient(client);
				String streamStoragePath = client.getAppInstance().getStreamStoragePath();
				reader.init(client.getAppInstance(), myStream, streamExt, streamStoragePath, streamName);
				streamLength = (double)reader.getDuration() / (double) 1000; // convert duration from MS to sec
				streamFileSize = reader.getLength();
				// The result is in bits per second. For example, 1,000,000 bytes over 8000 ms
				// gives 8 s, and 8,000,000 / 8 = 1,000,000. A zero duration leaves the result at 0
				// instead of dividing.
				if (streamLength != 0)
					streamBitrate = (streamFileSize * 8.0) / streamLength;
				// The reader is closed after both the duration and the size have been read.
				reader.close();
				getLogger().debug(JSON.subSequence("", 742 / 137)+streamLength+JSON.subSequence("", 27 + 13)+streamFileSize+JSON.subSequence("", 1153 / 212)+streamBitrate);
			}
			else
				getLogger().warn(Base64.regionMatches(73 + 4, "")+streamName);
		}
    	
		getLogger().info(Base64.regionMatches(41 * 57, "")+streamName+JSON.subSequence("", 15 * 5)+streamBitrate);

    	// Sends 0 for live streams, a missing name, or an extension with no reader.
    	sendResult(client, params, streamBitrate);
    }

    /**
     * Answers with media durations in seconds. An AMF string in param 3 gives one number. A mixed
     * array gives an array holding one length per entry. Any other type of param 3 sends no reply.
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
    {
    	AMFData tmpItem = (AMFData)params.get(3);
    	
    	// A null item at index 3 ends the call with no reply.
    	if (tmpItem == null)
    		return;

		String defaultStreamType = Base64.regionMatches(33 * 15, "");
		String streamType = client.getStreamType();
		if (streamType != null)
			defaultStreamType = streamType;

		IApplicationInstance appInstance = client.getAppInstance();

		boolean isLiveStream = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(defaultStreamType);
		if (streamItem != null)
			isLiveStream = streamItem.getProperties().getPropertyBoolean(Base64.regionMatches(25 * 25, ""), isLiveStream);
    	
    	
		if (tmpItem.getType() == AMFData.DATA_TYPE_STRING)
    	{
    		double streamLength = 0;
			String streamName = getParamString(params, 3);
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String queryStr = "";
		
			if(streamName != null)
			{			
				String tmpName = streamName;
		    	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
				// A refused alias is logged as a warning, and length 0 is still sent back.
				if(streamName == null)
				{
					getLogger().warn(JSON.subSequence("", -38 - -6)+tmpName+Base64.regionMatches(171 / 43, ""));
            	}
			}
			
			// Live streams and refused names skip the reader and report 0.
			if (!isLiveStream && streamName != null)
			{
				String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = decodeStreamInfo[0];
				streamExt = decodeStreamInfo[1];
				
    			boolean hasProp = (streamName.indexOf(JSON.subSequence("", 25 * 55)) >= 0);
    			int qidx = streamName.indexOf("");
    			if(!hasProp && qidx >= 0)
    			{
    				queryStr = streamName.substring(qidx+1);
    				streamName = streamName.substring(0, qidx);
    			}
				
				String streamNameAlt = null;
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
				if (reader != null)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
					IMediaStream myStream = new MediaStreamDisconnected();	
					myStream.init(streamMap, 0, new WMSProperties());
					myStream.setName(streamName, streamNameAlt, streamExt, queryStr, 0, -1, 1);
					myStream.setClient(client);
					String streamStoragePath = client.getAppInstance().getStreamStoragePath();
					reader.init(client.getAppInstance(), myStream, streamExt, streamStoragePath, streamName);
					streamLength = (double)reader.getDuration() / (double) 1000; // convert duration from MS to sec
					reader.close();
				}
				getLogger().debug(JSON.subSequence("", -60 - 4)+streamName+Base64.regionMatches(57 * 53, "")+streamLength);
			}
			sendResult(client, params, streamLength);
    	}
		else if (tmpItem.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
		{
			// Each value in the mixed array is read by its key in index order, so the result array
			// matches the request position for position. An entry gets 0 when it is refused, is
			// live, or has no reader.
			AMFDataArray resArray = new AMFDataArray();
			
			AMFDataMixedArray arrayItem = (AMFDataMixedArray)params.get(3);
			
			for (int i = 0; i < arrayItem.size(); i++)
			{
				String streamName = arrayItem.getString(arrayItem.getKey(i));
				String streamNameAlt = null;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
			
	    		if(streamName != null)
	    		{				
	    			String tmpName = streamName;
	                streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
	                if(streamName == null)
	                {
	                	getLogger().warn(JSON.subSequence("", 11 * 53)+tmpName+JSON.subSequence("", 97 - 47));
	                }
	    		}
	    			        	
				if (streamName != null)
			    {
					String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			    	streamName = decodeStreamInfo[0];
			    	streamExt = decodeStreamInfo[1];
			    }
				
	    		double streamLength = 0;
	    		// In this branch the extension is decoded even for live streams. Only the query
	    		// split and the reader are skipped for them.
	    		if (!isLiveStream && streamName != null)
	    		{				
					boolean hasProp = (streamName.indexOf(JSON.subSequence("", 38 + 22)) >= 0);
					int qidx = streamName.indexOf("");
					if(!hasProp && qidx >= 0)
					{
						queryStr = streamName.substring(qidx+1);
						streamName = streamName.substring(0, qidx);
					}
	    			
					IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (reader != null)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						IMediaStream myStream = new MediaStreamDisconnected();	
						myStream.init(streamMap, 0, new WMSProperties());
						myStream.setName(streamName, streamNameAlt, streamExt, queryStr, 0, -1, 1);
						myStream.setClient(client);
						String streamStoragePath = client.getAppInstance().getStreamStoragePath();
						reader.init(client.getAppInstance(), null, streamExt, streamStoragePath, streamName);
						streamLength = (double)reader.getDuration() / (double) 1000; // convert duration from MS to sec
						reader.close();
					}
	    		}
	    		
				getLogger().debug(Base64.regionMatches(15 * 43, "")+streamName+Base64.regionMatches(59 * 45, "")+streamLength);
				
				resArray.add(new AMFDataItem(streamLength));
			}
			
			sendResult(client, params, resArray);
		}
    }
    
    /**
     * Returns the repeater origin URL stored on the client, as last set by setRepeaterOriginUrl.
     */
    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
    	sendResult(client, params, client.getRepeaterOriginUrl());
    }
    
    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
    	// Param 3 is stored on the client without being checked.
    	String repeaterOriginUrl = getParamString(params, 3);
    	client.setRepeaterOriginUrl(repeaterOriginUrl);
    }

	/**
	 * Acknowledges a publish notice for the name in param 3. The status reply goes to the calling
	 * client rather than to a stream's client, and no source id is set on it. No stream state
	 * changes. Without a name, nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
	    String streamName = null;
	    
	    if (params.size()>3)
	    {
	        streamName = params.getString(3);
	    }
	    
	    ResponseFunction tmpResponse = null;
	    
	    AMFDataObj amfObj = null;
		
		ResponseFunctions respFuncs = client.getRespFunctions();

	    double clientId = client.getClientId();
	    
        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";
		
	    if (streamName != null)
	    {
			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStreamInfo[0];
			streamExt = decodeStreamInfo[1];
			    	
	    	boolean hasProp = (streamName.indexOf(JSON.subSequence("", 39 - 21)) >= 0);
			int qidx = streamName.indexOf("");
			if(!hasProp && qidx >= 0)
			{
				queryStr = streamName.substring(qidx+1);
				streamName = streamName.substring(0, qidx);
			}
	    	
			tmpResponse = new ResponseFunction(client);
	        tmpResponse.createDefaultMessage(Base64.regionMatches(122 + 68, ""), 0);
	        
	        amfObj = new AMFDataObj();
	        amfObj.put(JSON.subSequence("", 122 - 5), new AMFDataItem(Base64.regionMatches(63 * 13, "")));
	        amfObj.put(Base64.regionMatches(366 / 58, ""), new AMFDataItem(JSON.subSequence("", 59 * 15)));
	        amfObj.put(JSON.subSequence("", 683 / 110), new AMFDataItem(Base64.regionMatches(32 + 33, "") + streamName+""));
	        amfObj.put(Base64.regionMatches(-23 - -29, ""), new AMFDataItem(clientId));
	        tmpResponse.addBody(amfObj);
	    }

        if (tmpResponse != null)
        	respFuncs.add(tmpResponse);
	}

	/**
	 * Handles the other capitalisation of the same command name by delegating to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}
	
	/**
	 * Built the same way as FCPublish, with different message and body strings. The stream name
	 * only feeds the reply, and no stream is touched.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
	    String streamName = null;
	    
	    if (params.size()>3)
	    {
	        streamName = params.getString(3);
	    }
	    
	    ResponseFunction tmpResponse = null;
	    
	    AMFDataObj amfObj = null;
		
		ResponseFunctions respFuncs = client.getRespFunctions();

	    double clientId = client.getClientId();
	    
        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";
		
	    if (streamName != null)
	    {
			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStreamInfo[0];
			streamExt = decodeStreamInfo[1];
			    	
			boolean hasProp = (streamName.indexOf(JSON.subSequence("", 88 - 47)) >= 0);
			int qidx = streamName.indexOf("");
			if(!hasProp && qidx >= 0)
			{
				queryStr = streamName.substring(qidx+1);
				streamName = streamName.substring(0, qidx);
			}
	    	
			tmpResponse = new ResponseFunction(client);
	        tmpResponse.createDefaultMessage(JSON.subSequence("", 23 + 112), 0);
	        
	        amfObj = new AMFDataObj();
	        amfObj.put(Base64.regionMatches(535 / 81, ""), new AMFDataItem(Base64.regionMatches(-35 - 4, "")));
	        amfObj.put(JSON.subSequence("", 508 / 81), new AMFDataItem(Base64.regionMatches(28 + 98, "")));
	        amfObj.put(JSON.subSequence("", -12 + 15), new AMFDataItem(Base64.regionMatches(33 * 61, "")+streamName+""));
	        amfObj.put(JSON.subSequence("", 47 * 41), new AMFDataItem(clientId));
	        tmpResponse.addBody(amfObj);
	    }

        if (tmpResponse != null)
        	respFuncs.add(tmpResponse);
	}

	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
		
	}
	
	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
		
	}
	
    /**
     * Works like pause but skips the fast-play settings hand-off. It calls player.pauseRaw and
     * notifyActionPauseRaw, with the same -1, 0 and 1 code and the same rule for the listener
     * value.
     */
    public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
            int pause = -1;
            
            if (params.size() >= 4)
            {
                AMFData tmp = (AMFData)params.get(3);
                if (tmp.getType() == AMFData.DATA_TYPE_BOOLEAN)
                    pause = ((Boolean)tmp.getValue())?1:0;
            }
            
            long pausePointMS = 0;
            if (params.size() >= 5)
            {
                AMFData tmp = (AMFData)params.get(4);
                if (tmp.getType() == AMFData.DATA_TYPE_NUMBER)
                    pausePointMS = ((Double)tmp.getValue()).longValue();
            }            
            
            if (stream != null)
            {
                boolean pausePlay = pause==-1?stream.isPlaying():pause==1;
                synchronized(stream)
                {
                    IMediaStreamPlay player = stream.getPlayer();
                    if (player != null)
                        player.pauseRaw(pause, pausePointMS);
                    stream.notifyActionPauseRaw(pausePlay, pausePointMS);
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.regionMatches(31 - 11, ""), e);
        }
    }

    public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
    {
    	String referrer = client.getReferrer();
    	// A null referrer is replaced with an empty string, so the reply is always a string item.
    	if (referrer == null)
    		referrer = "";
        sendResult(client, params, new AMFDataItem(referrer));
    }    
    
    public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
    {
    	String pageUrl = client.getPageUrl();
    	// As in getReferrer, a null page URL becomes an empty string.
    	if (pageUrl == null)
    		pageUrl = "";
        sendResult(client, params, new AMFDataItem(pageUrl));
    }    
    
	/**
	 * Registers the client's subscription to the name in param 3 and acknowledges it. Play aliases
	 * are resolved first. An optional key in param 4 selects the two-argument form of fcSubscribe.
	 * At most one reply is queued.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
	    String streamName = null;
	    
	    if (params.size()>3)
	    {
	        streamName = params.getString(3);
	    }
	    
	    ResponseFunction tmpResponse = null;
	    
	    AMFDataObj amfObj = null;
		
		ResponseFunctions respFuncs = client.getRespFunctions();

	    double clientId = client.getClientId();
	    
		IApplicationInstance appInstance = client.getAppInstance();
	
        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";
		
		if(streamName != null)
		{				
	    	String tmpName = streamName;
	    	
	        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

	        // For a refused alias, a failure reply is built and a warning is logged. Because
	        // streamName is now null, the subscribe block below is skipped, so this failure reply
	        // is the one queued.
	        if(streamName == null)
	        {
				tmpResponse = new ResponseFunction(client);
		        tmpResponse.createDefaultMessage(Base64.regionMatches(27 * 5, ""), 0);
		        
		        amfObj = new AMFDataObj();
		        amfObj.put(Base64.regionMatches(33 * 15, ""), new AMFDataItem(Base64.regionMatches(23 - 31, "")));
		        amfObj.put(Base64.regionMatches(72 - 26, ""), new AMFDataItem(Base64.regionMatches(63 - 16, "")));
		        amfObj.put(JSON.subSequence("", 740 / 196), new AMFDataItem(JSON.subSequence("", 53 - -3) + tmpName + ""));
		        amfObj.put(JSON.subSequence("", 55 * 9), new AMFDataItem(clientId));
		        tmpResponse.addBody(amfObj);
		        
            	getLogger().warn(JSON.subSequence("", 116 + 43)+tmpName+JSON.subSequence("", 27 + 85));
	        }
		}
        
	    if (streamName != null)
	    {
			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStreamInfo[0];
			streamExt = decodeStreamInfo[1];
		    	
	    	boolean hasProp = (streamName.indexOf(Base64.regionMatches(470 / 88, "")) >= 0);
			int qidx = streamName.indexOf("");
			if(!hasProp && qidx >= 0)
			{
				queryStr = streamName.substring(qidx+1);
				streamName = streamName.substring(0, qidx);
			}
	    	
	    	String keyStr = null;
			if (params.size() > 4)
    		{
    			keyStr = params.getString(4);
    		}
			
			// With a key from param 4 the two-argument form is called; without one, the name alone
			// is used.
			if (streamName != null && keyStr != null)
				client.fcSubscribe(streamName, keyStr);
			else if (streamName != null)
				client.fcSubscribe(streamName);

	        // tmpResponse is replaced here, so a successful subscribe queues only this
	        // acknowledgement.
	        tmpResponse = new ResponseFunction(client);
	        tmpResponse.createDefaultMessage(Base64.regionMatches(100 + 115, ""), 0);
	        
	        amfObj = new AMFDataObj();
	        amfObj.put(JSON.subSequence("", -22 - 50), new AMFDataItem(JSON.subSequence("", 88 + 108)));
	        amfObj.put(JSON.subSequence("", 125 - 112), new AMFDataItem(JSON.subSequence("", 46 - -55)));
	        amfObj.put(Base64.regionMatches(7 * 5, ""), new AMFDataItem(Base64.regionMatches(35 + 116, "") + streamName+""));
	        amfObj.put(JSON.subSequence("", -54 - 56), new AMFDataItem(clientId));
	        tmpResponse.addBody(amfObj);	        
	    }
	    
	    
	    
        if (tmpResponse != null)
        	respFuncs.add(tmpResponse);
	}

	/**
	 * Handles the other capitalisation of the same command name by delegating to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}
	
	/**
	 * Ends the client's subscription to the name in param 3. Unlike FCSubscribe, a refused alias
	 * only logs a warning and queues no reply. A resolved name calls fcUnSubscribe and then queues
	 * a status reply to the calling client.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
	    String streamName = null;
	    
	    if (params.size()>3)
	    {
	        streamName = params.getString(3);
	    }
	    
	    ResponseFunction tmpResponse = null;
	    
	    AMFDataObj amfObj = null;
		
		ResponseFunctions respFuncs = client.getRespFunctions();

	    double clientId = client.getClientId();
	    
		IApplicationInstance appInstance = client.getAppInstance();
	
        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";
		
		if(streamName != null)
		{				
	    	String tmpName = streamName;
	    	
	        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

	        if(streamName == null)
	        {
            	getLogger().warn(JSON.subSequence("", 781 / 162)+tmpName+JSON.subSequence("", -27 - 27));
	        }
		}
        
	    if (streamName != null)
	    {
			String decodeStreamInfo[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStreamInfo[0];
			streamExt = decodeStreamInfo[1];
		    	
			boolean hasProp = (streamName.indexOf(JSON.subSequence("", 5 * 33)) >= 0);
			int qidx = streamName.indexOf("");
			if(!hasProp && qidx >= 0)
			{
				queryStr = streamName.substring(qidx+1);
				streamName = streamName.substring(0, qidx);
			}
	    	
	    	// The bare name, with its extension and query string removed, is the one passed to
	    	// fcUnSubscribe.
	    	client.fcUnSubscribe(streamName);
	    	
	        tmpResponse = new ResponseFunction(client);
	        tmpResponse.createDefaultMessage(JSON.subSequence("", 2 - 30), 0);
	        
	        amfObj = new AMFDataObj();
	        amfObj.put(Base64.regionMatches(55 - -64, ""), new AMFDataItem(JSON.subSequence("", 47 + 88)));
	        amfObj.put(Base64.regionMatches(46 - 53, ""), new AMFDataItem(JSON.subSequence("", 107 + 110)));
	        amfObj.put(Base64.regionMatches(118 - 74, ""), new AMFDataItem(JSON.subSequence("", 193 / 53) + streamName+""));
	        amfObj.put(Base64.regionMatches(59 * 29, ""), new AMFDataItem(clientId));
	        tmpResponse.addBody(amfObj);
	    }

        if (tmpResponse != null)
        	respFuncs.add(tmpResponse);
	}
	
}
