/*
 * Serves a stored media file as a series of chunks. init wraps the named stream in a disconnected
 * stream object and reads key settings from properties. open obtains a format-specific reader for
 * the file. indexFile has that reader build the chunk index and then attaches encryption details
 * to each index item, and fillChunk asks the reader for a chunk's data and encrypts it. The
 * expected order is init, open, indexFile, then any number of fillChunk calls, with close
 * releasing the reader, which is shared state read and written only under mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set by open only when the factory's reader implements IMediaReaderCupertino. It is null
	 * before open, after a successful close, or when open failed, and then indexFile and fillChunk
	 * skip the reader.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object mediaReaderLock = new Object();
	private String keyPrefix = null;
	private String keyUrlPrefix = null;
	/**
	 * Audio-only renditions get their own header and footer frame sets. fillChunk and
	 * getID3Bitrate pick the audio pair for those renditions and the main pair for all others.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When true, encryption details come from the module callbacks instead of the key prefix or
	 * the per-stream lookup.
	 */
	private boolean encryptionEnabled = false;
	private String clientId = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long timecode, boolean forceRebuild)
	{
		boolean isAudioOnly = rendition.isAudioOnly();
		boolean isVideoOnly = rendition.isVideoOnly();
		boolean isKeyFrameOnly = rendition.isKeyFrameOnly();

		HTTPStreamerApplicationContextCupertinoStreamer ctx = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext);

		ctx.notifyVODListenerOnFillChunkStart(this, indexItem, chunk, rendition);
		
		// These locals shadow the fields, so the rest of the method uses the frame set that
		// matches this rendition.
		ID3Frames id3FramesHeader = isAudioOnly ? id3FramesHeaderAudio : this.id3FramesHeader;
		ID3Frames id3FramesFooter = isAudioOnly ? id3FramesFooterAudio : this.id3FramesFooter;

		// The item's info was assigned in indexFile. If it is null, no encryptor is created and
		// the chunk is filled without one.
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		ICupertinoEncryptor encryptor = null;
		if (encInfo != null)
		{
			// With module-driven encryption, the callback may adjust the item's info for this
			// playlist chunk index before the encryptor is built from it. The last argument is 6
			// for key-frame-only renditions and 3 otherwise.
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndexForPlaylist(), isKeyFrameOnly ? 6 : 3);
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		}
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, chunk, rendition, timecode, id3FramesHeader, id3FramesFooter, encryptor, forceRebuild);
		}

		// A chunk encryptor works on the whole chunk after the reader has filled it. Any other
		// encryptor was only handed to the reader during the fill.
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}

		if (encryptor != null)
			encryptor.close();

		// The end notification comes after encryption, so listeners see the final chunk data.
		ctx.notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, rendition);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSession, String query, String streamExt, String streamName, long startTime, long endTime, long duration, TimedTextRequest timedTextRequest, String playlistName)
	{
		super.init(httpStreamerApplicationContext, httpSession, query, streamExt, streamName, startTime, endTime, duration, timedTextRequest, playlistName);

        MediaStreamMap streams = appInstance.getStreams();
		// The disconnected stream is registered against the instance's stream map with fresh
		// properties, named from the request and tied to the session. open later reaches the app
		// instance and the media readers through it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		clientId = query;
		
		WMSProperties props = httpStreamerApplicationContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each setting is read first from the streamer context properties and then from the
		// application instance properties, and each call uses the previous value as its default.
		// An instance value therefore overrides a context value, and the field's initial value
		// applies when neither is set.
		keyPrefix = props.getPropertyStr(Base64.regionMatches(27 * 41, ""), keyPrefix);
		keyPrefix = appInstanceProps.getPropertyStr(JSON.subSequence("", 29 * 27), keyPrefix);
		keyUrlPrefix = props.getPropertyStr(Base64.regionMatches(88 + 35, ""), keyUrlPrefix);
		keyUrlPrefix = appInstanceProps.getPropertyStr(Base64.regionMatches(32 - 43, ""), keyUrlPrefix);
		encryptionEnabled = props.getPropertyBoolean(JSON.subSequence("", 56 - 32), encryptionEnabled);
		encryptionEnabled = appInstanceProps.getPropertyBoolean(Base64.regionMatches(60 + 98, ""), encryptionEnabled);
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Runs before the bitrate, codec and item fields below are read.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
        String streamFullName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

        TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
        // Source info is passed on only for bitrates above zero, so an absent track does not
        // overwrite the transcoder's source info.
        if (transcoderVODSession != null)
        {
        	if (audioBitrate > 0)
        		transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
        	if (videoBitrate > 0)
        		transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
        }
		
		// Index-level encryption info comes from one of three sources, tried in order. These are
		// the module callback when encryption is enabled, a context key when a key prefix is set,
		// and otherwise the per-stream lookup.
		if (encryptionEnabled)
		{
			CupertinoEncInfo indexEncInfo = new CupertinoEncInfo();
			// A chunk index of -1 asks for index-wide info, and the result is kept only if the
			// callback made it valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, indexEncInfo, -1, 1);
			
			if (indexEncInfo.isValid())
			{
				indexEncInfo.setEncMethodIfNotSet();
				encInfo = indexEncInfo;
			}

			// The key-frame-only playlist makes its own request with mode 4, so it can carry
			// different info from the main index.
			if (isCreateKeyFrameOnlyPlaylist())
			{
				CupertinoEncInfo indexEncKeyFrameInfo = new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, indexEncKeyFrameInfo, -1, 4);

				if (indexEncKeyFrameInfo.isValid())
				{
					indexEncKeyFrameInfo.setEncMethodIfNotSet();
					encKeyFrameInfo = indexEncKeyFrameInfo;
				}
			}
		}
		else if (keyPrefix != null)
		{
			// When a key exists, the session callback is told of it first. One key and one URL
			// built from the prefix, application, instance, extension and stream name then serve
			// both playlists, and both infos are flagged internal.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				
				String encKeyUrl = keyPrefix;
				if (!encKeyUrl.endsWith(""))
					encKeyUrl += "";

				encKeyUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+httpSession.getStreamExt()+""+httpSession.getStreamName()+JSON.subSequence("", 24 + 96)+Base64.regionMatches(760 / 234, "")+JSON.subSequence("", 21 * 39)+JSON.subSequence("", 39 * 45);
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyUrl);
				encInfo.setInternal(true);
				encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyUrl);
				encKeyFrameInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		// Logs the key and URL in use, or, when either is missing, the method name for methods 100
		// and 101.
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(-46 - 18, "")+streamFullName+JSON.subSequence("", 527 / 111)+encInfo.getEncKey().substring(28)+Base64.regionMatches(693 / 119, "")+encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.subSequence("", 839 / 162)+streamFullName+Base64.regionMatches(-40 - -8, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}

		// Each item starts from the info used by the item before it, and the first starts from the
		// index-level info. When enabled, every callback begins from a fresh copy of the index
		// info, or from empty info. A valid result that differs from the current info replaces it,
		// and otherwise the item reuses the current one. For example, with valid index info and a
		// key changed only for chunk 2, item 2 gets the new info and item 3 switches back to a
		// copy of the index info.
		CupertinoEncInfo lastEncInfo = encInfo;
		long chunkIndex = 0;
		for (IHTTPStreamerCupertinoIndexItem indexItem : items)
		{
			if (encryptionEnabled)
			{
				CupertinoEncInfo indexEncInfo = null;
				if (encInfo == null)
					indexEncInfo = new CupertinoEncInfo();
				else
					indexEncInfo = encInfo.clone();

				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, indexEncInfo, chunkIndex++, 2);
				if (indexEncInfo.isValid() && !indexEncInfo.equals(lastEncInfo))
				{
					indexEncInfo.setEncMethodIfNotSet();
					lastEncInfo = indexEncInfo;
				}
			}

			indexItem.setEncInfo(lastEncInfo);
		}
		
		// The key-frame items follow the same scheme with their own counter, base info and mode 5.
		// They are untouched when no key-frame playlist is created.
		lastEncInfo = encKeyFrameInfo;
		if (isCreateKeyFrameOnlyPlaylist())
		{
			chunkIndex = 0;
			for (IHTTPStreamerCupertinoIndexItem indexItem : itemKeyFrames)
			{
				if (encryptionEnabled)
				{
					CupertinoEncInfo indexEncInfo = null;
					if (encKeyFrameInfo == null)
						indexEncInfo = new CupertinoEncInfo();
					else
						indexEncInfo = encKeyFrameInfo.clone();

					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, indexEncInfo, chunkIndex++, 5);
					if (indexEncInfo.isValid() && !indexEncInfo.equals(lastEncInfo))
					{
						indexEncInfo.setEncMethodIfNotSet();
						lastEncInfo = indexEncInfo;
					}
				}

				indexItem.setEncInfo(lastEncInfo);
			}
		}
	}

	@Override
	public void close()
	{
		// The reader is closed and cleared under the lock, so a fill in progress finishes first.
		// If the reader's close throws, the exception is logged and the field is not cleared.
		super.close();

		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.subSequence("", 1071 / 198), e);
		}
	}

	@Override
	public void open() 
	{
		super.open();
		
		// Calling close here while holding the lock cannot deadlock, because Java monitors are
		// reentrant. It also closes the base class again.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			// The reader is chosen by a format name built from the stream extension, then set up
			// and opened from the application instance's storage path.
			String mediaFormat = streamExt + JSON.subSequence("", 41 - 33);
	        IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaFormat); 
	        if (reader != null)
	        {
	            IApplicationInstance applicationInstance = stream.getStreams().getAppInstance();
	            String storageDir = applicationInstance.getStreamStoragePath();
	            reader.init(applicationInstance, stream, mediaFormat, storageDir, streamName);
	            reader.open(storageDir, streamName);
	            
		        // Only readers implementing IMediaReaderCupertino are kept. Any other reader is
		        // closed at once and an error is logged with the extension and stream name, which
		        // leaves mediaReader null.
		        if (reader instanceof IMediaReaderCupertino)
		        {
		        	synchronized(mediaReaderLock)
		        	{
		        		mediaReader = (IMediaReaderCupertino)reader;
		        	}
		        }
		        else
		        {
		        	reader.close();
		        	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.regionMatches(620 / 132, "")+streamExt+""+streamName);
		        }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.subSequence("", 868 / 145), e);
		}
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		boolean isAudioOnly = rendition.isAudioOnly();
		boolean isVideoOnly = rendition.isVideoOnly();

		int id3Bitrate = 0;

		ID3Frames id3FramesHeader = isAudioOnly ? id3FramesHeaderAudio : this.id3FramesHeader;
		ID3Frames id3FramesFooter = isAudioOnly ? id3FramesFooterAudio : this.id3FramesFooter;

		// Turns the ID3 bytes added to each chunk into a bitrate of bytes × 8 × 1000 /
		// chunkDurationTarget, truncated separately for header and footer. For example, 200 header
		// bytes and 100 footer bytes with a target of 10000 give 160 + 80 = 240. A target of zero
		// or less returns 0.
		if (chunkDurationTarget > 0)
		{
			// The long operands keep the product from overflowing int before the division.
			id3Bitrate += (int)(8L * 1000L * id3FramesHeader.getSize() / chunkDurationTarget);
			id3Bitrate += (int)(8L * 1000L * id3FramesFooter.getSize() / chunkDurationTarget);
		}

		return id3Bitrate;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// Returns the field itself, so frames a caller adds change what later chunk fills and
		// bitrate estimates use.
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

}
