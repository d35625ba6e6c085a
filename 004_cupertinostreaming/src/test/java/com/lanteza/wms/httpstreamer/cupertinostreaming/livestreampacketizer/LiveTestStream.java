/*
 * Drives a packetizer directly, without a network client. stream creates and starts a publishing
 * stream named myStream, and packetizer registers a definition and has the stream map create that
 * packetizer for myStream. publish then feeds it config packets followed by media in timecode
 * order, each packet built by packet from the given header bytes and body.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * A published stream of the test's own packets, as an encoder sends them (FLV-style bodies):
 * an H.264 avcC config, then key frames every two seconds and inter frames at 10 fps,
 * an AAC AudioSpecificConfig (LC, 44.1 kHz, stereo), then AAC frames of 1024 samples.
 * The packetizer is created by the stream map from the vhost's packetizer list and handed
 * each packet as its event runner hands it.
 */
public class LiveTestStream
{
	// SPS: baseline profile, level 1.3, 320x240
	static final byte[] AVCC = {1, 0x42, (byte)0xc0, 0x0d, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x0d, (byte)0xda, 0x05, 0x07, (byte)0xe4, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};

	public static AMFPacket packet(int type, long timecode, byte[] header, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, header.length + body.length);
		packet.addData(header, 0, header.length);
		packet.addData(body, 0, body.length);
		// Sets the absolute timecode in milliseconds, as publish computes it.
		packet.setAbsTimecode(timecode);
		return packet;
	}

	public static IMediaStream stream(StreamTestContext context)
	{
		MediaStreamMap streams = context.appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setPlay(false);
		stream.setOpen(true);
		stream.setName("myStream");
		stream.startPublishing();
		// the codecs the live receiver learns from the packets it is handed before the packetizers
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		return stream;
	}

	public static LiveStreamPacketizerBase packetizer(StreamTestContext context, String packetizerName, Class<?> packetizerClass)
	{
		context.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerName, new LiveStreamPacketizerItem(packetizerName, packetizerClass.getName()));
		return (LiveStreamPacketizerBase)context.appInstance.getStreams().getLiveStreamPacketizer("myStream", packetizerName, true);
	}

	public static LiveStreamPacketizerBase publish(StreamTestContext context, String packetizerName, Class<?> packetizerClass, int millis)
	{
		IMediaStream stream = stream(context);
		LiveStreamPacketizerBase packetizer = packetizer(context, packetizerName, packetizerClass);
		// The stream start comes first, then the video and audio configs at timecode 0, all before
		// any media frame.
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, packet(9, 0, new byte[] {0x17, 0, 0, 0, 0}, AVCC));
		packetizer.internalHandlePacket(stream, packet(8, 0, new byte[] {(byte)0xaf, 0}, new byte[] {0x12, 0x10}));
		long audioSamples = 0;
		// The loop includes millis itself, so a 25000 run ends on a frame at 25000. There is one
		// video frame every 100 ms, and it is a key frame when tc is a multiple of 2000.
		for (long tc = 0; tc <= millis; tc += 100)
		{
			boolean key = tc % 2000 == 0;
			if (key)
				packetizer.internalHandlePacket(stream, packet(9, tc, new byte[] {0x17, 1, 0, 0, 0}, new byte[] {0, 0, 0, 5, 0x65, (byte)0x88, (byte)0x84, 0, 0x10}));
			else
				packetizer.internalHandlePacket(stream, packet(9, tc, new byte[] {0x27, 1, 0, 0, 0}, new byte[] {0, 0, 0, 3, 0x41, (byte)0x9a, 2}));
			// Sends every AAC frame whose timecode lies before the next video frame, so audio runs
			// up to 100 ms ahead. For tc 0 that is samples 0, 1024, 2048, 3072 and 4096, at 0, 23,
			// 46, 69 and 92 ms. audioSamples is a long because audioSamples * 1000 passes the int
			// range within about 49 s.
			for (; audioSamples * 1000 / 44100 < tc + 100; audioSamples += 1024)
				packetizer.internalHandlePacket(stream, packet(8, audioSamples * 1000 / 44100, new byte[] {(byte)0xaf, 1}, new byte[] {0x21, 0x10, 0x04, 0x60, (byte)0x8c, 0x1c}));
		}
		return packetizer;
	}
}
