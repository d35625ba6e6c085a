/*
 * Builds DVR chunks from buffered packets for the audio, video and data tracks (FLV tag types 8, 9
 * and 18) and for onMetadata. A holder, or each holder of a group, gives one sample per usable
 * packet, with timecodes rebased onto the chunk's DVR start. The fragment is written atom by atom
 * into a buffer sized in advance and then trimmed. The chunk is stamped with timing, codec,
 * encryption and bitrate data. A failure is logged and gives null, and so does a chunk with no
 * samples.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the RTMP packets of a chunk into a DVR chunk: an MP4 fragment (moof with traf, the DVR
 * header and codec uuid atoms, then mdat) in the layout that DvrChunkToAMFPacketParser reads back.
 * Times are in milliseconds, written in 100ns units.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> logClass = DvrPacketConverter.class;

	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int chunkDuration, DvrPacketHolder holder)
	{
		return createChunk(8, dvrStartTime, chunkDuration, holder);
	}

	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int chunkDuration, DvrPacketHolder holder)
	{
		return createChunk(9, dvrStartTime, chunkDuration, holder);
	}

	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int chunkDuration, DvrPacketHolder holder)
	{
		return createChunk(18, dvrStartTime, chunkDuration, holder);
	}

	/**
	 * Sizes a buffer for the packet, writes the metadata uuid atom into it, and copies out only
	 * the bytes written; the chunk carries just its DVR and packet start times.
	 */
	public DvrChunk createDvrOnMetadataChunk(long metaTime, long startTimecode, AMFPacket packet)
	{
		try
		{
			byte[] data = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
			int size = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(data, 0, new MP4FragmentWriterContext(), packet);
			byte[] bytes = new byte[size];
			System.arraycopy(data, 0, bytes, 0, size);

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(bytes);
			chunk.setDvrStart(metaTime);
			chunk.setPacketStart(startTimecode);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrOnMetadataChunk: " + metaTime, e);
		}
		return null;
	}

	private final DvrChunk createChunk(int type, long dvrStartTime, int chunkDuration, DvrPacketHolder holder)
	{
		// No holder gives no chunk, rather than an exception.
		if (holder == null)
			return null;
		try
		{
			List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
			// A group contributes its members in order, but the group holder itself still supplies
			// the codec, timing and encryption data used below.
			if (holder.isGroup())
				holders.addAll(holder.getHolders());
			else
				holders.add(holder);

			List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
			long firstTimecode = -1;
			for (DvrPacketHolder item : holders)
			{
				AMFPacket packet = item.getPacket();
				// Codec config packets and packets without data hold no sample, so they are
				// skipped.
				if (item.isCodecConfig() || packet == null || packet.getData() == null)
					continue;
				MP4MediaPacket mediaPacket = toMediaPacket(type, packet);
				if (mediaPacket == null)
					continue;
				// The first kept packet, not the first holder, anchors the times: timecodes 1000,
				// 1033 and 1066 with dvrStartTime 60000 become 60000, 60033 and 60066.
				if (firstTimecode < 0)
					firstTimecode = item.getPacketTimecode();
				mediaPacket.setTimecode(dvrStartTime + (item.getPacketTimecode() - firstTimecode));
				packets.add(mediaPacket);
			}
			// Nothing is left to write, for example in a group holding only codec config, so no
			// chunk is made.
			if (packets.isEmpty())
				return null;

			int codec = holder.getCodec();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = packets;
			media.trackType = type;
			// Start and duration are multiplied by timescaleAdjust into the fragment's timescale,
			// while lastTimecode stays in milliseconds.
			media.startTimecode = dvrStartTime * media.timescaleAdjust;
			media.duration = chunkDuration * media.timescaleAdjust;
			media.lastTimecode = dvrStartTime + chunkDuration;

			// Sized in advance with 256 bytes of slack; writing past the end would throw, and the
			// error is logged below.
			byte[] data = new byte[DvrChunkCreator.getFragmentSize(media, holder, true) + 256];
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			// Each writer returns the next offset, and every stop closes the box its start opened,
			// so this order nests traf, then the two uuid atoms, inside moof, with mdat after it.
			int offset = DvrChunkCreator.writeStartMOOF(data, 0, context);
			offset = DvrChunkCreator.writeAtomMFHD(data, offset, context, media);
			offset = DvrChunkCreator.writeStartTRAF(data, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(data, offset, context, media);
			offset = DvrChunkCreator.writeAtomTRUN(data, offset, context, media);
			offset = DvrChunkCreator.writeAtomSDTP(data, offset, context, media);
			offset = DvrChunkCreator.writeAtomUUID(data, offset, context, media);
			offset = DvrChunkCreator.writeStopTRAF(data, offset, context);
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(data, offset, context, holder, dvrStartTime, 1000, chunkDuration);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(data, offset, context, holder.getCodecInfo(), type, codec);
			offset = DvrChunkCreator.writeStopMOOF(data, offset, context);
			offset = DvrChunkCreator.writeStartMDAT(data, offset, context);
			// Sample bytes go into mdat in packet order, the same list trun was written from, so
			// each size in trun lines up with its data.
			for (IMP4MediaPacket mediaPacket : packets)
			{
				for (IPacketFragment fragment : mediaPacket.getFragmentList().getFragments())
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, offset, fragment.getLen());
					offset += fragment.getLen();
				}
			}
			offset = DvrChunkCreator.writeStopMDAT(data, offset, context);

			byte[] bytes = data;
			// Trimmed only when the estimate was larger than the bytes written.
			if (offset != data.length)
			{
				bytes = new byte[offset];
				System.arraycopy(data, 0, bytes, 0, offset);
			}

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(bytes);
			chunk.setDvrStart(dvrStartTime);
			chunk.setDuration(chunkDuration);
			// These starts come from the holder (the group, for a group), not from the first kept
			// packet.
			chunk.setUtcStart(holder.getUtcTimecode());
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setEncrypts(holder.getEncryptions());
			// Codec info is stored by kind; any other kind sets neither field.
			if (holder.getCodecInfo() instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)holder.getCodecInfo());
			else if (holder.getCodecInfo() instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)holder.getCodecInfo());
			// Bits per second from the chunk size and its duration in ms: 50000 bytes over 2000 ms
			// gives 200000. A zero duration skips the bitrate rather than dividing by zero.
			if (chunkDuration > 0)
				chunk.setBitrate((int)((bytes.length * 8L * 1000L) / chunkDuration));
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createChunk: type " + type + " at " + dvrStartTime, e);
		}
		return null;
	}

	/**
	 * The sample of one packet: its body without the FLV media header (5 bytes of video,
	 * 2 of AAC audio, 1 of other audio), as DvrChunkToAMFPacketParser puts them back.
	 */
	private final MP4MediaPacket toMediaPacket(int type, AMFPacket packet)
	{
		byte[] body = packet.getData();
		int headerSize = 0;
		MP4MediaPacket mediaPacket = new MP4MediaPacket();
		mediaPacket.setType(type);
		// Video samples also carry the keyframe flag and the composition offset.
		if (type == 9)
		{
			headerSize = 5;
			mediaPacket.setFrameType(FLVUtils.isVideoKeyFrame(packet) ? 1 : 0);
			mediaPacket.setCTTS(FLVUtils.getVideoTimecodeOffset(packet));
		}
		else if (type == 8)
			headerSize = FLVUtils.getAudioCodec(packet) == 10 ? 2 : 1;
		// The packet's stated size caps how much of the body counts, and the array length caps
		// that.
		int size = Math.min(packet.getSize(), body.length);
		// A packet with nothing after its header gives no sample, for example a 5 byte video
		// packet; data packets have no header, so only an empty body is refused.
		if (size <= headerSize)
			return null;
		// The sample covers the body from the end of its header.
		mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(body, headerSize, size - headerSize));
		return mediaPacket;
	}
}
