package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter;
import com.lanteza.wms.rtp.depacketizer.STUNMessage;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2TransportTest;

public class RTPTest
{
	// logging wants a running server; these tests run without one
	@BeforeClass
	public static void quietLogging()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	// an application instance that answers only with empty property sets
	public static IApplicationInstance appInstance()
	{
		return (IApplicationInstance)Proxy.newProxyInstance(RTPTest.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (p, m, a) -> {
			if (m.getReturnType() == WMSProperties.class)
				return new WMSProperties();
			if (m.getReturnType() == boolean.class)
				return false;
			if (m.getReturnType() == int.class)
				return 0;
			if (m.getReturnType() == long.class)
				return 0L;
			return null;
		});
	}

	// a media stream that keeps each video packet written to it
	public static class VideoSink extends MediaStream
	{
		public List<ByteArrayOutputStream> packets = Collections.synchronizedList(new ArrayList<ByteArrayOutputStream>());

		public void startVideoPacket()
		{
			packets.add(new ByteArrayOutputStream());
		}

		public void addVideoData(byte[] b, int offset, int len)
		{
			super.addVideoData(b, offset, len);
			packets.get(packets.size() - 1).write(b, offset, len);
		}

		public void trim()
		{
		}

		public void publish()
		{
		}
	}

