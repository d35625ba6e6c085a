/*
 * Runs a media reader seek, meant for its own thread, and then reports where playback resumes to
 * the shared playlist cursor. seek() records the target and type and marks the cursor as seeking;
 * run() reads these under the object's lock and asks the reader to seek. If restartRequested is
 * set meanwhile, the loop seeks again with the latest location. When done, run clears its flags
 * and, while holding the stream's lock, writes the requested and result locations into the cursor.
 * It also sets the flags that resend absolute timecodes, restart playing and refill the buffer.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean			running				= false;
	private boolean			seekPending			= false;

	private long			seekLocation;
	private boolean			restartRequested	= false;

	private IMediaReader	reader				= null;
	private PlaylistCursor	cursor				= null;
	private int				seekType			= 0;
	private IMediaStream	stream				= null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	@Override
	public void run()
	{
		long location = 0;
		long resloc = 0;
		synchronized (this)
		{
			this.running = true;
			location = this.seekLocation;
			this.restartRequested = false;
		}
		while (true)
		{
			// Seek type 2 maps to reader mode 1; any other type maps to mode 3.
			PlaylistSeekResult seekResult = reader.seek(location, seekType == 2 ? 1 : 3);
			
			// With no result the reader is rewound to the start and the reported result location
			// is 0.
			if (seekResult == null)
			{
				resloc = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.regionMatches(53 * 5, ""));
			}
			else
			{
				resloc = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.regionMatches(33 * 49, "") + seekResult.getResultTimecode());
			}

			synchronized (this)
			{
				// A restart set during the seek makes the loop run again with the newest
				// seekLocation instead of finishing.
				if (this.restartRequested)
				{
					location = this.seekLocation;
					this.restartRequested = false;
				}
				else
				{
					this.running = false;
					this.seekPending = false;

					// The lock order is this object, then the stream. The cursor updates happen
					// under the stream lock, so other code synchronized on the stream sees them
					// together.
					synchronized (this.stream)
					{
						this.cursor.setSeeking(false);
						this.cursor.setInterruptPlay();

						this.cursor.setSeekType(seekType);
						this.cursor.addSeekType(seekType);
						this.cursor.setSeekReqLocation(location);
						this.cursor.setSeekResLocation(resloc);
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);
					}
					break;
				}
			}
		}
	}

	/**
	 * Only records the request and marks the cursor as seeking; the seek itself happens when run
	 * executes.
	 */
	public synchronized void seek(long location, int seekType)
	{
		this.cursor.setSeeking(true);
		this.seekLocation = location;
		this.seekType = seekType;
	}
}
