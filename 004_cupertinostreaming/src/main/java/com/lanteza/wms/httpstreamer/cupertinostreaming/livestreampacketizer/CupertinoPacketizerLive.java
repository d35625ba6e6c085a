/*
 * Packetizes FLV-style packets into MPEG-2 transport stream bytes, or into raw packed audio, for
 * Cupertino segments. A caller feeds video codec config packets, which are kept as SPS/PPS, and
 * calls getTSHeader, which writes the PAT and PMT and decides whether the PCR travels on video or
 * audio. After that, each video packet becomes one PES, each list of audio packets becomes one
 * PES, and ID3Frames become either a PES on the data PID or inline bytes. Continuity counters, the
 * parameter sets, the AAC header template and the optional encryptor are instance state carried
 * from call to call, so the order of calls on one instance matters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

/*
 * Turns FLV style audio/video packets into MPEG-2 transport stream packets (H.264 in Annex B with access
 * unit delimiters, AAC in ADTS, MP3, AC-3, timed ID3 on the data PID) or into packed audio; with a sample
 * encryptor it applies SAMPLE-AES to the NAL units and audio frames.
 */
public class CupertinoPacketizerLive
{
	/**
	 * These are the standard PES stream ids for the first video stream, the first audio stream and
	 * private stream 1. The data PES uses private stream 1 for its ID3 payload.
	 */
	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	/**
	 * The Annex B start code is written before every NAL unit. ACCESSUNITDELIMITER is that same
	 * start code followed by an access unit delimiter NAL (type 9).
	 */
	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] ACCESSUNITDELIMITER = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};

	/**
	 * These are the PIDs the PMT announces and the PES writers use. A setter must be called before
	 * getTSHeader so that both sides agree.
	 */
	protected int videoPID = 256;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected boolean forceH264BaselineProfile = false;
	protected int forceAACProfile = -1;
	protected boolean enableDataEvents = true;
	protected boolean alwaysSendZeroPacketLen = false;
	protected ICupertinoEncryptor encryptor = null;

	/**
	 * Each PID has its own 4-bit continuity counter, carried across calls so consecutive packets
	 * keep counting. The writers advance them, and resetCounters sets all of them back to 0.
	 */
	protected int patCounter = 0;
	protected int pmtCounter = 0;
	protected int videoCounter = 0;
	protected int audioCounter = 0;
	protected int dataCounter = 0;

	// PCR goes on the video PID, or on the audio PID when the stream has no video
	protected boolean pcrOnAudio = false;

	/**
	 * The latest SPS and PPS list from a video codec config packet, which are injected before key
	 * frames that lack their own. aacFrame is the ADTS header template built from the AAC codec
	 * config.
	 */
	private byte[] sps = null;
	private List<byte[]> ppss = null;
	private AACFrame aacFrame = null;

	public CupertinoPacketizerLive()
	{
	}

	/**
	 * Packed audio has no PAT/PMT, so this header carries the segment's start time, given in 90
	 * kHz units.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean isEncrypted)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90, audioCodecId, codecInfoAudio, isEncrypted);
	}

	public void resetCounters()
	{
		patCounter = 0;
		pmtCounter = 0;
		videoCounter = 0;
		audioCounter = 0;
		dataCounter = 0;
	}

	/**
	 * Maps an FLV video codec id to the PMT stream type; -1 means the segment has no video. FLV id
	 * 7 is AVC, so only H.264 gets the encrypted type.
	 */
	private static int videoStreamType(int videoCodec, boolean isEncrypted)
	{
		if (videoCodec < 0)
			return -1;
		if (isEncrypted && videoCodec == 7)
			return 0xDB; // SAMPLE-AES H.264
		return TransportStreamUtils.videoCodecToStreamType(videoCodec);
	}

	/**
	 * Only audio codecs 10 and 1 have encrypted stream types here. Every other codec falls through
	 * to the clear mapping, even when isEncrypted is set.
	 */
	private static int audioStreamType(int audioCodec, boolean isEncrypted)
	{
		if (audioCodec < 0)
			return -1;
		if (isEncrypted)
		{
			if (audioCodec == 10)
				return 0xCF; // SAMPLE-AES AAC
			if (audioCodec == 1)
				return 0xC1; // SAMPLE-AES AC-3
		}
		return TransportStreamUtils.audioCodecToStreamType(audioCodec, 0);
	}

	// PAT and PMT that start each segment
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo codecInfoVideo, int audioCodec, MediaCodecInfoAudio codecInfoAudio, boolean isEncrypted)
	{
		// The call also decides where the PCR goes: when there is no video stream type, pcrOnAudio
		// is set. It must therefore run before the PES writers of the same segment.
		int videoType = videoStreamType(videoCodec, isEncrypted);
		int audioType = audioStreamType(audioCodec, isEncrypted);
		pcrOnAudio = videoType < 0;
		// Two transport packets: the PAT at offset 0 and the PMT right after it.
		byte[] header = new byte[2 * TransportStreamUtils.TS_PACKETLEN];
		TransportStreamUtils.fillPAT(header, 0, patCounter);
		// The counter wraps at 4 bits, so 15 becomes 0.
		patCounter = (patCounter + 1) & 0x0F;
		TransportStreamUtils.fillPMT(header, TransportStreamUtils.TS_PACKETLEN, pmtCounter, false, videoPID, audioPID, videoType, audioType);
		pmtCounter = (pmtCounter + 1) & 0x0F;
		return header;
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Packets that are not AVC, have no data, or are under 6 bytes leave the stored SPS/PPS
		// untouched. The AVCC record starts after the 5-byte FLV video tag header.
		if (data == null || packet.getSize() < 6 || FLVUtils.getVideoCodec(data[0]) != 7)
			return;
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, 5, packet.getSize() - 5);
		if (parts.sps != null)
		{
			sps = parts.sps;
			// Byte 1 of the SPS is profile_idc. The clone leaves the array returned by
			// breakApartAVCC unchanged, while the stored copy reports baseline (66).
			if (forceH264BaselineProfile && sps.length > 1)
			{
				sps = sps.clone();
				sps[1] = 66;
			}
		}
		// An empty PPS list keeps the PPS list seen earlier.
		if (!parts.ppss.isEmpty())
			ppss = parts.ppss;
	}

	/**
	 * Only coded slice NAL units (types 1 and 5) go to the encryptor, and a null result falls back
	 * to the clear bytes. Every unit is preceded by a 4-byte start code.
	 */
	private void writeNALUnit(ByteArrayOutputStream out, byte[] data, int offset, int len)
	{
		byte[] nal = null;
		int nalType = data[offset] & 0x1F;
		if (encryptor != null && (nalType == 1 || nalType == 5))
			nal = encryptor.encryptVideoNALUnit(data, offset, len);
		out.write(STARTCODE, 0, STARTCODE.length);
		if (nal != null)
			out.write(nal, 0, nal.length);
		else
			out.write(data, offset, len);
	}

	// H.264 access unit in Annex B: delimiter, parameter sets before key frames, the NAL units of the packet
	private byte[] videoPacketToAnnexB(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only AVC NALU packets (AVCPacketType 1) pass. Sequence headers and other packet types
		// return null, and videoPacketToTS then returns null too.
		if (data == null || size <= 5 || FLVUtils.getVideoCodec(data[0]) != 7 || data[1] != 1)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size + 64);
		// Delimiters found in the packet are skipped below, so each access unit starts with
		// exactly this one.
		out.write(ACCESSUNITDELIMITER, 0, ACCESSUNITDELIMITER.length);
		boolean hasParameterSets = false;
		int pos = 5;
		// Length prefixes are read as 4 bytes big-endian. A zero or overrunning length stops the
		// loop and keeps what was written so far. For example, the prefix 00 00 01 00 at pos 5
		// gives a 256-byte NAL at 9..264, with the next prefix at 265.
		while (pos + 4 <= size)
		{
			int nalLen = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = data[pos] & 0x1F;
			if (nalType == 9)
			{
				pos += nalLen;
				continue;
			}
			if (nalType == 7 || nalType == 8)
				hasParameterSets = true;
			// An IDR slice with no SPS/PPS earlier in the same packet gets the stored ones first.
			// They are written clear, since they bypass writeNALUnit. Setting hasParameterSets
			// then stops a second injection for later IDR slices in the packet.
			if (nalType == 5 && !hasParameterSets && sps != null)
			{
				out.write(STARTCODE, 0, STARTCODE.length);
				out.write(sps, 0, sps.length);
				if (ppss != null)
				{
					for (byte[] pps : ppss)
					{
						out.write(STARTCODE, 0, STARTCODE.length);
						out.write(pps, 0, pps.length);
					}
				}
				hasParameterSets = true;
			}
			writeNALUnit(out, data, pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		// The frame counts as a key frame if either the holder or the FLV frame type says so.
		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);
		byte[] payload = videoPacketToAnnexB(packet);
		if (payload == null)
			return null;
		long dts = holder.getTimecode90();
		// The composition offset is in milliseconds, so it is multiplied by 90 to reach 90 kHz.
		// For example, DTS 900000 with an offset of 40 gives PTS 903600.
		long pts = dts + (long)FLVUtils.getVideoTimecodeOffset(packet) * 90L;
		byte[] header = CupertinoTransportStreamUtils.createPESHeader(STREAMID_VIDEO, payload.length, pts, dts, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + payload.length / 8 + 400);
		// The DTS also serves as the PCR, unless the PCR is on audio, in which case -1 is passed
		// instead. writePES returns the next continuity counter value.
		videoCounter = CupertinoTransportStreamUtils.writePES(out, videoPID, videoCounter, header, payload, 0, payload.length, pcrOnAudio ? -1 : dts, isKey);
		return out.toByteArray();
	}

	/*
	 * The elementary stream bytes of one audio packet: ADTS frame for AAC (from the codec config seen before),
	 * the frame bytes for MP3 and AC-3; null for a codec config packet
	 */
	private byte[] audioPacketToFrame(AMFPacket packet, IMediaCodecInfo codecInfo)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size < 2)
			return null;
		// The codec id comes from the FLV audio tag header byte; 10 is AAC.
		int codec = FLVUtils.getAudioCodec(data[0] & 0xFF);
		if (codec == 10)
		{
			// An AAC sequence header emits nothing. Instead, its AudioSpecificConfig at byte 2
			// becomes the ADTS template, marked without CRC, with the profile optionally forced.
			if (data[1] == 0)
			{
				if (size >= 4)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					aacFrame.setErrorBitsAbsent(true);
					if (forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
				}
				return null;
			}
			// Without an in-band sequence header, the codec info's config (which needs at least 2
			// bytes) seeds the template. With neither source, raw AAC frames are dropped.
			if (aacFrame == null && codecInfo != null && codecInfo.getCodecConfig() != null && codecInfo.getCodecConfig().length >= 2)
			{
				aacFrame = AACUtils.decodeAACCodecConfig(codecInfo.getCodecConfig(), 0);
				aacFrame.setErrorBitsAbsent(true);
			}
			if (aacFrame == null)
				return null;
			// The ADTS length covers header plus payload. For example, a 300-byte packet gives 298
			// raw bytes and a frame of AAC_HEADER_SIZE + 298.
			int rawLen = size - 2;
			byte[] frame = new byte[AACUtils.AAC_HEADER_SIZE + rawLen];
			aacFrame.setSize(frame.length);
			AACUtils.frameToDTSBuffer(aacFrame, frame, 0);
			System.arraycopy(data, 2, frame, AACUtils.AAC_HEADER_SIZE, rawLen);
			return encryptAudio(codec, frame);
		}
		// For other codecs only the one-byte tag header is stripped.
		byte[] frame = new byte[size - 1];
		System.arraycopy(data, 1, frame, 0, frame.length);
		return encryptAudio(codec, frame);
	}

	/**
	 * A null result from the encryptor keeps the clear frame.
	 */
	private byte[] encryptAudio(int codec, byte[] frame)
	{
		if (encryptor == null)
			return frame;
		byte[] encrypted = encryptor.encryptAudioFrame(codec, frame, 0, frame.length, 0);
		return encrypted != null ? encrypted : frame;
	}

	private byte[] audioPacketsToES(List<CupertinoPacketHolder> holders)
	{
		// Returns null when the list is null, or when every packet was skipped or was a config
		// packet. The TS and packed callers then produce nothing.
		if (holders == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			if (holder.getPacket() == null)
				continue;
			byte[] frame = audioPacketToFrame(holder.getPacket(), holder.getCodecInfo());
			if (frame != null)
				out.write(frame, 0, frame.length);
		}
		return out.size() > 0 ? out.toByteArray() : null;
	}

	private long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		// Takes the time of the first holder that has a packet, even if it is a config packet;
		// returns 0 when there is none.
		for (CupertinoPacketHolder holder : holders)
		{
			if (holder.getPacket() != null)
				return holder.getTimecode90();
		}
		return 0;
	}

	// one PES with the frames of the group, timed by its first packet
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] payload = audioPacketsToES(holders);
		if (payload == null)
			return null;
		long pts = firstTimecode90(holders);
		// The audio PES carries only a PTS (the DTS is -1). Its last flag comes from
		// alwaysSendZeroPacketLen, whereas the video path always passes true.
		byte[] header = CupertinoTransportStreamUtils.createPESHeader(STREAMID_AUDIO, payload.length, pts, -1, alwaysSendZeroPacketLen);
		ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + payload.length / 8 + 400);
		// On streams without video, the PTS is also the PCR and the final flag is set. Otherwise
		// audio carries no PCR.
		audioCounter = CupertinoTransportStreamUtils.writePES(out, audioPID, audioCounter, header, payload, 0, payload.length, pcrOnAudio ? pts : -1, pcrOnAudio);
		return out.toByteArray();
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		// Packed audio is the raw ES bytes, and all three formats share this path. For AAC, the
		// ADTS headers are already added by audioPacketToFrame.
		return audioPacketsToES(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	// timed ID3 metadata: a PES on the data PID
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		// Returns null when data events are off or there are no frames, so callers must accept
		// null.
		if (!enableDataEvents || id3Frames == null || id3Frames.isEmpty())
			return null;
		byte[] payload = id3Frames.serialize(true, false, 0);
		byte[] header = CupertinoTransportStreamUtils.createPESHeader(STREAMID_PRIVATE1, payload.length, timecode90, -1, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 400);
		// The data PES never carries a PCR, and its flag is always false.
		dataCounter = CupertinoTransportStreamUtils.writePES(out, dataPID, dataCounter, header, payload, 0, payload.length, -1, false);
		return out.toByteArray();
	}

	// packed audio carries ID3 tags inline
	private byte[] dataPacketsToPacked(ID3Frames id3Frames)
	{
		// The serialized tag goes straight into the packed stream, with no PES wrapping and no
		// timestamp.
		if (!enableDataEvents || id3Frames == null || id3Frames.isEmpty())
			return null;
		return id3Frames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return dataPacketsToPacked(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return dataPacketsToPacked(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return dataPacketsToPacked(id3Frames);
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		// The video and audio paths share this encryptor; null turns sample encryption off.
		this.encryptor = encryptor;
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		// A negative value keeps the stream's profile. The setting applies only when a new AAC
		// sequence header is read, not to a template already seeded from codec info.
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		// When false, every data method returns null.
		this.enableDataEvents = enableDataEvents;
	}

	public boolean getAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}
}
