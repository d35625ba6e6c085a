/*
 * The sample's bytes arrive as dataSize bytes of readBuffer starting at dataStart, along with
 * videoTC and the data track.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// turns a data track sample into an AMF data message; null keeps the sample as it is
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long videoTC, QTAtomtrak dataTrak, byte[] readBuffer, int dataStart, int dataSize);
}
