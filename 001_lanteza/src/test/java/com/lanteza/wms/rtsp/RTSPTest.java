/*
 * Drives the RTSP and SIP request adapters directly with hand-built request messages, with no
 * server running. Interleaved RTP and RTCP bytes must reach an attached track and be counted by
 * its session's IO counter, even when a frame is split across reads. Data that arrives with a
 * pending request must be counted exactly once. A DESCRIBE on a redirected session must produce a
 * single response.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.rtp.RTPTest;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sip.SIPRequestAdapter;

public class RTSPTest
{
	@BeforeClass
	public static void quietLogging()
	{
		// Reuses RTPTest's logging setup instead of repeating it.
		RTPTest.quietLogging();
	}

	/**
	 * Wraps raw bytes as a request on the given connection; the adapters find the connection's
	 * state through its session info.
	 */
	static RtmpRequestMessage read(RtmpSessionInfo sessionInfo, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setSessionInfo(sessionInfo);
		request.setType(2);
		request.setProtocol(34);
		request.setBody(ByteBuffer.wrap(data));
		return request;
	}

	// RTP and RTCP a publisher interleaves on its RTSP connection after RECORD reach the track, a frame split over two reads included
	@Test
	public void interleavedRecordData()
	{
		RTPTrack track = RTPTest.videoTrack(null);
		track.setInterleaved(true);
		// In interleaved mode these out port numbers act as channel numbers: 0 for RTP and 1 for
		// RTCP, matching the second byte of each frame below.
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		track.attachToWMSSession(sessionInfo);

		// Each frame is '$', a channel byte and a 16-bit big-endian length: 4+20 bytes on channel
		// 0, then 4+8 bytes on channel 1, whose byte 200 is the RTCP sender-report type.
		byte[] data = new byte[4 + 20 + 4 + 8];
		data[0] = '$';
		data[3] = 20;
		data[4] = (byte)0x80;
		data[24] = '$';
		data[25] = 1;
		data[27] = 8;
		data[28] = (byte)0x80;
		data[29] = (byte)200;

		IOPerformanceCounter in = track.getRTPStream().getSession().getIOPerformanceCounter();
		// The first 14 bytes stop inside the first frame, which needs 24, so nothing is counted
		// yet and the bytes must be kept for the next read.
		RTSPRequestAdapter.service(null, read(sessionInfo, Arrays.copyOf(data, 14)), null);
		assertEquals(0, in.getMessagesInCount());
		RTSPRequestAdapter.service(null, read(sessionInfo, Arrays.copyOfRange(data, 14, data.length)), null);
		// Both frames are complete now; 28 is their payloads, 20 + 8, without the 4-byte headers.
		assertEquals(2, in.getMessagesInCount());
		assertEquals(28, in.getMessagesInBytes());
	}

	// data that arrives while a request is pending reaches its track once when that request then completes
	// (here unanswered: the test has no vhost), for RTSP and for SIP
	@Test
	public void dataWithCompletedPendingRequestParsedOnce()
	{
		RTPTrack track = RTPTest.videoTrack(null);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		track.attachToWMSSession(sessionInfo);
		byte[] data = new byte[4 + 20];
		data[0] = '$';
		data[3] = 20;
		data[4] = (byte)0x80;
		byte[] options = "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes();

		IOPerformanceCounter in = track.getRTPStream().getSession().getIOPerformanceCounter();
		// The pending request is set again before each adapter call, so a rise of exactly one per
		// call shows the data is parsed once.
		sessionInfo.setPendingRequest(read(sessionInfo, options));
		RTSPRequestAdapter.service(null, read(sessionInfo, data), null);
		assertEquals(1, in.getMessagesInCount());
		sessionInfo.setPendingRequest(read(sessionInfo, options));
		SIPRequestAdapter.service(null, read(sessionInfo, data), null);
		assertEquals(2, in.getMessagesInCount());
	}

	// DESCRIBE on a session flagged to redirect is answered by the redirect alone
	@Test
	public void describeRedirectAnsweredOnce()
	{
		RTPSession session = new RTPSession("1");
		// With the redirect set, DESCRIBE must leave exactly one message in the response list.
		session.redirectSession("rtsp://127.0.0.1/other/stream");
		byte[] describe = "DESCRIBE rtsp://127.0.0.1/app/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		RTSPRequestMessage request = new RTSPRequestMessage(read(new RtmpSessionInfo(false, "127.0.0.1"), describe), describe, 0, describe.length);
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("rtspTest"));
		RTSPCore.describe(session, request, responses);
		assertEquals(1, responses.getMessageCount());
	}
}
