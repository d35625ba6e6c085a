/*
 * Contract for reading a media file as packets for a stream. A reader is given its definition and
 * properties, initialised with the application instance, stream, name, content path and prefix,
 * opened, and then positioned with seek, rewind or a saved stream position before writePackets
 * sends packets out. getDuration, getLength and getMetadata describe the opened file, and close
 * releases it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void close();
	public long getDuration();
	public long getLength();
	public String getMediaExtension();
	public List getMetadata();
	public String getPath();
	/**
	 * A position taken here can later be handed back through setStreamPosition; its isValid method
	 * tells the caller whether it can still be used.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String contentPath, String prefix);
	public boolean isOpen();
	public void open(String contentPath, String prefix);
	public void rewind();
	public PlaylistSeekResult seek(long streamTimecode, int seekMode);
	/**
	 * outputByteCount is a long array rather than a long, so an implementation can add to the
	 * caller's byte total through it.
	 */
	public int sendZeroLengthPacket(final int packetType, int timecode, boolean absTimecode, final IMediaStream stream, final OutputStream outStream, final AMFObj obj, final PlaylistCursor cursor, final PlaylistWriteControl playlistWriteControl, final PlaylistReaderWriteResults playlistReaderWriteResults, final long[] outputByteCount, boolean dontModifyTimecode);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void setStreamPosition(IMediaReaderStreamPosition pos);
	public void startPlayback();
	/**
	 * Takes the same arguments as the output stream form of writePackets, including the fast play
	 * settings and the timecode flag.
	 */
	public int writeGeneratedKeyFrame(final IMediaStream stream, final OutputStream outStream, final AMFObj aobj, final AMFObj vobj, final AMFObj dobj, final PlaylistCursor cursor, final PlaylistWriteControl psCtrl, final PlaylistReaderWriteResults psResult, final long[] outputByteCount, final FastPlaySettings fastPlaySettings, boolean pdsDontModifyTimecode);
	public int writePackets(final IMediaStream stream, final OutputStream outStream, final AMFObj aobj, final AMFObj vobj, final AMFObj dobj, final PlaylistCursor cursor, final PlaylistWriteControl psCtrl, final PlaylistReaderWriteResults psResult, final long[] outputByteCount, final FastPlaySettings fastPlaySettings, boolean pdsDontModifyTimecode);
	/**
	 * Overload that puts packets into the given list instead of an output stream, so it needs no
	 * stream or AMFObj arguments.
	 */
	public int writePackets(List<AMFPacket> outPackets, final PlaylistCursor cursor, final PlaylistWriteControl psCtrl, final PlaylistReaderWriteResults psResult, final long[] outputByteCount, final FastPlaySettings fastPlaySettings);
}
