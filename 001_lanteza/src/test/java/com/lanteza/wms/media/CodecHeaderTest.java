/*
 * Builds H.264 and MPEG-4 video configuration bitstreams by hand with a small bit writer, then
 * checks that the media utilities read frame size, profile and level back from them. It also
 * decodes a handmade ADTS header and round-trips NAL emulation prevention and NAL length resizing.
 * Finally it removes one SEI message from a live video packet in place and checks the rewritten
 * bytes. The tests share no state; Bits and the two config builders are their only common helpers.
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

public class CodecHeaderTest
{
	// writes bits and Exp-Golomb codes, as an encoder lays out an SPS
	static class Bits
	{
		/**
		 * out holds the completed bytes. cur holds the bits of the byte in progress, most
		 * significant first, and count says how many of its eight are filled.
		 */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int cur = 0;
		int count = 0;

		void bits(int value, int n)
		{
			// Writes the low n bits of value from the highest down, so bits(-1, n) writes n ones
			// and bits(0x000001B0, 32) writes a whole start code. A byte goes out each time eight
			// bits have gathered.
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

		void ue(int value)
		{
			// Unsigned Exp-Golomb writes len-1 zeros and then value+1 in len bits. So ue(0) is the
			// single bit 1, ue(2) writes 011, and ue(79) writes six zeros then 1010000.
			int v = value + 1;
			int len = 32 - Integer.numberOfLeadingZeros(v);
			bits(0, len - 1);
			bits(v, len);
		}

		byte[] trailing()
		{
			// Writes the stop bit, then zeros up to the byte boundary. If the stop bit itself
			// finishes a byte, no padding is added.
			bits(1, 1);
			while (count != 0)
				bits(0, 1);
			return out.toByteArray();
		}
	}

	private static byte[] avcc(int width, int height)
	{
		Bits sps = new Bits();
		// The SPS NAL header comes first, then profile, constraint byte and level 31, matching the
		// avcC header written below.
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
		// Picture order count type 2 needs no further POC fields before max_num_ref_frames.
		sps.ue(2); // pic_order_cnt_type
		sps.ue(1); // max_num_ref_frames
		// gaps_in_frame_num_value_allowed_flag.
		sps.bits(0, 1);
		// Sizes are in macroblocks minus one, rounded up: 1280x720 gives 80 and 45, written as
		// ue(79) and ue(44), and 1080 lines round up to 68 macroblocks.
		sps.ue((width + 15) / 16 - 1);
		sps.ue((height + 15) / 16 - 1);
		sps.bits(1, 1); // frame_mbs_only_flag
		sps.bits(1, 1); // direct_8x8_inference_flag
		// In 4:2:0, crop is counted in pairs of lines. 1080 lines need 68*16 = 1088, so
		// (1088-1080)/2 = 4 units remove 8 lines. 720 is a multiple of 16 and leaves the cropping
		// flag at 0.
		int cropBottom = ((height + 15) / 16 * 16 - height) / 2;
		sps.bits(cropBottom > 0 ? 1 : 0, 1);
		if (cropBottom > 0)
		{
			sps.ue(0);
			sps.ue(0);
			sps.ue(0);
			sps.ue(cropBottom);
		}
		sps.bits(0, 1); // vui_parameters_present_flag
		byte[] spsBytes = sps.trailing();
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		// The avcC record starts with version 1, then the profile, constraint byte and level of
		// the SPS.
		avcc.write(1);
		avcc.write(100);
		avcc.write(0);
		avcc.write(31);
		// The low two bits, 3, give a NAL length size of 4, which the test expects back. 0xe1
		// declares one SPS.
		avcc.write(0xff);
		avcc.write(0xe1);
		// A big-endian 16-bit SPS length precedes the SPS, then comes one PPS with its own 16-bit
		// length.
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
		// The SPS carries no VUI, so the size comes from the macroblock counts and cropping alone.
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
		// Each start code goes in as 32 bits. The first two headers take 5 bytes each, so the
		// first 10 bytes hold no video object layer start code.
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
		// These are 79 one bits: every VBV field at its maximum and every marker bit set. The
		// parser must step over all of them to reach the size.
		for (int n : new int[] {15, 1, 15, 1, 15, 1, 3, 11, 1, 15, 1})
			vol.bits(-1, n);
		vol.bits(0, 2); // rectangular
		vol.bits(1, 1);
		vol.bits(25, 16); // vop_time_increment_resolution
		vol.bits(1, 1);
		vol.bits(0, 1); // fixed_vop_rate
		vol.bits(1, 1);
		// Width and height are 13 bits each, each followed by a marker bit.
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
		// A VOP start code and a little frame data follow the config. Extraction must stop before
		// the VOP, so the result equals config byte for byte.
		byte[] vop = {0, 0, 1, (byte)0xB6, 0x10, 0};
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(config, 0, config.length);
		frame.write(vop, 0, vop.length);
		assertArrayEquals(config, MPEG4Utils.extractCodecBytes(frame.toByteArray()));

		frame.reset();
		// Only the visual object sequence and visual object headers, 10 bytes in all, precede the
		// VOP here.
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
		int frameLength = 7 + 100;
		// frameLength 107 spreads over 13 bits. 0x80 carries channel configuration 2 with the top
		// two length bits at 0, 107 >> 3 = 13 fills the middle eight bits, and (107 & 7) << 5 =
		// 0x60 gives the low three, ORed with 0x1f to start an all-ones buffer fullness. Profile
		// field 1 and frequency index 4 in the third byte are what the assertions read as object
		// type 2 and 44100.
		byte[] adts = {(byte)0xff, (byte)0xf1, (byte)((1 << 6) | (4 << 2)), (byte)(0x80 | (frameLength >> 11)), (byte)(frameLength >> 3), (byte)(((frameLength & 7) << 5) | 0x1f), (byte)0xfc};
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(frameLength, frame.getSize());
		// The low bits of the last byte are 0, so the header signals one raw data block of 1024
		// samples.
		assertEquals(1024, frame.getSampleCount());

		// 0x71 breaks the 12-bit 0xFFF sync word.
		adts[1] = 0x71;
		assertNull("no sync word", AACUtils.decodeFrame(adts, 0));
	}

	@Test
	public void nalEmulationPreventionAndLengthFieldResize()
	{
		// An escape byte 3 is inserted after any two zeros that are followed by a byte of 0 to 3.
		// Here that happens after 65 00 00 (next byte 00), after the next 00 00 (next 00), and
		// after the 00 00 before the existing 03, which therefore gains its own escape.
		byte[] rbsp = {0x65, 0, 0, 0, 0, 0, 1, 0, 0, 3, 5};
		byte[] escaped = {0x65, 0, 0, 3, 0, 0, 3, 0, 1, 0, 0, 3, 3, 5};
		assertTrue(H264Utils.needsNALEscape(rbsp, 0, rbsp.length));
		// Two zeros followed by 4 need no escape.
		assertFalse(H264Utils.needsNALEscape(new byte[] {0x65, 0, 0, 4}, 0, 4));
		assertArrayEquals(escaped, H264Utils.nalEscape(rbsp, 0, rbsp.length));
		assertArrayEquals(rbsp, H264Utils.nalUnescape(escaped, 0, escaped.length));

		// 2 byte NAL lengths to 4; a last NAL unit cut short is dropped
		byte[] nals = {0, 2, 0x65, (byte)0x88, 0, 1, 0x41, 0, 5, 0x41};
		// Length 2 reads 65 88 and length 1 reads 41, but length 5 has only one byte left. So only
		// the first two units come out, each with a four byte big-endian length.
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x65, (byte)0x88, 0, 0, 0, 1, 0x41}, H264Utils.fixNALUnitSizeLen(nals, 0, nals.length, 2, 4));
	}

	@Test
	public void seiMessageRemovedFromLiveVideoPacket()
	{
		// The four byte lengths are 2 for the 09 f0 unit, 3 for the final unit, and 11 for the SEI
		// unit: type 5 with size 3 and escaped payload 00 00 03 01, type 6 with size 1 and 84,
		// then trailing 80.
		byte[] data = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, (byte)0xf0, 0, 0, 0, 11, 0x06, 5, 3, 0, 0, 3, 1, 6, 1, (byte)0x84, (byte)0x80, 0, 0, 0, 3, 0x65, (byte)0x88, 0x10};
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		// The 4 matches the four byte NAL length fields in data.
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(2, messages.getMessageCount());
		H264SEIMessage first = messages.getMessage(0);
		assertEquals(5, first.getPayloadType());
		// Payload size 3 counts unescaped bytes, so 00 00 03 01 reads back as 00 00 01.
		assertArrayEquals("payload unescaped", new byte[] {0, 0, 1}, java.util.Arrays.copyOfRange(first.getPayloadBuffer(), first.getPayloadOffset(), first.getPayloadOffset() + first.getPayloadLen()));

		// Dropping the type 6 message removes its three bytes 06 01 84. The SEI length falls from
		// 11 to 8 and the packet from 33 bytes to 30, and the remaining payload is escaped again
		// on the way back in.
		messages.removeMessage(1);
		assertTrue(messages.isModified());
		messages.injectSEIMessages(packet, 4);
		byte[] expected = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, (byte)0xf0, 0, 0, 0, 8, 0x06, 5, 3, 0, 0, 3, 1, (byte)0x80, 0, 0, 0, 3, 0x65, (byte)0x88, 0x10};
		assertEquals(expected.length, packet.getSize());
		assertArrayEquals("SEI after the delimiter, escaped again", expected, java.util.Arrays.copyOf(packet.getData(), packet.getSize()));
		// Injecting writes the change back into the packet and clears the modified flag.
		assertFalse(messages.isModified());
	}
}
