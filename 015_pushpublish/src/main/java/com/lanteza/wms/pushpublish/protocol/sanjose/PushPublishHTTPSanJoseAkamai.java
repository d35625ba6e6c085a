/*
 * Publishes a live stream to an HTTP ingest server as rolling media chunks, plus the manifests and
 * bootstrap data a player needs to find them. createOutputItem takes a snapshot of a packetizer.
 * It picks the chunks newer than the last index already handed out, builds the set-level playlist
 * only while one is pending, and keeps the stream-level playlist only when its text changed.
 * sendOutput then posts these in a fixed order: set-level playlist, each chunk (numbering it in
 * the shared playlistMap), a freshly built abst bootstrap box for the current window, the
 * stream-level playlist, and HTTP deletes for chunks pushed out of the window. playlistLock guards
 * the pending flag and the last stream-level text that link the two calls, and playlistMap is
 * locked whenever its entries are read or changed.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * Sending side for one source stream, and also one member of an adaptive group. The counter fields
 * record posts and acknowledgements per request kind, which disconnect() reports. The bitrate and
 * representation id fields choose the names under which chunks, bootstraps and playlists are
 * stored.
 */
public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
    public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
    public static final String CLASSNAME = "";
    public static final String LIVESTREAMPACKETIZER_NAME = "";
    public static final String HTTPADAPTER_NAME = "";
    public static final String BITRATEKBPSPLACHOLDER = "";
    public static final String STREAMNAMEPLACHOLDER = "";
    public static final String SETLEVELPLAYLISTNAME = "";
    public static final String REPRESENTATIONID = "";
    public static final String STREAMLEVELPLAYLISTNAME = "";
    public static final String BOOTSTRAPURL = "";
    public static final String BOOTSTRAPINFOID = "";
    public static final String MEDIAURLFILENAME = "";
    public static final String CHUNKLISTNAME = "";
    public static final String CHUNKIDPLACEHOLDER = "";
    public static final String CHUNKMEDIANAME = "";
    public static final String TAB1 = "    ";
    public static final String TAB2 = "        ";
    /**
     * Chunk duration target that createOutputItem compares the packetizer against; a packetizer
     * with any other target still works but logs a warning.
     */
    public static final int AKAMAISANJOSECHUNKDURATION = 6000;
	
	/**
	 * Created in connect() and dropped in disconnect(); sendAdaptiveGroupPlaylist takes its retry
	 * count from it, so it must be set before that call.
	 */
	private PushPublishHTTPPusher pusher = null;
    
    private boolean deleteSentChunks = true;    // delete chunk files that dropped out of the playlist window

    private int chunksPosted = 0;           // media chunks sent to server
    private int chunksAcked = 0;            // media chunks acked by server
    private int deletesSent = 0;            // chunk file deletes sent to server
    private int deletesAcked = 0;           // chunk file deletes accepted by server
    private int abstPosts = 0;              // ABST posts sent to server
    private int abstAcked = 0;              // ABST posts acked by server
    private int playlistAPosts = 0;         // F4M setlevel playlist posts
    /**
     * Rises only when the set-level post returns a status from 200 to 299, or a simulated 200 when
     * fakePosts is set, so playlistAPosts minus this is the number of failed posts.
     */
    private int playlistAAcked = 0;
    private int playlistBPosts = 0;         // F4M playlist posts
    private int playlistBAcked = 0;
    /**
     * Only successful posts add to it; playlists add their string length in characters, while
     * chunks and bootstraps add their fragment list size.
     */
    private long bytesSent = 0;             // bytes sent to server
    
    /**
     * Guards playlistPending and lastPlaylistF4M, which createOutputItem, sendOutput and
     * resetNewPacketizer all read or change.
     */
    private Object playlistLock = new Object();
    /**
     * Starts true so the first output carries the set-level playlist; a 2xx on that post clears
     * it, and resetNewPacketizer sets it again.
     */
    private boolean playlistPending = true;
    /**
     * Pre-incremented in buildAbst, so the first bootstrap carries 1 and each later one the next
     * number; resetNewPacketizer does not reset it.
     */
    private int abstSequence = 0;
    
    /**
     * Zero means not yet set: updateBitrate fills bitrate, bitrateText and kbpsText on the first
     * createOutputItem and leaves them alone afterwards.
     */
    private int bitrate = 0;
    private String bitrateText = null;
    private String kbpsText = null;
    
    /**
     * Compared with each freshly built stream-level playlist so unchanged text is not queued
     * again; resetNewPacketizer sets it to null, and equals(null) is false, so the next text is
     * always queued.
     */
    private String lastPlaylistF4M = "";
    
    /**
     * When non-empty, chunk, bootstrap and playlist names are built from this id; otherwise from
     * kbpsText.
     */
    private String representationId = null;
    
    /**
     * Result of one bootstrap build: the box bytes plus the first and last fragment ids written
     * into it, both -1 until a fragment entry is written. buildAbst hands back only the bytes.
     */
    class ABSTData
    {
        byte abst[] = null;
        long firstChunk = -1L;
        long lastChunk = -1L;
    }
    
    /**
     * Refuses construction without a matching license. It derives license text from the server's
     * shared info and throws LicensingException unless that text contains one of two marker
     * strings built from looked-up values. Any exception during the check, for example a missing
     * entry or one of the wrong type, becomes the same LicensingException.
     */
    public PushPublishHTTPSanJoseAkamai() throws LicensingException
    {
        try
        {
            String licenseKey = (String)MediaStreamBase.sinfo.get("");
            String licenseText = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
            if(licenseText.indexOf(Base64.regionMatches(105 + 82, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0
                && licenseText.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.subSequence("", 7 + 105)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
            {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
            return;
        }
        catch(Exception exception)
        {
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }

    /**
     * Sets the cross-session key, the playlist name and the protocol name, then runs the base
     * init. After that, application properties may override the ingest domain suffix, the playback
     * domain and the redundancy-manifest flag. Each read passes the current value as its default,
     * so an absent property keeps it. Because two keys are read into httpIngressDomainSuffix, the
     * second one wins when both are present.
     */
    @Override
    public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
    {
        // The key differs per application context and source stream name; disconnect() looks the
        // shared playlist map up again by this same key.
        playlistCrossName = Base64.regionMatches(41 * 47, "") + appInstance.getContextStr() + "" + srcStreamName;
        playlistName = Base64.regionMatches(-37 - 44, "");
        akamaiProtocolName = Base64.regionMatches(114 + 66, "");
        
        super.init(appInstance, srcStreamName, srcStream, streamConfig, params, debugLog);
        
        WMSProperties wmsProperties = appInstance.getProperties();

        httpIngressDomainSuffix = wmsProperties.getPropertyStr(JSON.subSequence("", 1445 / 235), httpIngressDomainSuffix);
        httpIngressDomainSuffix = wmsProperties.getPropertyStr(JSON.subSequence("", -31 - -64), httpIngressDomainSuffix);
        httpPlaybackDomainOverride = wmsProperties.getPropertyStr(JSON.subSequence("", 25 * 11), httpPlaybackDomainOverride);
        supportRedundancyManifests = wmsProperties.getPropertyBoolean(Base64.regionMatches(23 * 55, ""), supportRedundancyManifests);
    }

    /**
     * Builds the one media element that lists this rendition in the set-level playlist: a URL to
     * its playback chunk list plus its kbps bitrate. Until updateBitrate has run, kbpsText is null
     * and the result is empty. A failure while building the URL is logged and also leaves the
     * result empty, because the buffer is appended only at the end of the try block.
     */
    public String getSetLevelMediaElements()
    {
        String setLevelMediaElements = "";
        if(kbpsText != null)
        {
            final StringBuffer elements = new StringBuffer();

            try
            {
                // The chunk-list path uses the representation id when one is set, otherwise the
                // kbps text, each put in place of its template placeholder.
                final String localChunkListURL = getAkamaiPlaybackChunklistURL(StringUtils.isEmpty(representationId) ? Base64.regionMatches(61 * 41, "").replace(BITRATEKBPSPLACHOLDER, kbpsText) : Base64.regionMatches(17 * 63, "").replace(REPRESENTATIONID, representationId));
                final String urlAttribute = Base64.regionMatches(57 - 40, "") + localChunkListURL + "";
                final String bitrateAttribute = Base64.regionMatches(106 + 42, "") + kbpsText + "";

                elements.append(JSON.subSequence("", 90 + 28) + urlAttribute + bitrateAttribute + Base64.regionMatches(59 * 19, "") + "\n");
            }
            catch (final Exception exp)
            {
                WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 16 + 43), exp);
            }

            setLevelMediaElements = elements.toString();
        }
        
        return setLevelMediaElements;
    }
    
    /**
     * Builds the stream-level manifest body for the packetizer. It writes a bootstrap reference
     * element, then a media element with chunk list, optional resolution and bitrate. When the
     * packetizer has a metadata chunk, that metadata is added as Base64. Any exception is logged
     * and whatever was appended so far is returned, so createOutputItem can receive partial text.
     */
    public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose packetizer)
    {
        final StringBuffer elements = new StringBuffer();
        
        SanJoseTSHolder ts = null;
        byte metaData[] = null;
        int metaOffset = 0;
        int metaLength = 0;
        String text = null;

        try
        {
            ts = packetizer.getMetaDataChunk();
            if(ts != null)
            {
                metaData = ts.getBlock();
                // Skips 11 bytes at the start of the block and drops 15 from its length, so 4
                // bytes are left off the end; a 100-byte block at offset 0 encodes bytes 11 to 95,
                // 85 bytes in all.
                metaOffset = ts.getOffset() + 11;
                metaLength = ts.getLen() - 15;
                int skip = 0;
                if(metaData[metaOffset + skip] == 0)
                    skip++;
            }
            
            // With no metadata chunk, text stays null and the metadata element below is left out.
            if(metaData != null)
                text = Base64.encodeBytes(metaData, metaOffset, metaLength, 8);
            
            int width = 0;
            int height = 0;
            
            // Display size is read from the newest chunk; if it is missing or has no video codec
            // info, width and height stay 0.
            final LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(packetizer.getLastChunkId());
            if(chunk != null)
            {
                final MediaCodecInfoVideo mediaCodeInfoVideo = chunk.getCodecInfoVideo();
                if(mediaCodeInfoVideo != null)
                {
                    width = mediaCodeInfoVideo.getDisplayWidth();
                    height = mediaCodeInfoVideo.getDisplayHeight();
                }
            }

            final String chunkList = StringUtils.isEmpty(representationId) ? Base64.regionMatches(3 * 37, "").replace(BITRATEKBPSPLACHOLDER, kbpsText) : Base64.regionMatches(-58 - 6, "").replace(REPRESENTATIONID, representationId);
            final String chunkListFile = Base64.regionMatches(605 / 134, "") + chunkList + "";
            final String bootStrapId = JSON.subSequence("", 57 * 5);
            // The bootstrap name follows the same rule as the chunk list: representation id when
            // set, otherwise the kbps text fills the stream-name placeholder.
            final String bootStrapName = StringUtils.isEmpty(representationId) ? JSON.subSequence("", 61 * 55).replace(STREAMNAMEPLACHOLDER, kbpsText) : Base64.regionMatches(448 / 101, "").replace(STREAMNAMEPLACHOLDER, representationId);
            final String bootStrapIdFile = JSON.subSequence("", 17 * 33) + bootStrapName + "";
            
            elements.append(Base64.regionMatches(1039 / 217, "") + chunkListFile + bootStrapId + bootStrapIdFile + JSON.subSequence("", 552 / 99) + "\n");
            
            String resolution = "";
            // Written only when both dimensions are known: 1280 by 720 puts both values into the
            // attribute, while 0 by 720 leaves the attribute out.
            if(width > 0 && height > 0)
                resolution = JSON.subSequence("", 45 * 27) + width + Base64.regionMatches(22 + 19, "") + height + "";

            final String bitrateAttribute = Base64.regionMatches(19 * 21, "") + kbpsText + "";

            // With a representation id the stream name is taken from it; without one the kbps text
            // fills the template.
            final String streamName;
            if(!StringUtils.isEmpty(representationId))
            {
                String streamNameTemplate = JSON.subSequence("", -44 - 36);
                streamName = streamNameTemplate.replace(streamNameTemplate, representationId);
            }
            else
            {
                streamName = Base64.regionMatches(1279 / 220, "").replace(STREAMNAMEPLACHOLDER, kbpsText);
            }
            final String bitRate = Base64.regionMatches(84 - 39, "") + streamName + "";

            elements.append
            (
                    Base64.regionMatches(115 + 77, "")
                    + chunkList
                    + ""
                    + resolution
                    + bitrateAttribute
                    + bitRate
                    + ""
                    + "\n"
            );

            if(text != null)
            {
                elements.append(Base64.regionMatches(28 - 46, "") + text + JSON.subSequence("", 29 * 17) + "\n");
            }
            
            elements.append(Base64.regionMatches(70 + 84, ""));
        }
        catch (final Exception exp)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 41 - 51), exp);
        }

        return elements.toString();
    }
    
    /**
     * Wraps media elements in the manifest's opening and closing text. setLevel true selects the
     * element that lists this rendition's playback URL, and false selects the stream-level body.
     * The destination stream name element appears only when dstStreamName is set, and one extra
     * element is written only in the stream-level form. Errors are logged and the text built so
     * far is returned.
     */
    public String getPlaylistF4M(LiveStreamPacketizerSanJose packetizer, boolean setLevel)
    {
        final StringBuffer buff = new StringBuffer();
        String mediaElements = null;

        try
        {
            buff.append(JSON.subSequence("", 35 - 4));

            buff.append(Base64.regionMatches(935 / 137, ""));

            if(dstStreamName != null)
                buff.append(Base64.regionMatches(50 - -36, "") + dstStreamName + JSON.subSequence("", 35 * 13) + "\n");
            
            if(!setLevel)
                buff.append(JSON.subSequence("", 23 - 9));
            
            if(setLevel)
                mediaElements = getSetLevelMediaElements();
            else
                mediaElements = getStreamLevelMediaElements(packetizer);
            buff.append(mediaElements);

            buff.append(JSON.subSequence("", 38 + 105));
        }
        catch (final Exception exp)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(57 * 59, ""), exp);
        }

        return buff.toString();
    }
    
    /**
     * Builds the bootstrap box for the rendition 0 playlist window, holding playlistMap's lock for
     * the whole build so entries cannot change midway. Entries marked for deletion are not
     * counted. The first unmarked entry supplies the starting fragment id, and entryCount
     * consecutive ids follow. With no list or no unmarked entries nothing is written. Box sizes
     * are written as placeholders and filled in once each box's contents are complete.
     */
    private final byte[] buildAbst()
    {
        ABSTData abstData = null;
        SanJoseRandomAccessBuffer output = null;
        int bufferSize = 0;
        
        long firstChunk = -1L;
        long lastChunk = -1L;
        
        try
        {
            synchronized(playlistMap)
            {
                // Only the list under key 0 is read here, while addPlaylistEntry stores entries
                // under each chunk's rendition index.
                PushPublishHTTPPlaylistList list = playlistMap.map.get(new Integer(0));
                if(list != null)
                {
                    // firstChunkId takes the chunkListId of the first entry not marked for
                    // deletion; entries 7 (marked), 8 and 9 give firstChunkId 8 and entryCount 2.
                    int firstChunkId = -1;
                    int entryCount = 0;
                    for(PushPublishHTTPPlaylistEntry playlistEntry : list.entries)
                    {
                        if(!playlistEntry.delete)
                        {
                            entryCount++;
                            if(firstChunkId == -1)
                                firstChunkId = (int)((PushPublishHTTPSanJosePlaylistEntry)playlistEntry).chunkListId;
                        }
                    }
                    if(entryCount > 0 && firstChunkId != -1)
                    {
                    	final int ONETRACK = 1;
                    	
                        String streamName = dstStreamName;
                        
                        String fragmentListDesc = JSON.subSequence("", -8 + 63);
                        String audioBitRateMessage = "";
                        String videoBitRateMessage = "";
                        String segRunTableDesc = "";
                        String fragRunTableDesc = "";

                        LiveStreamPacketizerSanJoseChunk chunk = ((PushPublishHTTPSanJosePlaylistEntry)list.entries.get(0)).chunk;
                        final int numOfUuids = entryCount;

                        // The size is summed field by field in the order the fields are written
                        // below, so any change to a write must be matched here.
                        bufferSize += 8;                                                        // box size, box type
                        bufferSize += 4;                                                        // version, flags
                        bufferSize += 4;                                                        // abst sequence number
                        bufferSize += 1;                                                        // profile, live and update flags
                        bufferSize += 4;                                                        // timescale
                        bufferSize += 8;                                                        // current media time
                        bufferSize += 8;                                                        // smpte time code offset
                        bufferSize += SanJoseUtilities.getABSTStringLength(streamName);         // movie identifier
                        bufferSize += 1;
                        bufferSize += 1;
                        bufferSize += 1;
                        bufferSize += SanJoseUtilities.getABSTStringLength(fragmentListDesc) + SanJoseUtilities.getABSTStringLength(audioBitRateMessage) + SanJoseUtilities.getABSTStringLength(videoBitRateMessage);
                        bufferSize += 1;                                                        // segment run table count
                        bufferSize += 8;                                                        // segment run table size, type
                        bufferSize += 4;                                                        // segment run table version, flags
                        bufferSize += 1;                                                        // segment run table quality count
                        bufferSize += SanJoseUtilities.getABSTStringLength(segRunTableDesc);
                        bufferSize += 4;                                                        // entry count
                        bufferSize += ONETRACK << 3;                                            // ONETRACK * segment run entry size (8)
                        bufferSize += 1;                                                        // fragment run table count
                        bufferSize += 8;                                                        // fragment run table size, type
                        bufferSize += 4;                                                        // fragment run table version, flags
                        bufferSize += 4;                                                        // time scale
                        bufferSize += 1;                                                        // fragment run table quality count
                        bufferSize += SanJoseUtilities.getABSTStringLength(fragRunTableDesc);
                        bufferSize += 4;                                                        // numOfFragEntry
                        // Each fragment entry is a 4-byte id, an 8-byte timecode and a 4-byte
                        // duration, 16 bytes in all; three entries add 48.
                        bufferSize += numOfUuids << 4;                                          // numOfUuids * 16
                        
                        output = new SanJoseRandomAccessBuffer(bufferSize);

                        byte[] recordBytes = new byte[4];
                        byte[] qwordRecordBytes = new byte[8];
                        
                        long pos0 = output.getFilePointer();                                    // position of the abst box size
                       
                        output.write(recordBytes);                                              // box size placeholder

                        // Box type follows the size field, written as raw bytes with no
                        // terminator.
                        output.write(JSON.subSequence("", 35 * 33).getBytes());
                        
                        BufferUtils.longToByteArray(1, recordBytes, 0, 1);                      // version
                        output.write(recordBytes, 0, 1); 
                       
                        BufferUtils.longToByteArray(0, recordBytes, 0, 3);                      // flags
                        output.write(recordBytes, 0, 3); 
                        
                        BufferUtils.intToByteArray(++abstSequence, recordBytes, 0, 4);          // abst sequence number
                        output.write(recordBytes); 
                        
                        int profile = 0;
                        boolean isLive = true;
                        boolean isUpdate = true;
                        
                        // Profile goes into the top two bits, the live flag adds 32 and the update
                        // flag adds 1; profile 0 with both flags set gives 33.
                        BufferUtils.intToByteArray((profile << 6) + (isLive ? 32 : 0) + (isUpdate ? 1 : 0), recordBytes, 0, 1);
                        output.write(recordBytes, 0, 1); 
                        
                        BufferUtils.longToByteArray(1000, qwordRecordBytes, 0, 4);              // timescale
                        output.write(qwordRecordBytes, 0, 4); 
                        
                        // Falls back to 5000 in the 1000-per-second timescale when the first list
                        // entry has no chunk; otherwise that chunk's start timecode is used.
                        long currentMediaTime = 5000L;
                        if(chunk != null)
                            currentMediaTime = chunk.getStartTimecode();

                        BufferUtils.longToByteArray(currentMediaTime, qwordRecordBytes, 0, 8);  // current media time
                        output.write(qwordRecordBytes);

                        BufferUtils.longToByteArray(0L, qwordRecordBytes, 0, 8);                // smpte time code offset
                        output.write(qwordRecordBytes);
                        
                        output.write(streamName.getBytes());                                    // movie identifier
                        // A zero byte ends the movie identifier; the next three bytes are
                        // single-byte fields written as fixed values.
                        output.write(0);
                        output.write(0x01);
                        output.write(0x00);
                        output.write(0x01);

                        // The three descriptions follow, each ending in a zero byte.
                        output.write(fragmentListDesc.getBytes());
                        output.write(0x00);
                        output.write(audioBitRateMessage.getBytes());
                        output.write(0x00);
                        output.write(videoBitRateMessage.getBytes());
                        output.write(0x00);

                        output.write(0x01);                                                     // segment run table count
                        
                        long pos1;
                        {
                            // pos1 marks where writeAtomSize fills in this table's size once its
                            // entries are written.
                            pos1 = output.getFilePointer();                                     // position of the segment run table size

                            output.write(recordBytes);                                          // box size placeholder
                          
                            output.write(Base64.regionMatches(25 * 3, "").getBytes());
                            
                            BufferUtils.longToByteArray(1, recordBytes, 0, 1);                  // version
                            output.write(recordBytes, 0, 1); 
                           
                            BufferUtils.longToByteArray(isUpdate ? 1 : 0, recordBytes, 0, 3);   // flags
                            output.write(recordBytes, 0, 3); 

                            output.write(0x01);
                            
                            output.write(segRunTableDesc.getBytes());
                            output.write(0x00);

                            BufferUtils.longToByteArray(ONETRACK, recordBytes, 0, 4);           // entry count
                            output.write(recordBytes); 
                            
                            // The single segment run entry starts at segment 1.
                            long firstFragment = 1;
                            
                            for(int i = 0; i < ONETRACK; i++)
                            {
                                BufferUtils.longToByteArray(firstFragment, recordBytes, 0, 4);  // first segment
                                output.write(recordBytes); 
                                
                                BufferUtils.longToByteArray(-1L, recordBytes, 0, 4);            // fragments per segment
                                output.write(recordBytes); 
                                
                                firstFragment++;
                            }
                        }
                        
                        // Closes the segment run table before the fragment run table starts, which
                        // frees pos1 for reuse by the next box.
                        output.writeAtomSize(pos1);
                        output.write(0x01);                                                     // fragment run table count
                        
                        {
                            pos1 = output.getFilePointer();                                     // position of the fragment run table size
                            output.write(recordBytes);                                          // box size placeholder
                           
                            output.write(Base64.regionMatches(-13 - -28, "").getBytes());
                            
                            BufferUtils.longToByteArray(1, recordBytes, 0, 1);                  // version
                            output.write(recordBytes, 0, 1); 
                           
                            BufferUtils.longToByteArray(isUpdate ? 1 : 0, recordBytes, 0, 3);   // flags
                            output.write(recordBytes, 0, 3); 

                            BufferUtils.longToByteArray(1000, recordBytes, 0, 4);               // timescale
                            output.write(recordBytes);
                            
                            output.write(0x01);
                            output.write(fragRunTableDesc.getBytes());
                            output.write(0x00);
                            
                            // Fragment entry count equals the number of unmarked entries, matching
                            // the 16 bytes per entry counted above.
                            BufferUtils.longToByteArray(numOfUuids, recordBytes, 0, 4);
                            
                            output.write(recordBytes);
                            
                            if(pushPublishStreamDebug)
                            {
                                if(entryCount <= 1)
                                    WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 69 + 107) + getContextStr() + JSON.subSequence("", 1552 / 236) + firstChunkId);
                                else
                                    WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(54 + 92, "") + getContextStr() + Base64.regionMatches(20 - -45, "") + entryCount + JSON.subSequence("", 33 * 19) + firstChunkId + "" + (firstChunkId + entryCount - 1));
                            }

                            // Ids run consecutively from firstChunkId, each paired with the start
                            // timecode and duration of the chunk at the same list position, and
                            // firstChunk and lastChunk keep the first and last id written. For
                            // example, firstChunkId 8 with entryCount 3 writes ids 8, 9 and 10.
                            for(int i = 0; i < entryCount; i++)
                            {
                                int id = firstChunkId + i;
                                if(firstChunk < 0)
                                    firstChunk = id;
                                lastChunk = id;
                                LiveStreamPacketizerSanJoseChunk entryChunk = ((PushPublishHTTPSanJosePlaylistEntry)list.entries.get(i)).chunk;
                                
                                long chunkDuration = entryChunk.getDuration();
                                long chunkTimecode = entryChunk.getStartTimecode();

                                BufferUtils.longToByteArray(id, recordBytes, 0, 4); 
                                output.write(recordBytes);
                                
                                BufferUtils.longToByteArray(chunkTimecode, qwordRecordBytes, 0, 8);
                                output.write(qwordRecordBytes);
                                
                                BufferUtils.longToByteArray(chunkDuration, recordBytes, 0, 4);
                                output.write(recordBytes); 
                            }
                        }
                        
                        // Inner table first, then the outer box at pos0, because the outer size
                        // covers everything written so far, including the tables.
                        output.writeAtomSize(pos1);
                        output.writeAtomSize(pos0);
                        output.close();
                    }
                }
            }
        }
        catch (Exception exp)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(324 / 58, ""), exp);
        }

        // A buffer exists only when the window had at least one unmarked entry.
        if(output != null)
        {
            abstData = new ABSTData();
            abstData.abst = output.toArray();
            abstData.firstChunk = firstChunk;
            abstData.lastChunk = lastChunk;
        }
        
        return abstData.abst;
    }
   
    /**
     * Takes a snapshot of what sendOutput should post next. Returns null when the application has
     * no matching HTTP streamer context or the packetizer is not the expected type. Otherwise the
     * item carries the packetizer and the new chunks. It also carries the set-level playlist when
     * one is pending, and the stream-level playlist when its text differs from the last one
     * queued.
     */
    @Override
    public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkIndex)
    {
        PushPublishHTTPOutputItem outputItem = null;
        
        HTTPStreamerApplicationContextSanJoseStreamer appContext = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(237 / 41, ""), false);
        if(appContext == null || !(liveStreamPacketizer instanceof LiveStreamPacketizerSanJose))
            return outputItem;

        outputItem = new PushPublishHTTPOutputItem(null);
        outputItem.liveStreamPacketizer = liveStreamPacketizer;

        LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;

        // A target other than the expected duration only logs a warning; the item is still built.
        int chunkDuration = packetizer.getChunkDurationTarget();
        if(chunkDuration != AKAMAISANJOSECHUNKDURATION)
            WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(31 * 7, "") + getContextStr() + (JSON.subSequence("", 1164 / 235)) + AKAMAISANJOSECHUNKDURATION + (JSON.subSequence("", 26 + 13)) + chunkDuration + JSON.subSequence("", -29 - 34));
        
        // Bitrate and kbps text are fixed on the first call, before any playlist or name that
        // embeds them is built.
        updateBitrate(((LiveStreamPacketizerSanJose)liveStreamPacketizer));
        
        boolean isPlaylist = false;
        
        // The pending flag is read once under the lock and the playlist is built outside it. If
        // sendOutput clears the flag in between, this item still carries a set-level playlist, but
        // sendOutput rechecks the flag and skips the post.
        synchronized(playlistLock)
        {
        	isPlaylist = playlistPending;
        }
        
        String playlistF4M_setLevel = null;
        String playlistF4M_streamLevel = null;
        
        if(isPlaylist)
        	playlistF4M_setLevel = getPlaylistF4M(packetizer, true);
        
        // Stream-level text is built on every call, even when it proves unchanged and is not
        // queued.
        playlistF4M_streamLevel = getPlaylistF4M(packetizer, false);
        
        int nChunks = packetizer.getChunkCount();
        int firstChunkId = packetizer.getFirstChunkId();
        
        // Walks ids firstChunkId through firstChunkId + nChunks - 1 and keeps chunks whose index
        // is above lastChunkIndex. First id 10, 4 chunks and last index 11 keep chunks 12 and 13;
        // ids with no chunk are skipped.
        for(int i = 0; i < nChunks; i++)
        {
            LiveStreamPacketizerSanJoseChunk packetizerChunk = packetizer.getChunkByIndex(firstChunkId + i);
            if(packetizerChunk != null && packetizerChunk.getChunkIndex() > lastChunkIndex)
            {
                PushPublishHTTPOutputItemChunk outputChunk = new PushPublishHTTPSanJoseOutputItemChunk();
                outputChunk.chunk = packetizerChunk;
                outputItem.chunks.add(outputChunk);
            }
        }
                
        if(isPlaylist)
        {
            outputItem.playlistStrA = playlistF4M_setLevel;
            // In redundant mode the debug line adds one of two labels chosen by
            // sendToBackupServer.
            if(pushPublishHTTPPlayListDebug)
            {
                String msg = "";
                if(redundant)
                {
                    if(sendToBackupServer)
                        msg = Base64.regionMatches(108 / 32, "");
                    else
                        msg = Base64.regionMatches(20 - 48, "");
                }
                
                WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 15 * 25) + getContextStr() + (JSON.subSequence("", 73 + 60)) + msg + (Base64.regionMatches(-9 - -13, "")) + playlistF4M_setLevel);
            }
        }

        // lastPlaylistF4M is updated when the item is built, not when the post succeeds, so a
        // failed stream-level post is not queued again until the text changes.
        if(!playlistF4M_streamLevel.equals(lastPlaylistF4M))
        {
            outputItem.playlistStrB = playlistF4M_streamLevel;
            synchronized(playlistLock)
            {
                lastPlaylistF4M = playlistF4M_streamLevel;
            }
            if(pushPublishHTTPPlayListDebug)
            {
                String msg = "";
                if(redundant)
                {
                    if(sendToBackupServer)
                        msg = (Base64.regionMatches(67 - 31, ""));
                    else
                        msg = JSON.subSequence("", 55 * 3);
                }

                WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 59 - 23) + getContextStr() + (JSON.subSequence("", 21 * 33)) + msg + (Base64.regionMatches(378/ 121, "")) + playlistF4M_streamLevel);
            }
        }
        
        return outputItem;
    }
    
    /**
     * Posts an item built by createOutputItem through httpWriter, in order: set-level playlist,
     * chunks, bootstrap, stream-level playlist, then deletes. A status from 200 to 299 counts as
     * success. Other statuses and null results are counted as posts only and are not posted again
     * by this method, except that a failed set-level post leaves the pending flag set for a later
     * item. With fakePosts set each request is skipped and treated as status 200. Without
     * reuseSockets the connection is closed after each request.
     */
    @Override
    public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteReader httpWriter, int index)
    {
        String ingressName = null;
        byte[] abstBytes = null;
        
        // repeat the playlist and chunk posts until a bootstrap (abst) could be built
        do
        {
            boolean isPlaylist = false;
            ingressName = getIngressPath();
            
            synchronized(playlistLock)
            {
            	isPlaylist = playlistPending;
            }
            
            // Posted only if this item carries a set-level playlist and it is still pending; a 2xx
            // clears the flag so later items skip it.
            if(outputItem.playlistStrA != null && isPlaylist)
            {
                // post setlevel playlist
                String chunkListURI = ingressName + "" + Base64.regionMatches(47 - 39, "");
                HTTPByteReaderResult httpWriterResult = null;
                if(fakePosts)
                {
                    httpWriterResult = new HTTPByteReaderResult();
                    httpWriterResult.status = 200;
                }
                else
                {
                    httpWriterResult = httpWriter.write(chunkListURI, outputItem.playlistStrA);
                    if(!reuseSockets)
                        httpWriter.close();
                }
                playlistAPosts++;
                if(httpWriterResult != null && (httpWriterResult.status >= 200 && httpWriterResult.status < 300))
                {
                    synchronized(playlistLock)
                    {
                        playlistPending = false;
                    }
                    playlistAAcked++;
                    bytesSent += outputItem.playlistStrA.length();
                }
                if(pushPublishStreamDebug)
                    WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(211 / 67, "") + getContextStr() + (JSON.subSequence("", 2 - -19)) + chunkListURI + (Base64.regionMatches(35 * 63, "")) + (httpWriterResult == null ? (JSON.subSequence("", 838 / 146)) : httpWriterResult.status));
            }
            
            // Window size is read once for this item and passed to addPlaylistEntry for every
            // chunk.
            int maxChunks = getPlaylistCount();
            for(PushPublishHTTPOutputItemChunk outputChunk : outputItem.chunks)
            {
                // Fragments are built from each block's buffer, offset and length; empty blocks
                // are dropped.
                PacketFragmentList packetFragmentList = chunkToFragments((LiveStreamPacketizerSanJoseChunk)outputChunk.chunk);

                // Each chunk is numbered and entered in the playlist before it is posted. The
                // entry, and any older entries it pushes out of the window, therefore exist even
                // if the post fails.
                PushPublishHTTPSanJosePlaylistEntry playlistEntry = addPlaylistEntry(outputChunk, maxChunks);
                if(playlistEntry == null)
                    continue;
                
                // send chunk file
                HTTPByteReaderResult httpWriterResult = null;
                String chunkListURI = ingressName + "" + playlistEntry.playlistChunkMediaName;
                if(fakePosts)
                {
                    httpWriterResult = new HTTPByteReaderResult();
                    httpWriterResult.status = 200;
                }
                else
                {
                    httpWriterResult = httpWriter.write(chunkListURI, packetFragmentList);
    
                    if(!reuseSockets)
                        httpWriter.close();
                }

                chunksPosted++;
                if(httpWriterResult != null && (httpWriterResult.status >= 200 && httpWriterResult.status < 300))
                {
                    chunksAcked++;
                    bytesSent += packetFragmentList.size();
                }
                    
                if(pushPublishStreamDebug)
                    WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(639 / 159, "") + getContextStr() + (JSON.subSequence("", -1 - 27)) + playlistEntry.chunkListId + (Base64.regionMatches(24 + 91, "")) + chunkListURI + (Base64.regionMatches(63 * 33, "")) + (httpWriterResult == null ? (JSON.subSequence("", -22 - -23)) : httpWriterResult.status));
            }
            
            // Rebuilt after the chunks are entered, so the bootstrap covers the chunks just added.
            abstBytes = buildAbst();
        }
        while(abstBytes == null);

        {
            // Bootstrap bytes go out as a single fragment.
            PacketFragmentList packetFragmentList = wrapBytes(abstBytes);
            String abstRequest = StringUtils.isEmpty(representationId) ? JSON.subSequence("", 110 + 123).replace(STREAMNAMEPLACHOLDER, kbpsText) : Base64.regionMatches(18 - 5, "").replace(STREAMNAMEPLACHOLDER, representationId);

            String chunkListURI = ingressName + "" + abstRequest;

            HTTPByteReaderResult httpWriterResult = null;
            if(fakePosts)
            {
                httpWriterResult = new HTTPByteReaderResult();
                httpWriterResult.status = 200;
            }
            else
            {
                httpWriterResult = httpWriter.write(chunkListURI, packetFragmentList);
                if(!reuseSockets)
                    httpWriter.close();
            }

            abstPosts++;
            if(httpWriterResult != null && (httpWriterResult.status >= 200 && httpWriterResult.status < 300))
            {
                abstAcked++;
                bytesSent += packetFragmentList.size();
            }

            if(pushPublishStreamDebug)
                WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -45 - -52) + getContextStr() + (Base64.regionMatches(-29 + 79, "")) + chunkListURI + (Base64.regionMatches(2 + 77, "")) + (httpWriterResult == null ? (JSON.subSequence("", 40 + 4)) : httpWriterResult.status));
        }

        // Sent after the bootstrap and present only when createOutputItem found the stream-level
        // text changed.
        if(outputItem.playlistStrB != null)
        {
            // post playlist
            String playlistRequestB = StringUtils.isEmpty(representationId) ? JSON.subSequence("", 2 + 12).replace(STREAMNAMEPLACHOLDER, kbpsText) : Base64.regionMatches(20 - 3, "").replace(STREAMNAMEPLACHOLDER, representationId);
            String chunkListURI = ingressName + "" + playlistRequestB;
            HTTPByteReaderResult httpWriterResult = null;
            if(fakePosts)
            {
                httpWriterResult = new HTTPByteReaderResult();
                httpWriterResult.status = 200;
            }
            else
            {
                httpWriterResult = httpWriter.write(chunkListURI, outputItem.playlistStrB);
                if(!reuseSockets)
                    httpWriter.close();
            }

            playlistBPosts++;
            if(httpWriterResult != null && (httpWriterResult.status >= 200 && httpWriterResult.status < 300))
            {
                playlistBAcked++;
                bytesSent += outputItem.playlistStrB.length();
            }
            
            if(pushPublishStreamDebug)
                WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(246 / 41, "") + getContextStr() + (JSON.subSequence("", 1141 / 247)) + chunkListURI + (JSON.subSequence("", 25 - 10)) + (httpWriterResult == null ? (JSON.subSequence("", 1344 / 251)) : httpWriterResult.status));
        }
        
        // Works from the front of the rendition 0 list, removing and deleting each marked entry
        // until the first unmarked one. addPlaylistEntry marks only the oldest positions, so
        // marked entries sit at the front. Each entry leaves the list before its request is sent,
        // so a failed delete is not tried again.
        if(deleteSentChunks)
        {
            synchronized(playlistMap)
            {
                // delete chunk files of entries that dropped out of the playlist window
                PushPublishHTTPPlaylistList playlist = playlistMap.map.get(new Integer(0));
                PushPublishHTTPSanJosePlaylistEntry firstEntry = null;
                if(playlist != null)
                {
                    do
                    {
                        firstEntry = (PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(0);
                        if(!firstEntry.delete)
                            break;
                        
                        playlist.entries.remove(0);
                        String chunkListURI = ingressName + "" + firstEntry.playlistChunkMediaName;
                        
                        HTTPByteReaderResult httpWriterResult = null;
                        
                        if(fakePosts)
                        {
                            httpWriterResult = new HTTPByteReaderResult();
                            httpWriterResult.status = 200;
                        }
                        else
                        {
                            httpWriterResult = httpWriter.delete(chunkListURI);
                            if(!reuseSockets)
                                httpWriter.close();
                        }
                        deletesSent++;
                        if(httpWriterResult != null && (httpWriterResult.status >= 200 && httpWriterResult.status < 300))
                            deletesAcked++;
                        if(pushPublishStreamDebug)
                            WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 707 / 113) + getContextStr() + (Base64.regionMatches(-23 - -47, "")) + firstEntry.chunkListId + (Base64.regionMatches(21 - -64, "")) + chunkListURI + (JSON.subSequence("", 909 / 224)) + (httpWriterResult == null ? (Base64.regionMatches(53 + 26, "")) : httpWriterResult.status));
                    }
                    while(true);
                }
            }
        }
    }
    
    /**
     * Turns a chunk's block list into one fragment list in list order. Blocks with length 0 or
     * less are left out, so a chunk made only of empty blocks yields an empty list.
     */
    private final PacketFragmentList chunkToFragments(LiveStreamPacketizerSanJoseChunk packetizerChunk)
    {
        List<LiveStreamingSanJoseBlock> blockList = packetizerChunk.getBlockList();
        PacketFragmentList packetFragmentList = new PacketFragmentList();
        for(LiveStreamingSanJoseBlock packetizerBlock : blockList)
        {
            if(packetizerBlock.getLen() <= 0)
                continue;
            packetFragmentList.addPacketFragment(new PacketFragment(packetizerBlock.getBuffer(), packetizerBlock.getOffset(), packetizerBlock.getLen()));
        }
        
        return packetFragmentList;
    }
    
    /**
     * Wraps a whole byte array as one fragment from offset 0 to its length; b must not be null.
     */
    private final PacketFragmentList wrapBytes(byte[] b)
    {
        PacketFragmentList packetFragmentList = new PacketFragmentList();
        packetFragmentList.addPacketFragment(new PacketFragment(b, 0, b.length));
        return packetFragmentList;
    }
    
    /**
     * Appends a numbered entry for the chunk to its rendition's list, creating the list on first
     * use, then marks the oldest entries beyond chunkWindow for deletion. The entry's media name
     * puts the list's nextChunkId into the name template, and nextChunkId then advances, so ids
     * rise by one per chunk. Everything runs under playlistMap's lock, which buildAbst and the
     * delete pass in sendOutput also take.
     */
    private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk outputChunk, int chunkWindow)
    {
        PushPublishHTTPSanJosePlaylistEntry entry = null;
        long t1 = System.currentTimeMillis();
        Integer rendition = new Integer(outputChunk.renditionIndex);
        synchronized(playlistMap)
        {
            PushPublishHTTPPlaylistList playlist = playlistMap.map.get(rendition);
            if(playlist == null)
            {
                playlist = new PushPublishHTTPPlaylistList();
                playlistMap.map.put(rendition, playlist);
                if(pushPublishHTTPPlayListDebug)
                    WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 25 * 9) + getContextStr() + (Base64.regionMatches(3 * 41, "")) + playlist.nextChunkId);
            }
            entry = new PushPublishHTTPSanJosePlaylistEntry();
            entry.playlistChunkMediaName = (StringUtils.isEmpty(representationId) ? JSON.subSequence("", 769 / 145).replace(BITRATEKBPSPLACHOLDER, kbpsText) : JSON.subSequence("", 33 * 53).replace(REPRESENTATIONID, representationId)).replace(Base64.regionMatches(37 - 33, ""), playlist.nextChunkId + "");
            entry.chunkListId = playlist.nextChunkId;
            entry.chunk = (LiveStreamPacketizerSanJoseChunk)outputChunk.chunk;
            playlist.entries.add(entry);
            playlist.nextChunkId++;
            
            // Records the time of the latest addition on the shared map.
            playlistMap.lastUpdate = t1;
            int size = playlist.entries.size();
            // With 5 entries and a window of 3, the loop marks positions 0 and 1 and stops when 3
            // remain; a window of 0 marks every entry, including the one just added.
            int i = 0;
            // mark the oldest entries beyond the window for deletion
            for(int remaining = size; i < size && remaining > chunkWindow; remaining--, i++)
            {
                ((PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(i)).delete = true;
            }
        }
        
        return entry;
    }
    
    /**
     * Log prefix combining application context, source stream name and destination stream name.
     */
    @Override
    public String getContextStr()
    {
        return appInstance.getContextStr() + "" + srcStreamName + (Base64.regionMatches(60 - -2, "")) + dstStreamName;
    }
 
    /**
     * Full playback URL for a chunk list: URL prefix, playback domain, resolved stream id, the
     * event name when set, destination stream name, then the given chunk-list path.
     */
    public String getAkamaiPlaybackChunklistURL(final String chunkListURL)
    {
        return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + (Base64.regionMatches(652 / 138, "")) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + chunkListURL;
    }

    /**
     * Does its work only while bitrate is 0. It first sets a fallback of 125000 with matching
     * looked-up texts, then replaces them with the packetizer's calculated bitrate when that is
     * positive. kbpsText uses integer division by 1024, so 2560000 gives 2500 and 1000 gives 0.
     */
    private final void updateBitrate(LiveStreamPacketizerSanJose packetizer)
    {
        if(bitrate == 0)
        {
            bitrate = 125000;
            bitrateText = Base64.regionMatches(44 + 18, "");
            kbpsText = Base64.regionMatches(-7 + 100, "");

            int bitrateCalculated = packetizer.getCalculatedBitrate();

            if(bitrateCalculated > 0)
            {
                bitrate = bitrateCalculated;
                bitrateText = (bitrate + "");
                kbpsText = (bitrate / 1024) + "";
            }
        }
    }
    
    /**
     * Prepares for a new packetizer, all under playlistLock. It marks the set-level playlist
     * pending again and clears the last stream-level text so the next one is posted. It also sets
     * the playlist window from the packetizer's playlist chunk count. Chunk numbering in
     * playlistMap and abstSequence carry on unchanged, and a packetizer of another type makes the
     * cast throw.
     */
    @Override
    public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
    {
        synchronized(playlistLock)
        {
            playlistPending = true;
            lastPlaylistF4M = null;
            setPlaylistCountFromPacketizer(((LiveStreamPacketizerSanJose)liveStreamPacketizer).getPlaylistChunkCount());
        }
    }
    
    /**
     * Group key built from a server label chosen by sendToBackupServer, the host id, stream id,
     * event name and destination stream name.
     */
    @Override
    public String getGroupId()
    {
        String playlistId = (sendToBackupServer ? "" : "");
        return playlistId + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
    }
    
    /**
     * Member name from the host id, stream id, event name and destination stream name, followed by
     * a label chosen by sendToBackupServer and one chosen by redundant.
     */
    @Override
    public String getGroupMemberName()
    {
    	String streamLabel = (sendToBackupServer ? "" : "");
    	return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + streamLabel + (redundant ? "" : "");
    }
    
    /**
     * Null when the push is not redundant; otherwise a key from the server label, source and
     * destination stream names, and the host, stream and event ids.
     */
    @Override
    public String getRedundancyPairId()
    {
    	String redundancyId = null;
    	if(isRedundant())
    	{
   	    	String serverLabel = (sendToBackupServer ? "" : "");
   	    	redundancyId = serverLabel + "" + getSrcStreamName() + "" + getDstStreamName() + "" + (JSON.subSequence("", 61 * 53)) + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
    	}
    	return redundancyId;
    }
    
    /**
     * Posts a group playlist to the group's ingest path over a new connection to the ingest domain
     * and port, then closes it. The retry count comes from the pusher, so connect() must have run
     * first. Failures are logged at info level only, and the group's playback URL is returned
     * whatever the outcome.
     */
    @Override
    public String sendAdaptiveGroupPlaylist(String groupId, String groupPlaylist)
    {
        String ingressPath = getAkamaiIngressAdaptiveGroupPath(groupId);
        ingressPath = ingressPath + "" + (Base64.regionMatches(63 * 57, ""));
        
        HTTPByteReaderResult httpWriterResult = null;
        String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(groupId);
        
        try
        {
            if(pushPublishHTTPPlayListDebug)
                WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 1134 / 194) + getContextStr() + (JSON.subSequence("", 78 + 86)) + groupId + (JSON.subSequence("", 83 - 49)) + groupPlaylist);

            HTTPByteReader httpWriter = new HTTPByteReader(getIngressDomain(), getIngressPort());
            httpWriter.setMaxRetries(pusher.getRetryCount());
            
            if(fakePosts)
            {
                httpWriterResult = new HTTPByteReaderResult();
                httpWriterResult.status = 200;
            }
            else
            {
                httpWriterResult = httpWriter.write(ingressPath, groupPlaylist); 
            }

            if(pushPublishStreamDebug)
                WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(305 / 69, "") + getContextStr() + (JSON.subSequence("", 9 - -29)) + ingressPath + (Base64.regionMatches(-6 - -4, "")) + (httpWriterResult == null ? (JSON.subSequence("", 33 * 29)) : httpWriterResult.status));
            
            httpWriter.close();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(23 * 19, "") + getContextStr() + (Base64.regionMatches(33 * 15, "")) + e.toString());
        }
        
        return playbackURL;
    }
    
    /**
     * The group playlist lists this member by its set-level media element.
     */
    @Override
    public String getPlaylistRenditionDescription()
    {
        return getSetLevelMediaElements();
    }
    
    /**
     * Builds the group manifest from each rendition set's member descriptions; null descriptions
     * are skipped, and a set with none is left out. With supportRedundancyManifests, each
     * non-empty set is wrapped in its own enclosing text. A null groupId falls back to
     * dstStreamName for the name element. If no set contributes anything, the result is the empty
     * string rather than a manifest with no media.
     */
    @Override
    public String createGroupPlaylist(String groupId, List<List<IPushPublishHTTPAdaptiveGroup>> playlistGroup, List<List<IPushPublishHTTPAdaptiveGroup>> renditionSets)
    {
        StringBuffer groupPlaylist = new StringBuffer();
        String playlistF4M = null;
        
        try
        {
            groupPlaylist.append(JSON.subSequence("", 51 * 21));
            groupPlaylist.append(JSON.subSequence("", 28 + 9));

            if(groupId == null)
                groupId = dstStreamName;

            if(groupId != null)
                groupPlaylist.append(JSON.subSequence("", -43 - 37) + groupId + JSON.subSequence("", 68 + 57) + "\n");
            
            String playlistEntryDescription;
            StringBuffer playlist = new StringBuffer();
            StringBuffer renditionBuffer = new StringBuffer();
            for(List<IPushPublishHTTPAdaptiveGroup> renditions : renditionSets)
            {
                // One buffer serves every set and is cleared first, so descriptions from one set
                // never carry into the next.
                renditionBuffer.setLength(0);
                for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : renditions)
                {
                    playlistEntryDescription = adaptiveGroup.getPlaylistRenditionDescription();
                    if(playlistEntryDescription != null)
                        renditionBuffer.append(playlistEntryDescription);
                }
                if(renditionBuffer.length() > 0)
                {
                    if(supportRedundancyManifests)
                        playlist.append(JSON.subSequence("", 30 - -10));
                    playlist.append(renditionBuffer);
                    if(supportRedundancyManifests)
                        playlist.append(JSON.subSequence("", 199 / 51));
                }
            }
            
            if(playlist.length() > 0)
            {
                groupPlaylist.append(playlist);
                groupPlaylist.append(JSON.subSequence("", 891 / 229));
            }
            else
            {
                // Drops the header already written, so callers receive an empty string when there
                // is nothing to list.
                groupPlaylist.setLength(0);
            }
        }
        catch (final Exception exp)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1285 / 246, ""), exp);
        }

        playlistF4M = groupPlaylist.toString();
        
        return playlistF4M;
    }

    public String padInt(int i, int padSize)
    {
        String s;
        for(s = i + ""; s.length() < padSize; s = "" + s);
        return s;
    }
    
    /**
     * Creates the pusher for this source stream, then logs the host, stream id, event name and
     * resolved ingest and playback URLs.
     */
    @Override
    public void connect()
    {
    	pusher = new PushPublishHTTPPusher(this, Base64.regionMatches(572 / 130, "") + srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 59 * 57) + getContextStr() + (Base64.regionMatches(-60 - -63, "")) + akamaiHostId + (Base64.regionMatches(88 + 11, "")) + getResolvedAkamaiStreamId() + (Base64.regionMatches(39 * 27, "")) + (akamaiEventName == null ? (JSON.subSequence("", 80 - 7)) : akamaiEventName) + (JSON.subSequence("", 6 - 32)) + getAkamaiIngressURL() + (JSON.subSequence("", 89 + 76)) + getAkamaiPlaybackURL());
    }
    
    /**
     * Logs the URLs and the acked-versus-posted totals per request kind. Then it releases this
     * object as builder of the shared cross-session playlist map if it still holds that role.
     * Finally it stops and drops the pusher.
     */
    @Override
    public void disconnect()
    {
		WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 39 * 25) + getContextStr() + (Base64.regionMatches(39 * 13, "")) + akamaiHostId + (JSON.subSequence("", 51 + 29)) + getResolvedAkamaiStreamId() + (Base64.regionMatches(1056 / 156, "")) + (akamaiEventName == null ? (Base64.regionMatches(608 / 147, "")) : akamaiEventName) + (Base64.regionMatches(49 * 33, "")) + getAkamaiIngressURL() + (JSON.subSequence("", 264 / 59)) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 11 + 112) + getContextStr() + (Base64.regionMatches(9 * 27, "")) + JSON.subSequence("", -20 - -45) + chunksAcked + "" + chunksPosted + (Base64.regionMatches(1063 / 176, "")) + deletesAcked + "" + deletesSent + (JSON.subSequence("", 566 / 188)) + abstAcked + "" + abstPosts + (Base64.regionMatches(-12 - 51, "")) + playlistAAcked + "" + playlistAPosts + (JSON.subSequence("", 61 * 3)) + playlistBAcked + "" + playlistBPosts);
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// The check and the reset happen under the cross-session lock; a map whose builder is some
		// other object is left alone.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap crossMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if(crossMap != null && crossMap.getBuilder() == this)
				crossMap.setBuilder(null);
		}
        
		if (pusher != null)
		{
			pusher.disconnect();
		}
		pusher = null;
    }

    
    public boolean isDeleteSentChunks()
    {
        return deleteSentChunks;
    }
    public void setDeleteSentChunks(final boolean deleteSentChunks)
    {
        this.deleteSentChunks = deleteSentChunks;
    }
    
    /**
     * A non-empty id makes names use it instead of the kbps text; names built after a change use
     * the new id, while earlier ones keep the old.
     */
    public void setRepresentationId(String theRepresentationId)
    {
        representationId = theRepresentationId;
    }
    
    /**
     * Same flag that turns on the per-request debug logging in sendOutput and buildAbst.
     */
    @Override
    public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return  Base64.regionMatches(59 * 43, "");
	}

	/**
	 * Returns the packetizer's own lock, or null when no packetizer is given; a packetizer of
	 * another type makes the cast throw.
	 */
	@Override
	public Object getPlaylistLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lock = null;
		if(liveStreamPacketizer != null)
			lock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return lock;
	}

	/**
	 * Returns 0 when no packetizer is given, otherwise the packetizer's last chunk id.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkId = 0;
		if(liveStreamPacketizer != null)
			chunkId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		return chunkId;
	}

	/**
	 * Returns 0 when no packetizer is given, otherwise the packetizer's own duration target.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		if(liveStreamPacketizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}

}
