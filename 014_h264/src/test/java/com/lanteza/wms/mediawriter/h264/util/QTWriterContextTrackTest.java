/*
 * Runs five video packets through QTWriterContextTrack.addPacket and QTWriterContext.flush, then
 * checks the bytes written to the file and every sample table block the track filled. The expected
 * numbers imply 90000 ticks per second: 400 ms between samples is 36000 ticks, and 80 ms is 7200.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QTWriterContextTrackTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the 32-bit numbers of a sample table block, or every other one of 64-bit rows
	static int[] ints(byte[] block, int step)
	{
		ByteBuffer buffer = ByteBuffer.wrap(block);
		// Trailing bytes shorter than one step are skipped; with step 8 only the low 32 bits of
		// each long are kept.
		int[] values = new int[block.length / step];
		for (int i = 0; i < values.length; i++)
			values[i] = step == 8 ? (int)buffer.getLong(i * 8) : buffer.getInt(i * step);
		return values;
	}

	// video samples as the MP4 writer adds them (FLV video packets less their 5 byte header), then its final flush:
	// chunks of a second go to the file, the sample tables that the moov atom is built from fill
	@Test
	public void buildsSampleTablesOfRecordedVideo() throws Exception
	{
		try (RandomAccessFile raf = new RandomAccessFile(folder.newFile("rec.mp4"), "rw"); RandomAccessFile tmp = new RandomAccessFile(folder.newFile("rec.tmp"), "rw"))
		{
			QTWriterContext context = new QTWriterContext();
			context.setTmpOut(tmp);
			QTWriterContextTrack video = context.getVideoTrack();
			for (int i = 0; i < 5; i++)
			{
				byte[] packet = new byte[5 + 3 + i];
				packet[5] = (byte)(10 + i);
				long timecode = i * 400;
				// Only the second sample gets a composition offset, 80 ms, so CTTS reads 1 sample
				// at 0, 1 at 7200, then 3 at 0.
				long cts = i == 1 ? video.millisToTimecode(timecode + 80) - video.millisToTimecode(timecode) : 0;
				video.addPacket(raf, packet, 5, packet.length - 5, i == 0 || i == 3, video.millisToTimecode(timecode), cts);
			}
			context.flush(raf);

			byte[] file = Files.readAllBytes(folder.getRoot().toPath().resolve("rec.mp4"));
			assertEquals(3 + 4 + 5 + 6 + 7, file.length);
			assertEquals(10, file[0]);
			assertEquals(14, file[3 + 4 + 5 + 6]);
			assertArrayEquals(new int[] {3, 4, 5, 6, 7}, ints(video.getSTSZ().getBlock(0), 4));
			// Sync sample numbers are 1-based, so packets 0 and 3 show up as 1 and 4.
			assertArrayEquals(new int[] {1, 4}, ints(video.getSTSS().getBlock(0), 4));
			assertArrayEquals(new int[] {5, 36000}, ints(video.getSTTS().getBlock(0), 4));
			assertArrayEquals(new int[] {1, 0, 1, 7200, 3, 0}, ints(video.getCTTS().getBlock(0), 4));
			// Offsets 0 and 18: the first four payloads, 3+4+5+6 bytes, share chunk 1, and the
			// fifth payload starts chunk 2.
			assertArrayEquals(new int[] {0, 3 + 4 + 5 + 6}, ints(video.getSTCO().getBlock(0), 8));
			assertArrayEquals(new int[] {1, 4, 0, 2, 1, 0}, ints(video.getSTSC().getBlock(0), 4));
			assertEquals(180000, video.getDuration());
			assertEquals(2000, context.getDuration());
		}
	}
}
