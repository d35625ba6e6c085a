/*
 * Builds codec headers bit by bit and checks what the media parsers read from them: H.264 and HEVC
 * SPS fields, MPEG-4 and MPEG-2 video headers, AAC ADTS headers, NAL escaping and length resizing,
 * SEI removal, ID3 frame bodies and Speex frame sizes. The nested Bits writer packs values most
 * significant bit first and writes Exp-Golomb codes, so every field a parser skips is present at
 * its exact width. Tests share no state; each builds its input and calls a static parser.
 */
package com.lanteza.wms.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class CodecHeaderTest
{
	// writes bits and Exp-Golomb codes, as an encoder lays out an SPS
	static class Bits
	{
		/**
		 * cur holds the bits of the byte being filled and count how many of them (0 to 7); at 8
		 * the byte is flushed to out.
		 */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int cur = 0;
		int count = 0;

		/**
		 * Writes the low n bits of value, top bit first; a value of -1 gives n one bits.
		 */
		void bits(int value, int n)
		{
			for (int i = n - 1; i >= 0; i--)
			{
				cur = (cur << 1) | ((value >> i) & 1);
				if (++count == 8)
				{
					out.write(cur);
					cur = 0;
					count = 0;
				}
			}
		}

		/**
		 * Writes value + 1 in binary after one fewer zeros than its length: ue(3) is 4 = 100, so
		 * 00 then 100 gives 00100.
		 */
		void ue(int value)
		{
			int v = value + 1;
			int len = 32 - Integer.numberOfLeadingZeros(v);
			bits(0, len - 1);
			bits(v, len);
		}

		/**
		 * A stop bit, then zeros to the byte boundary; without it the last partial byte would
		 * never reach out.
		 */
		byte[] trailing()
		{
			bits(1, 1);
			while (count != 0)
				bits(0, 1);
			return out.toByteArray();
		}
	}

	private static byte[] avcc(int width, int height)
	{
		Bits sps = new Bits();
		// 0x67 is nal_ref_idc 3 with NAL type 7, a sequence parameter set.
		sps.bits(0x67, 8);
		sps.bits(100, 8); // High profile: chroma format and bit depths follow
		sps.bits(0, 8);
		sps.bits(31, 8);
		sps.ue(0); // seq_parameter_set_id
		sps.ue(1); // chroma_format_idc 4:2:0
		sps.ue(0); // bit_depth_luma_minus8
		sps.ue(0); // bit_depth_chroma_minus8
		sps.bits(0, 1); // qpprime_y_zero_transform_bypass_flag
		sps.bits(0, 1); // seq_scaling_matrix_present_flag
		sps.ue(0); // log2_max_frame_num_minus4
		sps.ue(2); // pic_order_cnt_type
		sps.ue(1); // max_num_ref_frames
		// gaps_in_frame_num_value_allowed_flag.
		sps.bits(0, 1);
		// Sizes are in 16-pixel macroblocks less one: 1280 gives 79, and 1080 rounds up to 1088
		// lines, 68 macroblocks, written as 67.
		sps.ue((width + 15) / 16 - 1);
		sps.ue((height + 15) / 16 - 1);
		sps.bits(1, 1); // frame_mbs_only_flag
		sps.bits(1, 1); // direct_8x8_inference_flag
		// 4:2:0 crop is counted in 2-line units: 1088 - 1080 = 8 lines gives 4; 720 divides
		// evenly, so no crop is written.
		int cropBottom = ((height + 15) / 16 * 16 - height) / 2;
		sps.bits(cropBottom > 0 ? 1 : 0, 1);
		if (cropBottom > 0)
		{
			// Left, right and top offsets are 0; only the bottom is cropped.
			sps.ue(0);
			sps.ue(0);
			sps.ue(0);
			sps.ue(cropBottom);
		}
		sps.bits(0, 1); // vui_parameters_present_flag
		byte[] spsBytes = sps.trailing();
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		// avcC record: version 1, profile, compatibility and level, then 0xff (low two bits 3, so
		// 4-byte NAL lengths) and 0xe1 (one SPS), each parameter set after a 16-bit length.
		avcc.write(1);
		avcc.write(100);
		avcc.write(0);
		avcc.write(31);
		avcc.write(0xff);
		avcc.write(0xe1);
		avcc.write(spsBytes.length >> 8);
		avcc.write(spsBytes.length);
		avcc.write(spsBytes, 0, spsBytes.length);
		avcc.write(1);
		avcc.write(0);
		avcc.write(pps.length);
		avcc.write(pps, 0, pps.length);
		return avcc.toByteArray();
	}

	@Test
	public void h264SpsOfCodecConfigGivesFrameSize()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(1280, 720));
		assertEquals(1280, info.getFrameWidth());
		assertEquals(720, info.getFrameHeight());
		assertEquals(100, info.getProfile());
		assertEquals(31, info.getLevel());
		assertEquals(4, info.getNALUnitLen());

		info = H264Utils.decodeAVCC(avcc(1920, 1080));
		assertEquals(1920, info.getFrameWidth());
		assertEquals("cropped from 1088 lines", 1080, info.getFrameHeight());
	}

	// visual object sequence, visual object, then a video object layer with VBV parameters (14496-2 6.2.3)
	private static byte[] mpeg4Config(int width, int height)
	{
		Bits vol = new Bits();
		vol.bits(0x000001B0, 32);
		vol.bits(0xF5, 8); // profile and level
		vol.bits(0x000001B5, 32);
		vol.bits(0x09, 8); // video visual object
		vol.bits(0x00000120, 32);
		vol.bits(0, 1); // random_accessible_vol
		vol.bits(1, 8); // simple object type
		vol.bits(0, 1); // is_object_layer_identifier
		vol.bits(1, 4); // square pixels
		vol.bits(1, 1); // vol_control_parameters
		vol.bits(3, 3); // chroma 4:2:0, low_delay
		vol.bits(1, 1); // vbv_parameters: bit rate, buffer size and occupancy halves with their markers
		// 79 one bits fill the VBV fields and keep each marker bit at 1.
		for (int n : new int[] {15, 1, 15, 1, 15, 1, 3, 11, 1, 15, 1})
			vol.bits(-1, n);
		vol.bits(0, 2); // rectangular
		vol.bits(1, 1);
		vol.bits(25, 16); // vop_time_increment_resolution
		vol.bits(1, 1);
		vol.bits(0, 1); // fixed_vop_rate
		vol.bits(1, 1);
		// Width and height are 13 bits each, between marker bits.
		vol.bits(width, 13);
		vol.bits(1, 1);
		vol.bits(height, 13);
		vol.bits(1, 1);
		vol.bits(0, 1); // progressive
		return vol.trailing();
	}

	@Test
	public void mpeg4ConfigNeedsVideoObjectLayerAndGivesFrameSize()
	{
		byte[] config = mpeg4Config(352, 288);
		byte[] vop = {0, 0, 1, (byte)0xB6, 0x10, 0};
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(config, 0, config.length);
		frame.write(vop, 0, vop.length);
		// The VOP start code 0x1B6 ends the config, so exactly the bytes before it are returned.
		assertArrayEquals(config, MPEG4Utils.extractCodecBytes(frame.toByteArray()));

		frame.reset();
		// Ten bytes hold only the sequence and visual object headers (4 + 1 + 4 + 1), stopping
		// before the 0x120 layer start code.
		frame.write(config, 0, 10);
		frame.write(vop, 0, vop.length);
		assertNull("no video object layer before the VOP", MPEG4Utils.extractCodecBytes(frame.toByteArray()));

		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(10, config);
		assertEquals(352, info.getFrameWidth());
		assertEquals(288, info.getFrameHeight());
	}

	@Test
	public void aacAdtsHeaderParsed()
	{
		// 107 bytes: a 7-byte header with no CRC plus 100 bytes of payload.
		int frameLength = 7 + 100;
		// Byte 2 holds profile 1 (object type 2) and sample rate index 4 (44100); channel count 2
		// sits in byte 3's top bits; the 13-bit length spans bytes 3 to 5; 0xfc leaves zero extra
		// raw blocks, hence 1024 samples.
		byte[] adts = {(byte)0xff, (byte)0xf1, (byte)((1 << 6) | (4 << 2)), (byte)(0x80 | (frameLength >> 11)), (byte)(frameLength >> 3), (byte)(((frameLength & 7) << 5) | 0x1f), (byte)0xfc};
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(frameLength, frame.getSize());
		assertEquals(1024, frame.getSampleCount());

		// 0x71 breaks the low four bits of the 12-bit sync word.
		adts[1] = 0x71;
		assertNull("no sync word", AACUtils.decodeFrame(adts, 0));
	}

	@Test
	public void aacFirstChunkFoundFromAnOffset()
	{
		int frameLength = 10;
		byte[] adts = {(byte)0xff, (byte)0xf1, (byte)((1 << 6) | (4 << 2)), (byte)(0x80 | (frameLength >> 11)), (byte)(frameLength >> 3), (byte)(((frameLength & 7) << 5) | 0x1f), (byte)0xfc};
		byte[] buf = new byte[50];
		System.arraycopy(adts, 0, buf, 23, adts.length);
		System.arraycopy(adts, 0, buf, 33, adts.length);
		// Frames at 23 and 33, each 10 bytes, end at 43, which is 23 bytes past offset 20.
		assertEquals("length counted from the offset", 23, AACUtils.decodeFirstChunkAACP(buf, 20, 30));
	}

	// an HEVC SPS (1920x1080, 8 bit POC LSBs) whose VUI gives 60000/1001 timing
	private static H265CodecConfigInfo hevcSps(boolean longTermPics, boolean predictedSets)
	{
		Bits sps = new Bits();
		// 0x4201 is NAL type 33, a sequence parameter set, with temporal id 1.
		sps.bits(0x4201, 16); // NAL header
		sps.bits(1, 8); // vps id, one sub-layer, temporal id nesting
		// Profile space 0, tier 0, profile 1.
		sps.bits(0x01, 8); // Main profile
		// Compatibility flags, four source flags, then 44 reserved zero bits split into two
		// writes.
		sps.bits(0x60000000, 32);
		sps.bits(0xB, 4);
		sps.bits(0, 22);
		sps.bits(0, 22);
		sps.bits(93, 8); // level
		// SPS id 0, chroma format 1, then the size in luma samples, not macroblocks.
		sps.ue(0);
		sps.ue(1); // 4:2:0
		sps.ue(1920);
		sps.ue(1080);
		sps.bits(0, 1); // conformance window
		sps.ue(0);
		sps.ue(0);
		// POC LSBs are 4 + 4 = 8 bits wide, the width lt_ref_pic_poc_lsb_sps takes below.
		sps.ue(4); // log2_max_pic_order_cnt_lsb_minus4
		// Ordering info for the single sub-layer (4, 0, 0), then the six block size and transform
		// depth fields.
		sps.bits(1, 1);
		for (int v : new int[] {4, 0, 0, 0, 3, 0, 3, 0, 0})
			sps.ue(v);
		// Scaling lists off, AMP and SAO on, PCM off.
		sps.bits(0x6, 4); // no scaling list, amp, sao, no pcm
		sps.ue(predictedSets ? 3 : 1); // num_short_term_ref_pic_sets
		// Set 0: two negative pictures, none positive, each with delta 0 and marked used.
		sps.ue(2); // two negative pictures, no positive
		sps.ue(0);
		for (int i = 0; i < 2; i++)
		{
			sps.ue(0);
			sps.bits(1, 1);
		}
		for (int set = 1; predictedSets && set < 3; set++)
		{
			// Sets after the first are predicted with sign 0 and delta 0, then one used flag per
			// picture of the set before plus one: set 0 has 2 pictures, so set 1 has 3 flags and
			// set 2 has 4; a parser that miscounts reads the timing from shifted bits.
			sps.bits(1, 1); // predicted from the set before
			sps.bits(0, 1);
			sps.ue(0);
			for (int j = 0; j < set + 2; j++) // one more than the pictures of the set before
				sps.bits(1, 1);
		}
		sps.bits(longTermPics ? 1 : 0, 1);
		if (longTermPics)
		{
			// One long-term picture: 8 POC bits and a used flag.
			sps.ue(1);
			sps.bits(5, 8); // lt_ref_pic_poc_lsb_sps
			sps.bits(1, 1);
		}
		sps.bits(0x7, 3); // temporal mvp, strong intra smoothing, vui
		sps.bits(0, 8); // no aspect, overscan, signal type, chroma location, fields, display window
		// Timing present: 1001 ticks at 60000 Hz, about 59.94 frames a second.
		sps.bits(1, 1);
		sps.bits(1001, 32);
		sps.bits(60000, 32);
		sps.bits(0, 1);
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		H265Utils.decodeSPS(info, new BitReader(sps.trailing()));
		info.postParse();
		return info;
	}

	@Test
	public void hevcSpsTimingAfterLongTermPictures()
	{
		assertEquals(60000.0 / 1001, hevcSps(false, false).frameRate, 1e-6);
		assertEquals("POC LSBs of fixed width", 60000.0 / 1001, hevcSps(true, false).frameRate, 1e-6);
	}

	@Test
	public void hevcSpsTimingAfterPredictedShortTermSets()
	{
		assertEquals(60000.0 / 1001, hevcSps(false, true).frameRate, 1e-6);
	}

	// an MPEG-2 sequence header of 720x576 with the given aspect ratio and frame rate codes
	private static byte[] mpeg2SequenceHeader(int aspect, int frameRate)
	{
		Bits seq = new Bits();
		seq.bits(0x000001B3, 32);
		// 720x576 in 12-bit fields, then 4-bit aspect and frame rate codes.
		seq.bits(720, 12);
		seq.bits(576, 12);
		seq.bits(aspect, 4);
		seq.bits(frameRate, 4);
		seq.bits(0x3FFFF, 18); // bit_rate
		seq.bits(1, 1);
		seq.bits(112, 10); // vbv_buffer_size
		seq.bits(0, 3); // constrained parameters, no quantiser matrices
		// 32 + 12 + 12 + 4 + 4 + 18 + 1 + 10 + 3 = 96 bits, already byte-aligned, so no trailing
		// bits are added.
		return seq.out.toByteArray();
	}

	@Test
	public void mpeg2FrameRateFromSequenceHeader()
	{
		// Frame rate code 6 is 50 frames a second; code 4 is 30000/1001.
		byte[] seq = mpeg2SequenceHeader(2, 6);
		assertEquals(50.0, MPEG2Utils.decodeConfigBytes(seq, 0, seq.length).getFrameRate(), 1e-6);
		seq = mpeg2SequenceHeader(2, 4);
		assertEquals(30000.0 / 1001, MPEG2Utils.decodeConfigBytes(seq, 0, seq.length).getFrameRate(), 1e-6);

		// two pictures in one packet: the second one frame later
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		pes.write(seq, 0, seq.length);
		// After the picture start code come a 10-bit temporal reference and a 3-bit coding type:
		// 0x08 gives type 1 (I), and 0x10 below gives type 2 (P).
		pes.write(new byte[] {0, 0, 1, 0, 0, 0x08, (byte)0xff, (byte)0xff}, 0, 8); // I picture
		pes.write(new byte[] {0, 0, 1, 0, 0, 0x10, (byte)0xff, (byte)0xff}, 0, 8); // P picture
		byte[] data = pes.toByteArray();
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));
		java.util.List<RTPPacket> pictures = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, pictures.size());
		// One frame at 30000/1001 is 1001/30 = 33 ms in integer division.
		assertEquals(1000 + 1001 / 30, pictures.get(1).getTimecodeMillis());
	}

	@Test
	public void mpeg2DisplayWidthFromAspectRatio()
	{
		// Aspect code 3 is 16:9: 576 * 16 / 9 = 1024; code 1 keeps 720. Frame rate code 3 is 25.
		byte[] seq = mpeg2SequenceHeader(3, 3);
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(seq, 0, seq.length);
		assertEquals("16:9", 1024, info.getDisplayWidth());
		seq = mpeg2SequenceHeader(1, 3);
		assertEquals("square samples", 720, MPEG2Utils.decodeConfigBytes(seq, 0, seq.length).getDisplayWidth());
	}

	@Test
	public void nalEmulationPreventionAndLengthFieldResize()
	{
		// A 03 goes in wherever two zeros are followed by a byte from 00 to 03: twice in the run
		// of five zeros and once before the existing 03.
		byte[] rbsp = {0x65, 0, 0, 0, 0, 0, 1, 0, 0, 3, 5};
		byte[] escaped = {0x65, 0, 0, 3, 0, 0, 3, 0, 1, 0, 0, 3, 3, 5};
		assertTrue(H264Utils.needsNALEscape(rbsp, 0, rbsp.length));
		// 04 after two zeros needs no escape.
		assertFalse(H264Utils.needsNALEscape(new byte[] {0x65, 0, 0, 4}, 0, 4));
		assertArrayEquals(escaped, H264Utils.nalEscape(rbsp, 0, rbsp.length));
		assertArrayEquals(rbsp, H264Utils.nalUnescape(escaped, 0, escaped.length));

		// 2 byte NAL lengths to 4; a last NAL unit cut short is dropped
		byte[] nals = {0, 2, 0x65, (byte)0x88, 0, 1, 0x41, 0, 5, 0x41};
		// Lengths of 2 and 1 are rewritten as 4-byte fields; the third claims 5 bytes but has 1,
		// so it is dropped.
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x65, (byte)0x88, 0, 0, 0, 1, 0x41}, H264Utils.fixNALUnitSizeLen(nals, 0, nals.length, 2, 4));
	}

	@Test
	public void seiMessageRemovedFromLiveVideoPacket()
	{
		// FLV AVC keyframe header, then 4-byte-length NAL units: a 2-byte delimiter, an 11-byte
		// SEI and a 3-byte slice; the SEI holds type 5 with escaped payload 00 00 03 01, type 6
		// with 0x84, then stop byte 0x80.
		byte[] data = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, (byte)0xf0, 0, 0, 0, 11, 0x06, 5, 3, 0, 0, 3, 1, 6, 1, (byte)0x84, (byte)0x80, 0, 0, 0, 3, 0x65, (byte)0x88, 0x10};
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(2, messages.getMessageCount());
		H264SEIMessage first = messages.getMessage(0);
		assertEquals(5, first.getPayloadType());
		assertArrayEquals("payload unescaped", new byte[] {0, 0, 1}, java.util.Arrays.copyOfRange(first.getPayloadBuffer(), first.getPayloadOffset(), first.getPayloadOffset() + first.getPayloadLen()));

		// Dropping the type 6 message removes 3 bytes, so the SEI length goes from 11 to 8 and its
		// first payload is escaped again.
		messages.removeMessage(1);
		assertTrue(messages.isModified());
		messages.injectSEIMessages(packet, 4);
		byte[] expected = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, (byte)0xf0, 0, 0, 0, 8, 0x06, 5, 3, 0, 0, 3, 1, (byte)0x80, 0, 0, 0, 3, 0x65, (byte)0x88, 0x10};
		assertEquals(expected.length, packet.getSize());
		assertArrayEquals("SEI after the delimiter, escaped again", expected, java.util.Arrays.copyOf(packet.getData(), packet.getSize()));
		assertFalse(messages.isModified());
	}

	@Test
	public void id3FrameBodyEndsAtFrameEnd()
	{
		// a text frame whose string lacks its terminator, then a second frame
		byte[] tag = {'T', 'X', 'T', '1', 0, 0, 0, 4, 0, 0, 0, 'a', 'b', 'c', 'T', 'X', 'T', '2', 0, 0, 0, 2, 0, 0, 0, 'd'};
		// A 10-byte frame header plus the 4 body bytes of TXT1 make 14; the second frame is not
		// consumed.
		com.lanteza.wms.media.mp3.model.idtags.ID3DeserializeFrameResult res = com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase.deserializeFrame(tag, 0, tag.length);
		assertEquals(14, res.len);
		assertEquals("abc", ((com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameTextInformation)res.frame).getValue());
	}

	@Test
	public void id3SynchronizedTextKeepsLastEntry()
	{
		// Encoding 0, language, timestamp format, content type and an empty descriptor, then "la"
		// at 10 and "lb" at 20, the last ending exactly at the body end.
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0, 0, 0, 10, 'l', 'b', 0, 0, 0, 0, 20};
		com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText sylt = new com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText();
		sylt.deserializeBody(body, 0, body.length);
		assertEquals(2, sylt.getContentDescriptors().size());
		assertEquals("lb", sylt.getContentDescriptors().get(1).getValue());
		assertEquals(20, sylt.getContentDescriptors().get(1).getTimecode());
	}

	@Test
	public void id3BufferSizeFrameKeepsFieldsEndingAtBodyEnd()
	{
		// A 3-byte buffer size, a flag byte of 1, then a 4-byte offset 0x40 = 64; the 4-byte read
		// below holds the flag but no offset.
		byte[] body = {0, 0x10, 0, 1, 0, 0, 0, 0x40};
		com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize rbuf = new com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize();
		rbuf.deserializeBody(body, 0, body.length);
		assertEquals(64, rbuf.getOffsetToNextTag());
		rbuf = new com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize();
		rbuf.deserializeBody(body, 0, 4);
		assertEquals(1, rbuf.getEmbeddedFlag());
	}

	@Test
	public void speexNarrowbandFrameValidated()
	{
		// sub-mode 1 frame (43 bits) padded to 6 bytes
		byte[] data = {0x08, 0, 0, 0, 0, 0};
		// 0x08 is wideband bit 0 and sub-mode 1; 43 of its 48 bits are used, leaving 5.
		com.lanteza.util.BitReaderFast br = new com.lanteza.util.BitReaderFast(data, 0, data.length);
		assertEquals(com.lanteza.wms.media.speex.SpeexUtils.VALIDFRAMERESULT_GOODFRAME, com.lanteza.wms.media.speex.SpeexUtils.validateFrame(br));
		assertEquals(5, br.remaining());
		// sub-mode 7 frame (492 bits) cut to 10 bytes
		assertFalse(com.lanteza.wms.media.speex.SpeexUtils.validatePacket(new byte[] {0x38, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 10));
	}

	@Test
	public void speexWidebandLayerSkipped()
	{
		// narrowband sub-mode 1 frame, then a wideband sub-mode 1 layer (36 bits)
		byte[] data = {0x08, 0, 0, 0, 0, 0x12, 0, 0, 0, 0};
		com.lanteza.util.BitReaderFast br = new com.lanteza.util.BitReaderFast(data, 0, data.length);
		assertEquals(com.lanteza.wms.media.speex.SpeexUtils.VALIDFRAMERESULT_GOODFRAME, com.lanteza.wms.media.speex.SpeexUtils.validateFrame(br));
		assertEquals(1, br.remaining());
	}

	@Test
	public void speexInbandSignalSkipped()
	{
		// in-band code 2 (4 bits of data), then a narrowband sub-mode 1 frame
		byte[] data = {0x71, 0, 0x40, 0, 0, 0, 0};
		com.lanteza.util.BitReaderFast br = new com.lanteza.util.BitReaderFast(data, 0, data.length);
		assertEquals(com.lanteza.wms.media.speex.SpeexUtils.VALIDFRAMERESULT_GOODFRAME, com.lanteza.wms.media.speex.SpeexUtils.validateFrame(br));
		assertEquals(0, br.remaining());
	}
}
