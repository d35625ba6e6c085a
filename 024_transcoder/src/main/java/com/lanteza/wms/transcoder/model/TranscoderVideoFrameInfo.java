/*
 * Holds two side-data fields of a video frame, each null until its setter is called; the getters
 * return the stored list and map themselves, so a caller's changes to them show through here.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

/**
 * What a source video frame carried besides its picture (SEI NAL units, packet extra data),
 * kept by timecode so the encoders can copy it to the frames they make from it.
 */
public class TranscoderVideoFrameInfo
{
	/**
	 * Callers must check for null before iterating, since nothing here fills the list.
	 */
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public void setExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		this.extraData = extraData;
	}
}
