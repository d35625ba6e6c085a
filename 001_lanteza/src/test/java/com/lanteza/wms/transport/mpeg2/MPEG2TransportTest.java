package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceEvent;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInsertCommand;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceTime;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceTimeSignalCommand;
import com.lanteza.wms.rtp.RTPTest;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.transport.udp.IUDPTransportIncomingConnection;
import com.lanteza.wms.transport.udp.UnicastIncoming;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

public class MPEG2TransportTest
{
	@BeforeClass
	public static void quietLogging()
	{
		RTPTest.quietLogging();
	}

	static long crc32mpeg(byte[] b, int off, int len)
	{
		long crc = 0xFFFFFFFFL;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (b[i] & 0xFFL) << 24;
			for (int k = 0; k < 8; k++)
				crc = ((crc & 0x80000000L) != 0 ? (crc << 1) ^ 0x04C11DB7L : crc << 1) & 0xFFFFFFFFL;
		}
		return crc;
	}

	// a PSI section: pointer field, the section, its CRC
	public static byte[] section(int... bytes)
	{
		byte[] s = new byte[bytes.length + 5];
		for (int i = 0; i < bytes.length; i++)
			s[i + 1] = (byte)bytes[i];
		long crc = crc32mpeg(s, 1, bytes.length);
		for (int i = 0; i < 4; i++)
			s[bytes.length + 1 + i] = (byte)(crc >> (24 - 8 * i));
		return s;
	}

	// 188 byte TS packets of one PID, PES packets padded with an adaptation field, sections with 0xFF
	public static void ts(ByteArrayOutputStream out, int pid, boolean pes, byte[] payload, int[] cc)
	{
		for (int pos = 0; pos < payload.length; )
		{
			int len = Math.min(184, payload.length - pos);
			byte[] p = new byte[188];
			Arrays.fill(p, (byte)0xFF);
			p[0] = 0x47;
			p[1] = (byte)((pos == 0 ? 0x40 : 0) | (pid >> 8));
			p[2] = (byte)pid;
			int start = 4;
			if (pes && len < 184)
			{
				p[3] = (byte)(0x30 | (cc[0]++ & 0x0F));
				p[4] = (byte)(183 - len);
				if (len < 183)
					p[5] = 0;
				start = 188 - len;
			}
			else
				p[3] = (byte)(0x10 | (cc[0]++ & 0x0F));
			System.arraycopy(payload, pos, p, start, len);
			out.write(p, 0, 188);
			pos += len;
		}
	}

	static byte[] pes(long pts, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0, 0, 1, (byte)0xE0, 0, 0, (byte)0x80, (byte)0x80, 5,
			(byte)(0x21 | ((pts >> 29) & 0x0E)), (byte)(pts >> 22), (byte)(((pts >> 14) & 0xFE) | 1), (byte)(pts >> 7), (byte)(((pts << 1) & 0xFE) | 1)}, 0, 14);
		for (byte[] n : nals)
		{
			out.write(new byte[] {0, 0, 0, 1}, 0, 4);
			out.write(n, 0, n.length);
		}
		return out.toByteArray();
	}

	// follows the tables the way the MPEG-TS depacketizer does and keeps what the demuxer hands over
	static class Recorder
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		List<Long> pts = new ArrayList<Long>();
		List<SpliceInformationTable> sits = new ArrayList<SpliceInformationTable>();
		List<ProgramAssociationTable> pats = new ArrayList<ProgramAssociationTable>();

		Recorder()
		{
			mpts.listen((IMPEG2StreamListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMPEG2StreamListener.class}, (p, m, a) -> {
				if (m.getName().equals("patAvailable"))
				{
					pats.add((ProgramAssociationTable)a[0]);
					for (ProgramAssociationTable.ProgramEntry program : ((ProgramAssociationTable)a[0]).programs.values())
						if (program.programNo != 0)
							mpts.startStreamPMT(program);
				}
				else if (m.getName().equals("pmtAvailable"))
				{
					for (ProgramMapTable.StreamInfo info : ((ProgramMapTable)a[0]).streams.values())
						if (info.isVideoStreamType())
							mpts.startStreamVideo(info.PID, RTPDePacketizerMPEGTS.streamTypeToVideoCodec(info.streamType));
				}
				else if (m.getName().equals("videoAvailable"))
				{
					if (a[2] != null)
						pts.add(((MPEG2PESPacket.PESHeader)a[2]).PTS);
					byte[] data = new byte[(Integer)a[1]];
					((MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet)a[0]).payloadRead(data, 0, data.length);
					video.write(data, 0, data.length);
				}
				else if (m.getName().equals("sitAvailable"))
					sits.add((SpliceInformationTable)a[0]);
				return m.getReturnType() == boolean.class ? false : null;
			}));
			mpts.startStreamPAT();
		}
	}

	@Test
	public void mpegtsOverUDPDemuxed() throws Exception
	{
		final Recorder recorder = new Recorder();

		// RTPPort reads the array of each datagram's buffer: heap buffers, as the server must set for MINA
		ByteBuffer.setUseDirectBuffers(false);
		// the acceptor's I/O loop takes one thread, the messages run on the others
		final ThreadPool pool = new ThreadPool(null, "udp");
		pool.init(2);
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class}, (p, m, a) -> m.getReturnType() == ThreadPool.class ? pool : null);
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(1, vhost);
		RTPPort port = new RTPPort("127.0.0.1", 0, "127.0.0.1", -1, false);
		port.setHandler((from, data, off, len) -> {
			try
			{
				recorder.mpts.processNewBuffer(data, off, len);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		int udpPort;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			udpPort = probe.getLocalPort();
		}
		IUDPTransportIncomingConnection connection = incoming.bind(null, port, "127.0.0.1", udpPort);
		assertNotNull(connection);

		byte[] sps = RTPTest.nal(0x67, 10);
		byte[] idr = RTPTest.nal(0x65, 200);
		byte[] slice = RTPTest.nal(0x41, 200);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PAT: program 1 on PID 0x100; PMT: H.264 on PID 0x101
		ts(out, 0, false, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00), new int[1]);
		ts(out, 0x100, false, section(0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0, 0x1B, 0xE1, 0x01, 0xF0, 0), new int[1]);
		int[] cc = new int[1];
		byte[] pes1 = pes(900000, sps, idr);
		byte[] pes2 = pes(903000, slice);
		ts(out, 0x101, true, pes1, cc);
		ts(out, 0x101, true, pes2, cc);

		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			byte[] b = out.toByteArray();
			sender.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udpPort));
			for (int i = 0; i < 100 && recorder.pts.size() < 2; i++)
				Thread.sleep(20);
		}
		finally
		{
			incoming.unbind(connection);
			pool.terminate();
		}

		// the elementary stream of both PES packets, without their headers, and their PTS
		assertEquals(Arrays.asList(900000L, 903000L), recorder.pts);
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		es.write(pes1, 14, pes1.length - 14);
		es.write(pes2, 14, pes2.length - 14);
		assertArrayEquals(es.toByteArray(), recorder.video.toByteArray());
	}

	@Test
	public void spliceInsertParsed() throws Exception
	{
		Recorder recorder = new Recorder();
		recorder.mpts.startStreamSCTE(0x1F0);

		// splice_info_section: splice_insert of event 7, out of network at PTS 0x123456789, 30 s break
		byte[] sit = section(0xFC, 0x30, 37, 0, 0x01, 0x80, 0, 0, 0, 0xFF, 0xFF, 0xF0, 20, 0x05,
			0, 0, 0, 7, 0x7F, 0xEF, 0xFF, 0x23, 0x45, 0x67, 0x89, 0xFE, 0x00, 0x29, 0x32, 0xE0, 0x00, 0x2A, 0x01, 0x02,
			0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ts(out, 0x1F0, false, sit, new int[1]);
		byte[] b = out.toByteArray();
		recorder.mpts.processNewBuffer(b, 0, b.length);

		assertEquals(1, recorder.sits.size());
		SpliceInformationTable table = recorder.sits.get(0);
		assertEquals(0x180000000L, table.ptsAdjustment);
		assertEquals(255, table.cwIndex);
		SpliceEvent event = ((SpliceInsertCommand)table.command).event;
		assertEquals(7, event.eventId);
		assertTrue(event.outOfNetwork);
		assertEquals(0x123456789L, event.spliceTime.ptsTime);
		assertEquals(30 * 90000L, event.breakDuration);
		assertEquals(42, event.uniqueProgramId);
		assertEquals(2, event.availsExpected);
	}

	// a PAT section cut across TS packets is joined, even with its header cut; one whose second packet follows a continuity gap is dropped
	@Test
	public void splitSectionJoinedUnlessContinuityBreaks() throws Exception
	{
		Recorder recorder = new Recorder();
		// 50 programs: 212 bytes of section, more than one packet's payload
		int[] pat = new int[8 + 50 * 4];
		System.arraycopy(new int[] {0x00, 0xB0, 5 + 50 * 4 + 4, 0, 1, 0xC1, 0, 0}, 0, pat, 0, 8);
		for (int i = 0; i < 50; i++)
			System.arraycopy(new int[] {0, i + 1, 0xE1, i}, 0, pat, 8 + i * 4, 4);
		byte[] section = section(pat);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ts(out, 0, false, section, new int[] {0});
		byte[] b = out.toByteArray();
		assertEquals(2 * 188, b.length);
		// continuity_counter 5 where 1 is due
		b[188 + 3] = 0x15;
		recorder.mpts.processNewBuffer(b, 0, b.length);
		assertEquals(0, recorder.pats.size());

		// sent again with a pointer_field past 182 bytes of an earlier section's tail: only table_id is left in the first packet
		byte[] payload = new byte[183 + section.length - 1];
		payload[0] = (byte)182;
		System.arraycopy(section, 1, payload, 183, section.length - 1);
		out.reset();
		ts(out, 0, false, payload, new int[] {6});
		b = out.toByteArray();
		recorder.mpts.processNewBuffer(b, 0, b.length);
		assertEquals(1, recorder.pats.size());
		assertEquals(50, recorder.pats.get(0).programs.size());
		assertEquals(0x131, recorder.pats.get(0).programs.get(50).pmtPID);
	}

	// time_signal() with a splice_time() of one byte (time_specified 0), then one with a 33 bit PTS; the descriptor loop follows each
	@Test
	public void timeSignalWithAndWithoutTime() throws Exception
	{
		Recorder recorder = new Recorder();
		recorder.mpts.startStreamSCTE(0x1F0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] cc = new int[1];
		ts(out, 0x1F0, false, section(0xFC, 0x30, 18, 0, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0xF0, 1, 0x06, 0x7F, 0, 0), cc);
		ts(out, 0x1F0, false, section(0xFC, 0x30, 22, 0, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0xF0, 5, 0x06, 0xFF, 0, 0, 0, 0x10, 0, 0), cc);
		byte[] b = out.toByteArray();
		recorder.mpts.processNewBuffer(b, 0, b.length);

		assertEquals(2, recorder.sits.size());
		SpliceTime untimed = ((SpliceTimeSignalCommand)recorder.sits.get(0).command).time;
		assertEquals(false, untimed.timeSpecified);
		assertEquals(-1L, untimed.ptsTime);
		SpliceTime timed = ((SpliceTimeSignalCommand)recorder.sits.get(1).command).time;
		assertTrue(timed.timeSpecified);
		assertEquals(0x100000010L, timed.ptsTime);
	}

	// of two listeners of the PAT, the one left after the other stops still gets it, and can stop in turn
	@Test
	public void patKeptForRemainingListener() throws Exception
	{
		List<Object> pats = new ArrayList<Object>();
		IMPEG2StreamListener[] listeners = new IMPEG2StreamListener[2];
		for (int i = 0; i < 2; i++)
			listeners[i] = (IMPEG2StreamListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMPEG2StreamListener.class}, (p, m, a) -> {
				if (m.getName().equals("patAvailable"))
					pats.add(a[0]);
				return m.getReturnType() == boolean.class ? m.getName().equals("equals") && p == a[0] : null;
			});
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listeners[0]);
		MPEG2PATAssembler assembler = new MPEG2PATAssembler();
		assembler.monitorStart(listeners[0], mpts);
		assembler.monitorStart(listeners[1], mpts);
		assembler.monitorStop(listeners[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ts(out, 0, false, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00), new int[1]);
		mpts.processNewBuffer(out.toByteArray(), 0, out.size());
		assertEquals(1, pats.size());
		assembler.monitorStop(listeners[1]);
	}

	// a PES header extension with the two byte P-STD_buffer field, then a PES_extension_2 of one byte, before the ES data
	@Test
	public void pesHeaderWithPSTDBuffer() throws Exception
	{
		Recorder recorder = new Recorder();
		byte[] es = RTPTest.nal(0x65, 60);
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		pes.write(new byte[] {0, 0, 1, (byte)0xE0, 0, 0, (byte)0x80, (byte)0x81, 10, 0x21, 0, 1, 0, 1, 0x1F, 0x61, 0x23, (byte)0x81, 0x5A}, 0, 19);
		pes.write(es, 0, es.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ts(out, 0, false, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00), new int[1]);
		ts(out, 0x100, false, section(0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0, 0x1B, 0xE1, 0x01, 0xF0, 0), new int[1]);
		ts(out, 0x101, true, pes.toByteArray(), new int[1]);
		recorder.mpts.processNewBuffer(out.toByteArray(), 0, out.size());
		assertArrayEquals(es, recorder.video.toByteArray());

		MPEG2PESPacket.PESHeader header = new MPEG2PESPacket().new PESHeader(java.nio.ByteBuffer.wrap(pes.toByteArray()));
		assertEquals(0x123 << 10, header.PSTDBufferSize);
		assertArrayEquals(new byte[] {0x5A}, header.PESExt2Data);
	}

	// a section still being written can be dumped, and reads from its start afterwards
	@Test
	public void sectionDumpedWhileWritten() throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		section.write(new byte[] {2, (byte)0xB0, 13, 0, 1, (byte)0xC1, 0, 0, (byte)0xE1, 1, (byte)0xF0, 0, 1, 2, 3, 4});
		section.dumpSection("");
		assertEquals(2, section.read());
		assertEquals(0xB0, section.read());
	}

	// a video_stream_descriptor writes as many bytes as it says, with the profile and chroma byte only when not MPEG-1 only
	@Test
	public void videoStreamDescriptorWritesItsSize()
	{
		VideoStreamDescriptor descriptor = new VideoStreamDescriptor();
		descriptor.mpeg1ProfileLevel = 0x48;
		java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(8);
		descriptor.toBin(out);
		assertEquals(descriptor.binarySize(), out.position());
		assertEquals(descriptor.binarySize() - 2, out.get(1));
		assertEquals(0x48, out.get(3));
	}

	// each descriptor of an ES_info loop is decoded in turn: a registration descriptor gives its format_identifier
	@Test
	public void descriptorsDecodedInTurn()
	{
		java.nio.ByteBuffer esInfo = java.nio.ByteBuffer.wrap(new byte[] {5, 4, 'H', 'E', 'V', 'C', 0x6A, 1, 0});
		assertEquals(RegistrationDescriptor.REG_IDENTIFICATION_HEVC, ((RegistrationDescriptor)Descriptor.decodeDescriptor(esInfo)).formatIdentifier);
		assertEquals(0x6A, Descriptor.decodeDescriptor(esInfo).tag);
	}
}
