/*
 * Both paths share one lock and one set of position fields. Play decides on each call whether the
 * RTP stream is live, and reset or a new on demand start clears the position. Live playback
 * follows the last examined sequence over the source's play packets; on demand playback buffers
 * reader output in vodPackets and releases it against the wall clock.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Sends a stream to an RTSP client through the RTP packetizers of the client's tracks.
 * Live: the packets of the published stream of that name, from the packets the RTP-Info
 * header names (else from the last key frame). On demand: the packets of the RTP stream's
 * media reader, paced in real time from the position the reader was set to.
 */
public class RTPPlayer
{
	private MediaStreamRTPPlay streamPlay = null;
	/**
	 * Guards all position state; setLock may swap in a shared object, and a null argument keeps
	 * the current one.
	 */
	private Object lock = new Object();
	/**
	 * Sequence of the last live packet examined; -1 means none yet, which makes playLive choose a
	 * start.
	 */
	private long lastSeq = -1;
	/**
	 * Sequences set from RTP-Info, where -1 means no target; live packets of a type whose sequence
	 * is below that type's target are skipped.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	private PlaylistCursor cursor = new PlaylistCursor();
	private long[] frameCounters = new long[8];
	private LinkedList<AMFPacket> vodPackets = new LinkedList<AMFPacket>();
	private long vodRealStart = -1;
	private long vodBaseTC = 0;
	/**
	 * Timecode the reader was last asked to reach; -1 means nothing has been read since the last
	 * reset.
	 */
	private long vodReadTC = -1;
	private long vodStartTC = -1;
	private boolean vodEnd = false;

	public RTPPlayer(MediaStreamRTPPlay streamPlay)
	{
		this.streamPlay = streamPlay;
	}

	public void setLock(Object lock)
	{
		if (lock != null)
			this.lock = lock;
	}

	private RTPStream getRTPStream()
	{
		IMediaStream stream = streamPlay.getParent();
		return stream == null ? null : stream.getRTPStream();
	}

