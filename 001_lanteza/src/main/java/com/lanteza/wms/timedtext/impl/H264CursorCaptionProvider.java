/*
 * Wraps an H.264 video/audio cursor pair so that timed-text captions from a provider appear as its
 * data track, serialized as AMF. With a provider, the data cursor is a QTDataCursorCaptionProvider
 * for one language; without one, the superclass data cursor is used. For each data sample,
 * dataDataToAMF turns the sample number into a timecode through that cursor, fetches the captions
 * at that timecode and builds an AMF list from the text type and a property object. The track
 * index placed in that object is looked up once from the provider's rendition and then cached.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{

    private ITimedTextProviderAMF provider;
	private String language="";
	/**
	 * -1 means not yet looked up; getTrackIndex replaces it on first call.
	 */
	private int trackIndex=-1;
	
	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String language, QTAtomtrak videoTrack, QTAtomtrak audioTrack)
	{
		super(videoTrack, audioTrack, null);
		this.language=language;
		this.provider=provider;
		// Must run after language and provider are assigned, because the caption cursor is built
		// from them.
		initCursors();
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String language, QTAtomtrak videoTrack, QTAtomtrak audioTrack, int cursorType)
	{
		super(videoTrack, audioTrack, null, cursorType);
		this.language=language;
		this.provider=provider;
		initCursors();
	}
	
	private final void initCursors()
	{
		if (provider == null)
			initDataCursor();
		else
		{
			// Replaces the superclass data cursor and copies the superclass cursor type into it.
			super.dCursor=new QTDataCursorCaptionProvider(this.language, this.provider);
			if (super.dCursor !=null)
				super.dCursor.setCursorType(super.cursorType);

			if (super.dCursor ==null)
				super.dAtEnd=true;
		}
		
		// Video and audio cursors are set up after the data cursor on both branches.
		initVideoCursor();
		initAudioCursor();
	}
	
	protected int getTrackIndex()
	{
		if (trackIndex==-1)
		{
			// Default used when the provider has no rendition for the language, so the lookup is
			// not repeated; a rendition's own index overwrites it.
			trackIndex=99;
			TimedTextLanguageRenditionAMF rend=provider.getLanguageRenditionAMF(language);
			if (rend !=null)
				trackIndex=rend.getTrackIndex();
		}
		return trackIndex;
	}
		
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak rdc, byte[] mdatData, int mdatDataStartPos, int mdatDataEndPos)
	{
		byte[] data=null;
		// The provider is queried over a zero-width range, from this timecode to the same
		// timecode.
		long timecode=super.dCursor.sampleToTimecode(sample);
		TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet timedTextAMFDataSet = provider.getTimedTextAMF(this.language, timecode, timecode);
		if (timedTextAMFDataSet != null)
		{
			timedTextMap.putAll(timedTextAMFDataSet.getTimedTextMap());
			if (!timedTextMap.isEmpty())
			{
				// Uses only the entry whose key equals the timecode exactly; data stays null when
				// the provider returns no set or an empty map.
				AMFDataList captionAMF=buildCaptionAMF(timedTextMap.get(timecode), getTrackIndex());
				if (captionAMF != null)
					data=captionAMF.serialize(0);
			}
		}
		return data;
	}

	private final AMFDataList buildCaptionAMF(TimedTextAMF caption, int trackIndex)
	{
		AMFDataList result=new AMFDataList();
		
		AMFDataObj props=new AMFDataObj();
		// The list holds the caption text type first, then one object carrying the text, the track
		// index and the language id under three keys.
		result.add(new AMFDataItem(caption.getTextType()));
		result.add(props);	
		props.put(Base64.regionMatches(519/152, "wa}r"), new AMFDataItem(caption.getText()));
		props.put(JSON.subSequence("!$6;23?", 33*53), new AMFDataItem(trackIndex));
		props.put(Base64.regionMatches(480/127, "oekarino"), new AMFDataItem(caption.getLanguageId()));				
		return result;
	}
	


}
