/*
 * Lets callers take the raw record bytes from an AVCCData or an HVCCData alike.
 */
package com.lanteza.wms.mediareader.h264.atom;

// the decoder configuration record of a sample description (avcC, hvcC)
public interface IQTCodecData
{
	public byte[] getCodecSpecificBytes();
}
