/*
 * Declares an encryptor that is started with init for a media sequence and ended with close. It
 * works either on whole chunk data or on single video NAL units and audio frames, as
 * isChunkEncryptor and isSampleEncryptor report.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfoPlayReady encInfo, long mediaSequence);

	public void close();

	public boolean isChunkEncryptor();

	public boolean isSampleEncryptor();

	public byte[] encryptChunk(byte[] data, int dataOffset, int dataLen, boolean lastPacket);

	public byte[] encryptVideoNALUnit(byte[] buf, int nalUnitStartOffset, int nalUnitLen);

	public byte[] encryptAudioFrame(int codecType, byte[] buf, int frameStartOffset, int frameLen, int processedLen);
}
