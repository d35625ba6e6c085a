/*
 * Read-only view of one sample: fragment list, size, timecode, CTTS value and frame type.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/*
 * one sample of a fragment: its bytes, timecode, composition offset and frame type
 */
public interface IMP4MediaPacket
{
	public PacketFragmentList getFragmentList();

	public int getSize();

	public long getTimecode();

	public int getCTTS();

	public int getFrameType();
}
