/*
 * One mutable holder shared by the parse code: track filters, client id, an index file with a use
 * count, a running track counter and a growable atom buffer, none of it synchronized.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// settings and state of one parse of an MP4/MOV file's atoms
public class QTParseContext
{
	int clientId = -1;
	int indexBufferSize = 65536;
	boolean parseAudioTrack = true;
	boolean parseVideoTrack = true;
	IRandomAccessReader indexFilePtr = null;
	int indexRefCount = 0;
	int trackIndex = 0;
	byte[] atomBuffer = null;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	// the file the large sample tables are read from on demand (null: tables are read into memory)
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	// how many tables still read from the index file: it must stay open while this is above 0
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getAndIncTrackIndex()
	{
		// Post-increment: the first call returns 0, the next 1, so each track gets a distinct
		// zero-based index.
		return trackIndex++;
	}

	// a work buffer of at least size bytes, reused from atom to atom
	public byte[] getAtomBuffer(int size)
	{
		// Returns the one shared array, growing it only when too small: a smaller request gets the
		// larger array with earlier bytes still in it, and each caller's writes are seen by the
		// next.
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
