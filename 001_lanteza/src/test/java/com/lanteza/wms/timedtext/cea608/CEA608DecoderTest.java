package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class CEA608DecoderTest
{
	// caption data of an FLV packet: 4-byte header, cc_count with the process flag, em_data, then field 1 byte pairs
	private static byte[] ccData(int... pairs)
	{
		int count = pairs.length / 2;
		byte[] data = new byte[6 + count * 3];
		data[4] = (byte)(0x40 | count);
		data[5] = (byte)0xff;
		for (int i = 0; i < count; i++)
		{
			data[6 + i * 3] = (byte)0xfc;
			data[7 + i * 3] = (byte)pairs[2 * i];
			data[8 + i * 3] = (byte)pairs[2 * i + 1];
		}
		return data;
	}

	// a pop-on caption (resume caption loading, row 15, "HI", end of caption) reaches the listener at its end-of-caption time
	@Test
	public void decodesPopOnCaption()
	{
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(null);
		final List<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> added)
			{
				for (TimedTextEntry entry : added)
					if (entry.getText().length() > 0)
						captions.add(entry);
			}

			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
			{
			}
		});

		decoder.parseCaption(0, ccData(0x94, 0x20, 0x94, 0x20));
		decoder.parseCaption(33, ccData(0x94, 0x70, 0x94, 0x70));
		decoder.parseCaption(66, ccData(0xc8, 0x49, 0x80, 0x80));
		decoder.parseCaption(100, ccData(0x94, 0x2f, 0x94, 0x2f));
		decoder.parseCaption(2000, ccData(0x94, 0x2c, 0x94, 0x2c));
		decoder.flush(3000);

		assertEquals(1, captions.size());
		assertEquals("HI", captions.get(0).getText());
		assertEquals(100, captions.get(0).getStartTime());
	}

	// after a clear, the column extent is that of the new caption only
	@Test
	public void clearedDisplayForgetsOldColumns()
	{
		CEA608DisplayMemory memory = new CEA608DisplayMemory((short)0, null);
		memory.moveCursor(15, 10);
		memory.drawCharacter('A');
		memory.drawCharacter('B');
		memory.clearDisplay();
		memory.moveCursor(15, 0);
		memory.drawCharacter('C');

		assertEquals(1, memory.getMinColumn());
		assertEquals(1, memory.getMaxColumn());
	}

	// an SCC reader set up without an application instance does not throw
	@Test
	public void sccReaderInitWithoutApplication()
	{
		TimedTextReaderSCC reader = new TimedTextReaderSCC();
		reader.setMediaReaderItem(new MediaReaderItem("scc", TimedTextReaderSCC.class.getName()));
		reader.init(null, null, "captions", "content", "id");
	}
}