	private static int getNextSequence(RTPTrack track)
	{
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getVideoTrack());
	}

	public void setTargetAudioSeq(long targetAudioSeq)
	{
		this.targetAudioSeq = targetAudioSeq;
	}

	public void setTargetVideoSeq(long targetVideoSeq)
	{
		this.targetVideoSeq = targetVideoSeq;
	}

	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			vodPackets.clear();
			vodRealStart = -1;
			vodReadTC = -1;
			vodStartTC = -1;
			vodEnd = false;
			cursor = new PlaylistCursor();
		}
	}

	// on demand packets are sent as if the stream had been at timecode now
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodBaseTC = timecode;
			// A later reset or a changed start timecode puts vodRealStart back to -1, and the next
			// play then overwrites both values.
			vodRealStart = System.currentTimeMillis();
		}
	}

	// the on demand packets of the next ms milliseconds, read but not sent yet
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int ms)
	{
		synchronized(lock)
		{
			// Setting the start here matches what playVOD compares against, so packets peeked now
			// are kept for the first play rather than dropped.
			if (vodStartTC < 0)
				vodStartTC = rtpStream.getVODStartTimeTC();
			// Example: start 5000 and ms 2000 read up to 7000; a second peek of 2000 then reads up
			// to 9000, because it counts from vodReadTC.
			long from = vodReadTC >= 0 ? vodReadTC : vodStartTC;
			readVOD(rtpStream, from + ms);
			// A copy of everything queued, not only the next ms; the packets stay queued for
			// playVOD.
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	private final void readVOD(RTPStream rtpStream, long maxTC)
	{
		// Reads only move forward: a limit not above the last one does nothing, and once the end
		// is hit nothing more is read until a reset.
		if (vodEnd || maxTC <= vodReadTC)
			return;
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null || !reader.isOpen())
		{
			vodEnd = true;
			return;
		}
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// The cursor is reused across calls until reset, with its maximum timecode raised to maxTC
		// each time.
		cursor.getWriteControl().setMaxTC(maxTC);
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), frameCounters, null);
		vodPackets.addAll(packets);
		vodReadTC = maxTC;
		if (cursor.getWriteResults().isHitEnd())
			vodEnd = true;
	}

	private final int sendPacket(OutputStream out, RTPStream rtpStream, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		// Type 8 goes to the audio track and type 9 to the video track; every other type is
		// dropped and counts as 0 bytes.
		if (type != 8 && type != 9)
			return 0;
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
			track = (type == 8) ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack();
		if (track == null)
			return 0;
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
	}

	public int play(OutputStream out)
	{
		RTPStream rtpStream = getRTPStream();
		IMediaStream stream = streamPlay.getParent();
		// Checked before the lock is taken; a missing RTP stream or a closed parent sends nothing.
		if (rtpStream == null || stream == null || !stream.isOpen())
			return 0;
		synchronized(lock)
		{
			return rtpStream.isLive() ? playLive(out, rtpStream, stream) : playVOD(out, rtpStream, stream);
		}
	}

	private final int playLive(OutputStream out, RTPStream rtpStream, IMediaStream stream)
	{
		IMediaStream source = stream.getStreams().getStream(rtpStream.getStreamName());
		if (source == null)
			return 0;
		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		// Start choice: the lower target sequence, else the last key frame, else the newest
		// packet. Example: audio target 120 and video target 118 give 118, so lastSeq becomes 117.
		if (lastSeq < 0)
		{
			long startSeq = -1;
			if (targetAudioSeq >= 0)
				startSeq = targetAudioSeq;
			if (targetVideoSeq >= 0 && (startSeq < 0 || targetVideoSeq < startSeq))
				startSeq = targetVideoSeq;
			if (startSeq < 0)
			{
				AMFPacket keyFrame = source.getLastKeyFrame();
				startSeq = keyFrame != null ? keyFrame.getSeq() : packets.get(packets.size() - 1).getSeq();
			}
			lastSeq = startSeq - 1;
		}

		int bytes = 0;
		long firstSeq = packets.get(0).getSeq();
		// Relies on the list holding consecutive sequences from firstSeq. Example: firstSeq 100
		// and lastSeq 117 give index 18, the packet with sequence 118; a lastSeq behind the list
		// start clamps the index to 0.
		int index = (int)Math.max(0, lastSeq - firstSeq + 1);
		for (int i = index; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			// Advances even for skipped packets, so they are not examined again on the next call.
			lastSeq = packet.getSeq();
			if (packet.getType() == 8 && targetAudioSeq >= 0 && lastSeq < targetAudioSeq)
				continue;
			if (packet.getType() == 9 && targetVideoSeq >= 0 && lastSeq < targetVideoSeq)
				continue;
			bytes += sendPacket(out, rtpStream, source, packet);
		}
		return bytes;
	}

	private final int playVOD(OutputStream out, RTPStream rtpStream, IMediaStream stream)
	{
		// a new start position (PLAY with a range): what was read before is dropped
		if (vodStartTC != rtpStream.getVODStartTimeTC())
		{
			vodPackets.clear();
			vodReadTC = -1;
			vodEnd = false;
			cursor = new PlaylistCursor();
			vodStartTC = rtpStream.getVODStartTimeTC();
			vodRealStart = -1;
		}
		if (vodRealStart < 0)
		{
			vodBaseTC = vodStartTC;
			vodRealStart = System.currentTimeMillis();
		}
		// Example: start 10000 with 1500 ms elapsed gives playTo 11500; packets up to that
		// timecode are read and sent.
		long playTo = vodBaseTC + (System.currentTimeMillis() - vodRealStart);
		long playLen = rtpStream.getVODPlayLen();
		readVOD(rtpStream, playTo);

		int bytes = 0;
		while (!vodPackets.isEmpty() && vodPackets.getFirst().getAbsTimecode() <= playTo)
		{
			AMFPacket packet = vodPackets.removeFirst();
			// Example: start 10000 and length 3000 stop at the first packet past 13000; that
			// packet and the rest are dropped unsent.
			if (playLen > 0 && packet.getAbsTimecode() > vodStartTC + playLen)
			{
				vodPackets.clear();
				vodEnd = true;
				break;
			}
			bytes += sendPacket(out, rtpStream, stream, packet);
			rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
		}
		return bytes;
	}
}
