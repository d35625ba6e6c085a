/*
 * Represents a track box. It holds the track's media, user-data and track-header child boxes,
 * classifies the track as video or audio from the media-info type, and decodes its language code.
 * It also keeps a sorted map from starting sample number to PlayReady sample-index entries.
 * getPlayReadySampleInfo reads encryption records from the file through a reader and keeps a
 * cursor (next key and file position), so consecutive frames are read without rescanning. The
 * cursor fields are shared across calls and cleared by resetState when an entry's data runs out or
 * a frame cannot be found.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	
    private QTAtommdia mdiaAtom = null;
    private QTAtomudta udtaAtom = null;
    private QTAtomtkhd tkhdAtom = null;
    /**
     * Keyed by the first sample number each PlayReadySampleIndex covers. The TreeMap ordering lets
     * getPlayReadySampleInfo find the entry at or just before a frame.
     */
    private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
    private int trackId = 0;
    private int trackIndex = 0;
    private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
    // fields used for keeping track of the location of the next encryption information
    private long currentKey = -1;
    private long currentFilePos = -1;
    private PlayReadySampleIndex currentSampleIndex = null;
    
    /**
     * Drops the cursor, so the next getPlayReadySampleInfo call searches the map and skips from
     * the start of an entry instead of continuing from currentFilePos.
     */
    private void resetState()
    {
    	currentKey = -1;
    	currentFilePos = -1;
    	currentSampleIndex = null;
    }
    
    public QTAtomtrak(String type, long position, long size, long headerSize)
    {
        super(type, position, size, headerSize);

    }

    public QTAtomtrak(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }

    public QTAtommdia getMdiaAtom()
    {
        return mdiaAtom;
    }

    public void setMdiaAtom(QTAtommdia mdiaAtom)
    {
        this.mdiaAtom = mdiaAtom;
    }

    public void addEditListEntry(QTEditListEntry editListEntry)
    {
    	editListEntries.add(editListEntry);
    }
    
    /**
     * Falls back to a fixed string when no media box is attached, so isVideo and isAudio still
     * have a value to compare.
     */
    public String getMinfType()
    {
        if (mdiaAtom != null)
            return mdiaAtom.getMinfType();

        return JSON.subSequence("", 41 * 31);
    }

    public QTAtomudta getUdtaAtom()
    {
        return udtaAtom;
    }

    public void setUdtaAtom(QTAtomudta udtaAtom)
    {
        this.udtaAtom = udtaAtom;
    }

    /**
     * Compares the media-info type against each entry of the moov video type list and stops at the
     * first match; isAudio does the same with the audio list.
     */
    public boolean isVideo()
    {
    	boolean test = false;
    	for(String videoType : QTAtommoov.MINFTYPES_VIDEO)
    	{    		
    		test = getMinfType().equals(videoType);
    		if(test)
    			break;
    	}
    	
        return test;
    }

    public boolean isAudio()
    {
    	boolean test = false;
    	for(String videoType : QTAtommoov.MINFTYPES_AUDIO)
    	{ 
    		test = getMinfType().equals(videoType);
    		if(test)
    			break;
    	}
    	
        return test;
    }

    public QTAtomtkhd getTkhdAtom()
    {
        return tkhdAtom;
    }

    public void setTkhdAtom(QTAtomtkhd tkhdAtom)
    {
        this.tkhdAtom = tkhdAtom;
    }

    /**
     * Reads the id from the track header and returns -1 when no header has been set.
     */
    public long getTrackId()
    {
    	if(tkhdAtom != null)
    		return tkhdAtom.getTrackId();
        return -1;
    }

    public void setTrackId(int v)
    {
        trackId = v;
    }

    public int getTrackIndex()
    {
        return trackIndex;
    }

    public void setTrackIndex(int v)
    {
    	trackIndex = v;
    }
    
    /**
     * A second entry for the same sample number replaces the first. The null check recreates the
     * map if it is null.
     */
    public void addPlayReadyIndex(long curSample, PlayReadySampleIndex sampleIndex)
    {
    	if(playReadyIndexes == null)
    		playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
    	playReadyIndexes.put(new Long(curSample), sampleIndex);
    }
    
    /**
     * True once at least one index entry has been added.
     */
    public boolean isPlayReadySampleInfo()
    {
    	if(playReadyIndexes==null)
    		return false;
    	
    	if(playReadyIndexes.size()<=0)
    		return false;
    		
    	return true;
    }
    
    /**
     * Returns the IV and optional subsample layout for curFrame. It returns null when there are no
     * entries, when the frame is not covered, or when a read throws (the exception is logged). If
     * curFrame equals currentKey, the saved cursor is reused; otherwise the entry is located and
     * records are skipped from its start. Example: with entries keyed 0 and 100 and curFrame 103,
     * headMap picks key 100 and the loop skips three records before the fourth is read.
     */
    public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long curFrame)
    {
    	if(playReadyIndexes==null)
    		return null;
    	
    	if(playReadyIndexes.size()<=0)
    		return null;
    		
    	PlayReadySampleInfo info = null;
    	try
    	{
    		byte temp[] = new byte[4];

    		if(curFrame != currentKey)
    		{
    			long key = -1;
    			PlayReadySampleIndex sampleIndex = null;
    			
    			// tailMap starts at the first key >= curFrame, so only an exact match is taken
    			// from it.
    			SortedMap<Long, PlayReadySampleIndex> sm = playReadyIndexes.tailMap(curFrame);
    			if(sm.size()>0 && sm.firstKey() == curFrame)
    			{
    				key = sm.firstKey();
    				sampleIndex = sm.get(sm.firstKey());
    			}
    			else
    			{
    				// Otherwise the greatest key below curFrame is used. If curFrame precedes
    				// every key, the first entry is used; its skip loop then never reaches
    				// curFrame, and the frame is reported as missing below.
    				SortedMap<Long, PlayReadySampleIndex> hm = playReadyIndexes.headMap(curFrame);
    				if(hm.size()>0)
    				{
    					key = hm.lastKey();
    					sampleIndex = hm.get(hm.lastKey());
    				}
    				else
    				{
    					key = playReadyIndexes.firstKey();
    					sampleIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
    				}
    			}
    			
    			if(sampleIndex != null)
    			{
	    			currentKey = key;
	    			currentSampleIndex = sampleIndex;
	    			currentFilePos = currentSampleIndex.getFilePos();

			    	int flags = currentSampleIndex.getFlags();
			    	int ivSize = currentSampleIndex.getIvSize();

			    	reader.seek(currentFilePos);
			    	// off accumulates the byte distance from the entry's start to curFrame's
			    	// record.
			    	long off = 0;
			    	while(currentKey != curFrame)
			    	{
			    		// Each record is the IV, then, when flag bit 0x02 is set, a 2-byte
			    		// subsample count followed by 6 bytes per subsample. Example: ivSize 8
			    		// with 3 subsamples gives 8+2+18 = 28 bytes skipped.
			    		off += ivSize;
			    		reader.seek(currentFilePos+off);
			    		if((flags & 0x02)==0x02)
			    		{
			    			reader.read(temp, 0, 2);
			    			int subSampleCount = BufferUtils.byteArrayToInt(temp, 0, 2);
			    			off+=2;
			    			off+=(subSampleCount*6);
			    		}

			    		reader.seek(currentFilePos+off);
			    		// Stops at the end of the entry's data, so a frame beyond its records
			    		// leaves currentKey short of curFrame.
			    		if(reader.getFilePointer() >= currentSampleIndex.getFilePos()+currentSampleIndex.getSize())
			    			break;
			    		
			    		currentKey++;
			    	}
			    	
			    	// currentFilePos now points at curFrame's record, or at the entry's end if the
			    	// loop broke early.
			    	currentFilePos += off;
	    		}
    		}
    		
    		// Reached both after a fresh search and when the previous call left the cursor on this
    		// frame.
    		if(curFrame == currentKey)
    		{
    			info = new PlayReadySampleInfo();
    			info.algorithmID = currentSampleIndex.getAlgorithmID();
    			info.isLocalKeyId = currentSampleIndex.isLocalKeyId();
    			info.ivSize = currentSampleIndex.getIvSize();
    			info.keyID = currentSampleIndex.getKeyID();
		
    			// Reads in the same layout the skip loop assumes: IV, then an optional count and,
    			// per subsample, 2 clear-byte and 4 encrypted-byte fields.
    			info.iv = new byte[info.ivSize];
		    	reader.seek(currentFilePos);
		    	reader.read(info.iv, 0, info.iv.length);
		    	
		    	int flags = currentSampleIndex.getFlags();
		    	if((flags & 0x02)==0x02)
		    	{
		    		reader.read(temp, 0, 2);
		    		int subSampleCount = BufferUtils.byteArrayToInt(temp, 0, 2);
		    		if(subSampleCount>0)
		    		{
		    			info.subSample = new PlayReadySubSampleInfo[subSampleCount];
		    			for(int i=0; i<subSampleCount; i++)
		    			{
		    				info.subSample[i] = new PlayReadySubSampleInfo();
			    			reader.read(temp, 0, 2);
			    			info.subSample[i].bytesClear = BufferUtils.byteArrayToInt(temp, 0, 2);
		
			    			reader.read(temp, 0, 4);
			    			info.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(temp, 0, 4);
		    			}
		    		}
		    	}
		    	
		    	// Advances the cursor so a call for curFrame+1 reads directly from here. At the
		    	// entry's end the cursor is cleared, so the next call searches the map.
		    	if(reader.getFilePointer() >= currentSampleIndex.getFilePos()+currentSampleIndex.getSize())
		    	{
		    		// all finished
		    		resetState();
		    	}
		    	else
		    	{
		    		currentFilePos = reader.getFilePointer();
		    		currentKey++;
		    	}
    		}
    		else
    		{
    			// No record was found for this frame, so the cursor is cleared.
    			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.regionMatches(43 * 23, "")+curFrame+JSON.subSequence("", 3 + 34));
    			resetState();
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.regionMatches(71 + 39, ""),e);
    	}

    	return info;
    }

	/**
	 * Lookup table indexed directly by small numeric language values; empty strings mark values
	 * without an entry.
	 */
	static String languageCodes[] = 
		{ 
			JSON.subSequence("", 93 + 4),
			JSON.subSequence("", 509 / 116),
			JSON.subSequence("", 18 - 9),
			JSON.subSequence("", 273 / 65),
			Base64.regionMatches(14 - -25, ""),
			Base64.regionMatches(95 + 62, ""),
			Base64.regionMatches(-55 - 60, ""),
			JSON.subSequence("", 33 * 47),
			Base64.regionMatches(11 - 40, ""),
			JSON.subSequence("", 2 - -22),
			JSON.subSequence("", -17 - -32),
			JSON.subSequence("", 31 * 25),
			JSON.subSequence("", 30 - 58),
			Base64.regionMatches(119 + 57, ""),
			JSON.subSequence("", -13 - -17),
			Base64.regionMatches(35 * 41, ""),
			JSON.subSequence("", 676 / 128),
			JSON.subSequence("", 55 * 19),
			Base64.regionMatches(43 - 35, ""),
			JSON.subSequence("", 1257 / 223),
			Base64.regionMatches(346 / 59, ""),
			JSON.subSequence("", -10 - -5),
			JSON.subSequence("", 16 - -32),
			Base64.regionMatches(3 * 27, ""),
			Base64.regionMatches(79 + 35, ""),
			Base64.regionMatches(-30 + 46, ""),
			Base64.regionMatches(409 / 72, ""),
			JSON.subSequence("", 513 / 107),
			Base64.regionMatches(61 * 39, ""),
			"",
			JSON.subSequence("", 363 / 103),
			"",
			JSON.subSequence("", 53 * 3),
			Base64.regionMatches(23 - -25, ""),
			"",
			Base64.regionMatches(112 + 70, ""),
			Base64.regionMatches(34 + 89, ""),
			JSON.subSequence("", 2 + 55),
			JSON.subSequence("", 34 + 100),
			Base64.regionMatches(52 - -31, ""),
			JSON.subSequence("", 515 / 97),
			Base64.regionMatches(353 / 112, ""),
			Base64.regionMatches(-16 - -28, ""),
			JSON.subSequence("", 19 * 9),
			Base64.regionMatches(13 * 19, ""),
			JSON.subSequence("", 166 / 55),
			Base64.regionMatches(3 * 37, ""),
			Base64.regionMatches(33 - 10, ""),
			JSON.subSequence("", 63 * 49),
			Base64.regionMatches(57 * 7, ""),
			JSON.subSequence("", 108 - 49),
			JSON.subSequence("", 12 + 89),
			JSON.subSequence("", 584 / 168),
			Base64.regionMatches(83 + 49, ""),
			JSON.subSequence("", 39 + 93),
			Base64.regionMatches(50 - 42, ""),
			JSON.subSequence("", 63 * 11),
			Base64.regionMatches(37 * 7, ""),
			"",
			JSON.subSequence("", 9 * 53),
			Base64.regionMatches(97 + 9, ""),
			JSON.subSequence("", 15 - 34),
			JSON.subSequence("", 17 - 30),
			JSON.subSequence("", 39 - -30),
			Base64.regionMatches(41 * 47, ""),
			Base64.regionMatches(35 * 43, ""),
			JSON.subSequence("", -18 - 24),
			Base64.regionMatches(21 - 2, ""),
			Base64.regionMatches(117 + 83, ""),
			JSON.subSequence("", 53 * 41),
			JSON.subSequence("", 1 + 122),
			JSON.subSequence("", 51 * 63),
			JSON.subSequence("", -57 - -48),
			Base64.regionMatches(1206 / 184, ""),
			Base64.regionMatches(83 + 97, ""),
			JSON.subSequence("", -20 - -36),
			"",
			JSON.subSequence("", 278 / 86),
			Base64.regionMatches(736 / 122, ""),
			Base64.regionMatches(34 + 2, ""),
			JSON.subSequence("", 37 * 3),
			JSON.subSequence("", 287 / 63),
			JSON.subSequence("", 53 * 49),
			JSON.subSequence("", 1306 / 204),
			JSON.subSequence("", 29 * 51),
			JSON.subSequence("", -61 - -64),
			JSON.subSequence("", 609 / 96),
			Base64.regionMatches(14 + 106, ""),
			JSON.subSequence("", 23 * 17),
			JSON.subSequence("", 61 * 27),
			"",
			Base64.regionMatches(56 - -63, ""),
			"",
			Base64.regionMatches(-17 - -35, ""),
			Base64.regionMatches(-59 - 1, ""),
			"","","","","","","","","","","","","","","","","",
			"","","","","","","","","","","","","","","","",
			Base64.regionMatches(43 * 51, ""),
			JSON.subSequence("", 53 - 11),
			Base64.regionMatches(463 / 135, ""),
			Base64.regionMatches(-60 - 52, ""),
			JSON.subSequence("", 23 * 57),
			JSON.subSequence("", 53 - 63),
			JSON.subSequence("", 58 + 5),
			Base64.regionMatches(9 * 61, ""),
			JSON.subSequence("", 51 * 41),
			Base64.regionMatches(-36 - -34, ""),
			Base64.regionMatches(-18 - -23, "")
		}; 

	/**
	 * Values above 138 are unpacked as three letters; smaller values index languageCodes, and
	 * anything else gives an empty string. The media box must be set, since it is dereferenced
	 * without a check.
	 */
	public String getLanguageStr()
	{
		String ret = "";
		int languageInt = getMdiaAtom().getLanguage();
		if (languageInt > 138)
		{
			// packed ISO-639-2/T code: three 5-bit letters offset from 0x60
			byte data[] = new byte[3];
			// Example: 0x15C7 yields low 5 bits 7, then 14, then 5, giving bytes 0x65, 0x6E, 0x67,
			// which is "eng".
			for (int i = 2; i >= 0; i--)
			{
				data[i] = (byte) ((languageInt & 0x001f) + 0x60);
				languageInt = languageInt >> 5;
			}
			ret = new String(data);
		}
		else if (languageInt < languageCodes.length)
		{
			ret = languageCodes[languageInt];
		}
		return ret;
	}

}