	public static RTPTrack videoTrack(final IMediaStream stream)
	{
		RTPStream rtpStream = new RTPStream(null, "1")
		{
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		return track;
	}

	public static byte[] nal(int header, int len)
	{
		byte[] b = new byte[len];
		b[0] = (byte)header;
		for (int i = 1; i < len; i++)
			b[i] = (byte)(i * 7);
		return b;
	}

	static byte[] rtp(int seq, long ts, byte[]... payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte)0x80, 97, (byte)(seq >> 8), (byte)seq, (byte)(ts >> 24), (byte)(ts >> 16), (byte)(ts >> 8), (byte)ts, 0, 0, 0, 5}, 0, 12);
		for (byte[] p : payload)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	public static byte[] lengthPrefixed(byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] n : nals)
		{
			out.write(new byte[] {0, 0, (byte)(n.length >> 8), (byte)n.length}, 0, 4);
			out.write(n, 0, n.length);
		}
		return out.toByteArray();
	}

	@Test
	public void h264PacketizedForPlay()
	{
		byte[] sps = nal(0x67, 10);
		byte[] pps = nal(0x68, 4);
		byte[] idr = nal(0x65, 3000);
		byte[] body = lengthPrefixed(sps, pps, idr);
		AMFPacket packet = new AMFPacket(9, 1, 5 + body.length);
		packet.getData()[0] = 0x17;
		packet.getData()[1] = 1;
		System.arraycopy(body, 0, packet.getData(), 5, body.length);

		RTPTrack track = videoTrack(null);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCP(false);
		IRTPPacketizer packetizer = new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()).getInstance(appInstance(), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, packet, 1000);

		// interleaved frames: '$', channel, length, RTP packet
		byte[] b = out.toByteArray();
		List<byte[]> rtps = new ArrayList<byte[]>();
		for (int pos = 0; pos < b.length; )
		{
			assertEquals('$', b[pos]);
			int len = ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
			rtps.add(Arrays.copyOfRange(b, pos + 4, pos + 4 + len));
			pos += 4 + len;
		}
		assertEquals(5, rtps.size());

		// SPS and PPS go as single NAL packets, the IDR in FU-A fragments; the marker is on the last
		byte[] first = rtps.get(0);
		assertEquals(97, first[1] & 0x7F);
		assertEquals(90000L, ((first[4] & 0xFFL) << 24) | ((first[5] & 0xFF) << 16) | ((first[6] & 0xFF) << 8) | (first[7] & 0xFF));
		assertArrayEquals(sps, Arrays.copyOfRange(first, 12, first.length));
		assertArrayEquals(pps, Arrays.copyOfRange(rtps.get(1), 12, rtps.get(1).length));

		ByteArrayOutputStream idrOut = new ByteArrayOutputStream();
		idrOut.write(0x65);
		for (int i = 2; i < 5; i++)
		{
			byte[] fu = rtps.get(i);
			assertEquals(i == 4, (fu[1] & 0x80) != 0);
			assertEquals(i + 1, ((fu[2] & 0xFF) << 8) | (fu[3] & 0xFF));
			assertEquals(0x60 | 28, fu[12] & 0xFF);
			assertEquals((i == 2 ? 0x80 : 0) | (i == 4 ? 0x40 : 0) | 5, fu[13] & 0xFF);
			idrOut.write(fu, 14, fu.length - 14);
		}
		assertArrayEquals(idr, idrOut.toByteArray());
	}

	// an audio track played over the RTSP connection on channel 2, without RTCP
	static RTPTrack interleavedAudioTrack(IMediaStream stream)
	{
		RTPTrack track = videoTrack(stream);
		track.setTrackType(8);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCP(false);
		return track;
	}

	@Test
	public void aacPacketizedForPlay()
	{
		// AAC LC, 44.1 kHz, stereo
		final AMFPacket config = new AMFPacket(8, 1, 4);
		System.arraycopy(new byte[] {(byte)0xAF, 0, 0x12, 0x10}, 0, config.getData(), 0, 4);
		VideoSink stream = new VideoSink()
		{
			public AMFPacket getAudioCodecConfigPacket(long timecode)
			{
				return config;
			}
		};
		RTPTrack track = interleavedAudioTrack(stream);
		IRTPPacketizer packetizer = new RTPPacketizerItem(8, 10, RTPPacketizerMPEG4AAC.class.getName()).getInstance(appInstance(), null);

		// four frames go in one packet, sent when the fifth comes
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 5; i++)
		{
			AMFPacket frame = new AMFPacket(8, 1, 2 + 100 + i);
			frame.getData()[0] = (byte)0xAF;
			frame.getData()[1] = 1;
			frame.getData()[2] = (byte)i;
			packetizer.handleAMFPacket(out, stream, track, frame, 1000 + i * 1024 * 1000 / 44100);
		}
		byte[] b = out.toByteArray();
		assertEquals(4 + 12 + 2 + 4 * 2 + 100 + 101 + 102 + 103, b.length);
		assertEquals(2, b[1]);
		assertEquals(0x80 | 96, b[5] & 0xFF);
		assertEquals(44100L, ((b[8] & 0xFFL) << 24) | ((b[9] & 0xFF) << 16) | ((b[10] & 0xFF) << 8) | (b[11] & 0xFF));
		// AU-headers-length in bits, then per frame size << 3 and index 0 (RFC 3640 AAC-hbr)
		assertArrayEquals(new byte[] {0, 64, 3, 32, 3, 40, 3, 48, 3, 56}, Arrays.copyOfRange(b, 16, 26));
		assertEquals(0, b[26]);
		assertEquals(1, b[26 + 100]);
	}

	// an MP3 tag too big for one packet (a 320 kbit/s, 32 kHz frame is 1440 bytes): each packet's MPEG audio header holds its offset in the frame (RFC 2250)
	@Test
	public void mp3FragmentsCarryTheirOffset()
	{
		RTPTrack track = interleavedAudioTrack(null);
		IRTPPacketizer packetizer = new RTPPacketizerItem(8, 2, RTPPacketizerRFC2250MP3.class.getName()).getInstance(appInstance(), null);
		AMFPacket frame = new AMFPacket(8, 1, 1 + 1440);
		frame.getData()[0] = 0x2F;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, frame, 1000);

		// interleaved frames: '$', channel, length, RTP packet; the second packet starts behind the first
		byte[] b = out.toByteArray();
		int second = 4 + 12 + 4 + 1356;
		assertEquals(second + 4 + 12 + 4 + 84, b.length);
		assertEquals(0, ((b[4 + 14] & 0xFF) << 8) | (b[4 + 15] & 0xFF));
		assertEquals(1356, ((b[second + 4 + 14] & 0xFF) << 8) | (b[second + 4 + 15] & 0xFF));
	}

	// a track that feeds the sink, timed by the RTP timestamps
	static RTPTrack sinkTrack(VideoSink sink)
	{
		sink.init(new MediaStreamMap(appInstance()), 1, new WMSProperties());
		RTPTrack track = videoTrack(sink);
		track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		return track;
	}

	static IRTPDePacketizer startedDePacketizer(RTPTrack track, RTPDePacketizerItem item)
	{
		IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(null, item);
		depacketizer.startup(track);
		return depacketizer;
	}

	@Test
	public void h264Depacketized()
	{
		VideoSink sink = new VideoSink();
		RTPTrack track = sinkTrack(sink);
		IRTPDePacketizer depacketizer = startedDePacketizer(track, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));

		byte[] sps = nal(0x67, 10);
		byte[] pps = nal(0x68, 4);
		byte[] idr = nal(0x65, 40);
		byte[] slice = nal(0x41, 8);
		List<byte[]> in = new ArrayList<byte[]>();
		// the depacketizer waits for the end of the frame it joined in
		in.add(rtp(0, 6000, slice));
		in.add(rtp(1, 9000, sps));
		in.add(rtp(2, 9000, pps));
		// FU-A: indicator (NRI of the IDR, type 28), header (start/end, type 5)
		in.add(rtp(3, 9000, new byte[] {0x7C, (byte)0x85}, Arrays.copyOfRange(idr, 1, 20)));
		in.add(rtp(4, 9000, new byte[] {0x7C, 0x45}, Arrays.copyOfRange(idr, 20, 40)));
		in.add(rtp(5, 12000, slice));
		in.add(rtp(6, 15000, slice));
		for (byte[] p : in)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		// first the codec config, then the key frame at 9000/90 ms: SPS, PPS and the joined IDR
		assertTrue(track.isCodecConfig());
		assertEquals(2, sink.packets.size());
		assertEquals(0x17, sink.packets.get(0).toByteArray()[0]);
		assertEquals(0, sink.packets.get(0).toByteArray()[1]);
		byte[] frame = sink.packets.get(1).toByteArray();
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0}, Arrays.copyOf(frame, 5));
		assertArrayEquals(lengthPrefixed(sps, pps, idr), Arrays.copyOfRange(frame, 5, frame.length));
		assertEquals(100L, sink.getVideoTC());
	}

	// sequence numbers roll over 65535 -> 0 unnoticed; a key frame whose middle FU-A fragment is lost is dropped,
	// and the receiver report counts the loss against the extended highest sequence number until the late packet comes
	@Test
	public void h264LossAcrossSequenceRollover()
	{
		VideoSink sink = new VideoSink();
		RTPTrack track = sinkTrack(sink);
		IRTPDePacketizer depacketizer = startedDePacketizer(track, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));

		byte[] idr = nal(0x65, 60);
		// a P slice: first_mb_in_slice 0, slice_type 0, pic_parameter_set_id 0
		byte[] slice = {0x41, (byte)0xE0, 0, 0};
		List<byte[]> in = new ArrayList<byte[]>();
		in.add(rtp(65532, 6000, slice));
		in.add(rtp(65533, 9000, nal(0x67, 10)));
		in.add(rtp(65534, 9000, nal(0x68, 4)));
		in.add(rtp(65535, 9000, new byte[] {0x7C, (byte)0x85}, Arrays.copyOfRange(idr, 1, 30)));
		in.add(rtp(0, 9000, new byte[] {0x7C, 0x45}, Arrays.copyOfRange(idr, 30, 60)));
		in.add(rtp(1, 12000, slice));
		// sequence 3, the middle fragment of the next key frame, is lost
		in.add(rtp(2, 15000, new byte[] {0x7C, (byte)0x85}, Arrays.copyOfRange(idr, 1, 20)));
		in.add(rtp(4, 15000, new byte[] {0x7C, 0x45}, Arrays.copyOfRange(idr, 40, 60)));
		in.add(rtp(5, 18000, slice));
		in.add(rtp(6, 21000, slice));
		in.add(rtp(7, 24000, slice));
		for (byte[] p : in)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		List<Integer> frameTypes = new ArrayList<Integer>();
		for (ByteArrayOutputStream packet : sink.packets)
			frameTypes.add(packet.toByteArray()[0] & 0xFF);
		// codec config, the first key frame, the slices at 12000 and 18000 (the one at 21000 is held for the next)
		assertEquals(Arrays.asList(0x17, 0x17, 0x27, 0x27), frameTypes);
		assertArrayEquals(lengthPrefixed(nal(0x67, 10), nal(0x68, 4), idr), Arrays.copyOfRange(sink.packets.get(1).toByteArray(), 5, sink.packets.get(1).size()));

		// report block: SSRC 5, fraction lost 1/12 * 256, 1 lost, highest sequence 7 in cycle 1
		byte[] rr = new byte[24];
		assertTrue(depacketizer.getReceiverReportHandler().fillInRTCP(rr, 0, -1));
		assertArrayEquals(new byte[] {0, 0, 0, 5, 21, 0, 0, 1, 0, 1, 0, 7}, Arrays.copyOf(rr, 12));

		// sequence 3 comes late, then 8: nothing is lost now, and nothing in the interval since the last report
		for (byte[] p : Arrays.asList(rtp(3, 15000, Arrays.copyOfRange(idr, 20, 40)), rtp(8, 27000, slice)))
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		assertTrue(depacketizer.getReceiverReportHandler().fillInRTCP(rr, 0, -1));
		assertArrayEquals(new byte[] {0, 0, 0, 5, 0, 0, 0, 0, 0, 1, 0, 8}, Arrays.copyOf(rr, 12));

		// a sender report's timestamp stays the last one (LSR) in reports on later RTCP packets without one
		depacketizer.getReceiverReportHandler().fillInRTCP(rr, 0, 0x12345678L);
		depacketizer.getReceiverReportHandler().fillInRTCP(rr, 0, -1);
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, Arrays.copyOfRange(rr, 16, 20));
	}

	// depacketizers asked for the stream time of the last packet by a time-sync listener: 9000 at 90 kHz is 100 ms
	@Test
	public void depacketizersGiveAdjustedTimecode()
	{
		String[] names = {"G711ALaw", "RFC3106MPEG4", "RFC2250MPEG2", "RFC2250MP3", "RFC2190H263", "ADPCM", "ScreenCodec", "SorensonVideo3", "Speex"};
		for (String name : names)
		{
			VideoSink sink = new VideoSink();
			RTPTrack track = sinkTrack(sink);
			IRTPDePacketizer depacketizer = startedDePacketizer(track, new RTPDePacketizerItem(name, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizer" + name));
			byte[] p = rtp(0, 9000, nal(0, 40));
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);
			assertEquals(name, 100L, ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track));
		}
	}

	// unaligned AAC in MPEG-TS: the first bytes of a frame behind bytes that hold none at the end of a PES packet
	// are kept for the next one, where the frame is completed and sent
	@Test
	public void mpegtsAacTailKeptForNextPes() throws Exception
	{
		final List<byte[]> audio = new ArrayList<byte[]>();
		VideoSink sink = new VideoSink()
		{
			public void addAudioData(byte[] b, int offset, int len)
			{
				audio.add(Arrays.copyOfRange(b, offset, offset + len));
			}
		};
		sink.init(new MediaStreamMap(appInstance()), 1, new WMSProperties());
		RTPTrack track = videoTrack(sink);
		// its log lines split on a line separator property whose name is hidden in this build
		RTPDePacketizerMPEGTS depacketizer = new RTPDePacketizerMPEGTS()
		{
			public void logInfo(String message)
			{
			}
		};
		depacketizer.setProperties(new WMSProperties());
		depacketizer.init(null, new RTPDePacketizerItem("ts", RTPDePacketizerMPEGTS.class.getName()));
		depacketizer.startup(track);
		// what the PMT of an AAC stream on PID 0x102 sets up (the tables log through that property as well)
		RTPTrack audioTrack = new RTPTrack("2");
		track.getRTPStream().addTrackInternal(audioTrack);
		audioTrack.setStream(track.getRTPStream());
		audioTrack.setTrackType(8);
		MPEG2MPTS transport = new MPEG2MPTS();
		transport.listen(depacketizer);
		transport.startStreamAudio(0x102, 10);
		for (Object[] field : new Object[][] {{"transportStream", transport}, {"audioTrack", audioTrack}, {"audioCodec", 10}})
		{
			java.lang.reflect.Field f = RTPDePacketizerMPEGTS.class.getDeclaredField((String)field[0]);
			f.setAccessible(true);
			f.set(depacketizer, field[1]);
		}

		// ADTS frames of 50 bytes (AAC LC, 44.1 kHz, stereo), the byte after the header numbering them
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (int i = 0; i < 5; i++)
		{
			byte[] frame = nal(0, 50);
			System.arraycopy(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 6, 0x5F, (byte)0xFC, (byte)i}, 0, frame, 0, 8);
			es.write(frame, 0, 50);
			if (i == 1)
				es.write(new byte[] {1, 2, 3}, 0, 3);
		}
		byte[] b = es.toByteArray();
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		int[] cc = new int[1];
		// the first PES packet ends 5 bytes into the third frame
		for (int[] part : new int[][] {{0, 108}, {108, b.length}})
		{
			ByteArrayOutputStream pes = new ByteArrayOutputStream();
			int len = part[1] - part[0] + 8;
			pes.write(new byte[] {0, 0, 1, (byte)0xC0, (byte)(len >> 8), (byte)len, (byte)0x80, (byte)0x80, 5, 0x21, 0, 1, 0, 1}, 0, 14);
			pes.write(b, part[0], part[1] - part[0]);
			MPEG2TransportTest.ts(ts, 0x102, true, pes.toByteArray(), cc);
		}
		byte[] p = ts.toByteArray();
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		// the first frame, then the third and fourth; the second and the fifth have no frame start behind them
		List<Integer> sent = new ArrayList<Integer>();
		for (byte[] data : audio)
			if (data.length == 43)
				sent.add((int)data[0]);
		assertEquals(Arrays.asList(0, 2, 3), sent);
	}

	// screen codec: the packet ending the first block is lost, so the block is dropped, not joined to the next
	@Test
	public void screenCodecBlockBrokenByLossDropped()
	{
		VideoSink sink = new VideoSink();
		RTPTrack track = sinkTrack(sink);
		IRTPDePacketizer depacketizer = startedDePacketizer(track, new RTPDePacketizerItem("screen", "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec"));
		// first payload byte: 0x40 the previous block ended, 0x20 this packet ends its block
		byte[] next = nal(0x60, 30);
		for (byte[] p : Arrays.asList(rtp(0, 9000, nal(0x40, 20)), rtp(2, 12000, next)))
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		assertEquals(1, sink.packets.size());
		byte[] frame = sink.packets.get(0).toByteArray();
		assertArrayEquals(Arrays.copyOfRange(next, 2, 30), Arrays.copyOfRange(frame, 1, frame.length));
	}

	// the sorter hands each sequence number on once: a copy that comes while the first is buffered
	// or after it was sent is dropped, and a later packet is still held for the buffer time (500 ms)
	@Test
	public void packetSorterDropsDuplicates() throws Exception
	{
		final List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer((IRTPDePacketizer)Proxy.newProxyInstance(RTPTest.class.getClassLoader(), new Class<?>[] {IRTPDePacketizer.class}, (p, m, a) -> {
			if (m.getName().equals("handleRTPPacket"))
				sent.add(((byte[])a[2])[3] & 0xFF);
			return m.getReturnType() == boolean.class ? false : null;
		}));
		sorter.init(null, new RTPDePacketizerItem("sorted", RTPDePacketizerWrapperPacketSorter.class.getName()));
		RTPTrack track = videoTrack(null);
		int[] seqs = {0, 1, 1, 2, 2, 3};
		for (int i = 0; i < seqs.length; i++)
		{
			// the first four are sent after the buffer time, then a copy of 2 and the next packet come
			if (i == 4)
				Thread.sleep(800);
			byte[] p = rtp(seqs[i], 9000, nal(0, 8));
			sorter.handleRTPPacket(null, track, p, 0, p.length);
		}
		Thread.sleep(100);
		assertEquals(Arrays.asList(0, 1, 2), sent);
		Thread.sleep(700);
		sorter.shutdown(track);
		assertEquals(Arrays.asList(0, 1, 2, 3), sent);
	}

	// a STUN username not a multiple of 4 long is padded: the attributes behind it are read where they are
	@Test
	public void stunAttributesAfterPaddedUsername()
	{
		STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		request.addAttributeUsername("abcde:fgh");
		request.addAttributePriority(5);
		request.addAttributeFingerprint();
		byte[] b = request.serialize();
		assertArrayEquals(b, STUNMessage.parseSTUNMessage(b, 0, b.length).serialize());
		assertTrue(STUNMessage.isSTUNMessageValid(b, 0, b.length, ""));
		b[b.length - 1]++;
		assertEquals(false, STUNMessage.isSTUNMessageValid(b, 0, b.length, ""));
	}

	// a SAP listener whose multicast group can't be joined has no socket: it stops, not spins
	@Test
	public void sapListenerStopsWithoutSocket() throws Exception
	{
		RTPSAPListener sap = new RTPSAPListener();
		sap.setPort(0);
		sap.setAddress("127.0.0.1");
		sap.setDaemon(true);
		sap.start();
		sap.join(2000);
		boolean stopped = !sap.isAlive();
		sap.quit();
		assertTrue(stopped);
	}

	// the AVC decoder configuration built from SPS and PPS goes out as a sequence header tag
	@Test
	public void h264CodecConfigPacketIsSequenceHeader()
	{
		byte[] packet = com.lanteza.wms.util.RTPUtils.formatH264CodecConfigPacket(nal(0x67, 10), Arrays.asList(nal(0x68, 4)), null);
		assertTrue(com.lanteza.util.FLVUtils.isVideoCodecConfig(packet[0], packet[1]));
	}
}
