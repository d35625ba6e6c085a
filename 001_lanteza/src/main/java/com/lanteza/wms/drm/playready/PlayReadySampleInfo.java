/*
 * Public-field record returned by QTAtomtrak.getPlayReadySampleInfo and read by
 * PlayReadySampleData.add; subSample may be null.
 */
package com.lanteza.wms.drm.playready;

/**
 * Encryption data of one sample of a PlayReady protected MP4 track (from its sample encryption box).
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public byte[] keyID = null;
	public int ivSize = 0;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
