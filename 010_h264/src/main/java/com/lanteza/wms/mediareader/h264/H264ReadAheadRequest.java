/*
 * Collects packet descriptors per track, then on run reads their bytes from the file into one
 * shared buffer and points each packet at its slice. addPacket files packets into audio, video or
 * data arrays indexed by sample minus the first sample seen. run merges all packets in file offset
 * order, joins adjacent ranges into single seek-and-read calls, then sets complete and notifies.
 * Callers add packets and set the stream and trigger before run, then call waitForComplete before
 * getReadAheadPacket so the buffer is filled when packets are looked up.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Growth step for the packet arrays; each overflow adds this many slots.
	 */
	public static final int BLOCKSIZE=100;
		
	/**
	 * Each track keeps a packet array, the sample number of its first packet (base) and a count,
	 * with slot index = sample - base.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;
	
	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition() 
	{ 
		return cursorPosition;
	}

	/**
	 * Resets counts, bases, stream, trigger and cursor. The packet arrays, the buffer, the data
	 * track and the AMF handler are kept, so arrays and buffer get reused and the next addPacket
	 * restarts each base.
	 */
	public void clear() 
	{
		audioBase = 0;
		audioCount = 0;
		
		videoBase = 0;
		videoCount = 0;

		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition) 
	{
		this.cursorPosition = cursorPosition;
	}

	/**
	 * Packets of one type are expected with consecutive sample numbers from the first one, since
	 * getReadAheadPacket treats count as the highest filled index plus one. Example: audio samples
	 * 40, 41, 42 go to slots 0, 1, 2 with base 40 and count 3.
	 */
	public void addPacket(int type, long sample, long foffset, long size,long desc)
	{
		H264ReadAheadPacket pkt = new H264ReadAheadPacket(type,sample,foffset,size,desc);
		
		// Type 8 goes to the audio arrays, 9 to video, any other value to data.
		if (type == 8)
		{
			if (audioPackets==null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (audioCount==0)
				audioBase = sample;
			
			int i = (int) (sample - audioBase);
			// Grows by one block and copies the old slots, which suffices while samples arrive one
			// at a time.
			if (i>=audioPackets.length)
			{
				H264ReadAheadPacket ll[] = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, ll, 0, audioPackets.length);
				audioPackets = ll;
			}			
			audioPackets[i] = pkt;
			audioCount++;
		}
		else if (type == 9)
		{
			if (videoPackets==null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (videoCount==0)
				videoBase = sample;
			
			int i = (int) (sample - videoBase);
			if (i>=videoPackets.length)
			{
				H264ReadAheadPacket ll[] = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, ll, 0, videoPackets.length);
				videoPackets = ll;
			}			
			videoPackets[i] = pkt;
			videoCount++;
		}
		else 
		{
			if (dataPackets==null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (dataCount==0)
				dataBase = sample;
			
			int i = (int) (sample - dataBase);
			if (i>=dataPackets.length)
			{
				H264ReadAheadPacket ll[] = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, ll, 0, dataPackets.length);
				dataPackets = ll;
			}			
			dataPackets[i] = pkt;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger) 
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the sample falls outside 0..count-1 of its track; e.g. audio base 40 with
	 * count 3 accepts samples 40 to 42 only.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample) 
    {
        H264ReadAheadPacket rh = null;
        
        int ndx;
        if (type==8)
        {
        	ndx = (int) (sample - audioBase);
    		if (ndx >=0 && ndx<audioCount)
    		{
				rh = audioPackets[ndx];
    		}
        }
        else if (type==9)
        {
        	ndx = (int) (sample - videoBase);
    		if (ndx >=0 && ndx<videoCount)
    		{
    			rh = videoPackets[ndx];
    		}
        }
        else
        {
        	ndx = (int) (sample - dataBase);
    		if (ndx >=0 && ndx<dataCount)
    		{
    			rh = dataPackets[ndx];

    			// With a converter set, a data packet is translated. A non-null result returns a
    			// clone pointing at the new bytes from offset 0, leaving the stored packet and
    			// shared buffer unchanged; a null result returns the stored packet.
    			if (dataDataToAMFHandler!=null)
        		{
        			byte[] amfBuf = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[ndx].getBuffer(), dataPackets[ndx].getBufferOffet(), (int) dataPackets[ndx].getSize());
    				if (amfBuf!=null)
    				{
    					rh = rh.clone();
    					rh.buffer = amfBuf;
    					rh.boffset = 0;
    					rh.size = amfBuf.length;
    				}
        		}
    		}
        }
        
        return rh;
    }	
	
	/**
	 * Blocks until run sets complete. The unlocked check is a fast path, and the second check
	 * inside the lock avoids waiting after run has already notified.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(JSON.subSequence("", 9 - 1),ex);
				}
			}
		}		
	}
	
	@Override
	public void run()
	{
		// Holding this object's monitor for the whole run makes waitForComplete block until the
		// notify at the end.
		synchronized(this)
		{		
			int bi;
			// merge the packets of all tracks in file offset order
			H264ReadAheadPacket[] slist = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			
			int vi = 0;
			int ai = 0;
			int di = 0;
			int si = 0;
			long offsetvideo;
			long offsetaudio;
			long offsetdata;
			long tots = 0;
			do
			{
				// Three-way merge: an exhausted track reports Long.MAX_VALUE so it never wins, and
				// ties go to audio, then video, then data. Example: audio at 100 and 300 with
				// video at 200 yields 100, 200, 300.
				offsetvideo = (vi<videoCount)?videoPackets[vi].foffset:Long.MAX_VALUE;
				offsetaudio = (ai<audioCount)?audioPackets[ai].foffset:Long.MAX_VALUE;
				offsetdata = (di<dataCount)?dataPackets[di].foffset:Long.MAX_VALUE;
				if (offsetaudio<=offsetvideo && offsetaudio<=offsetdata)
				{
					slist[si] = audioPackets[ai++];
				}
				else if (offsetvideo<=offsetaudio && offsetvideo<=offsetdata)
				{
					slist[si] = videoPackets[vi++];						
				}
				else
				{
					slist[si] = dataPackets[di++];						
				}
				// tots sums every packet size, including packets with negative offsets, and sizes
				// the buffer.
				tots+=slist[si].size;
			} while(++si<slist.length);
			
			// read the data
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// The buffer is kept across runs and reallocated only when it is smaller than tots.
			if (buffer==null)
				buffer = new byte[(int) tots];
			
			if (buffer.length<tots)
				buffer = new byte[(int) tots];
			
			// Tracks the current range of contiguous file bytes and the buffer position it will be
			// read into.
			class _1LastBlock
			{				
				long offset = -1;
				long size = 0;
				int bufferPos = 0;
				int type = 0;
				long sample = -1;

				public String toString()
				{
					return String.format(JSON.subSequence("", 509 / 136), sample,type,offset,(int)size,bufferPos);
				}					
			}
	
			_1LastBlock lastBlock = null;
			bi = 0;
			
			for(int i=0;i<slist.length;i++)
			{
				H264ReadAheadPacket pi = slist[i];
				// A negative file offset means nothing to read; such a packet gets no buffer slice
				// and does not advance bi.
				if (pi.foffset < 0)
					continue;
	
				if (lastBlock == null)
				{
					lastBlock = new _1LastBlock();
					lastBlock.offset = pi.foffset;
					lastBlock.size = pi.size;
					lastBlock.bufferPos = 0;
					lastBlock.type = pi.type;
					lastBlock.sample = pi.sample;
				}
				else
				{
					// A packet that continues the current range just extends it, so adjacent
					// samples share one read. Example: 50 bytes at 100 then 20 at 150 become one
					// 70-byte read at 100 into position 0; a next packet at 400 flushes that read
					// and starts a block at position 70.
					if (pi.foffset == lastBlock.offset+lastBlock.size)
					{
						lastBlock.size += pi.size; 
					}
					else
					{
						try 
						{
							// Seek and read are paired under the stream's lock so another user of
							// the stream cannot move its position between them.
							synchronized(fileStream)
							{
								fileStream.seek(lastBlock.offset);
								fileStream.read(buffer,lastBlock.bufferPos, (int) lastBlock.size);
							}
						}
						catch (Exception ex)
						{
							logger.error(Base64.regionMatches(57 * 49, ""),ex);
						}	
						
						// bufferPos advances by the flushed size, so block positions follow the
						// same order and totals as bi.
						lastBlock.offset = pi.foffset;
						lastBlock.bufferPos += lastBlock.size;
						lastBlock.size = pi.size;
					}	
				}
	
				// fix the offset reference in the packet info to reference the buffer
				try 
				{
					pi.boffset = bi;
					// The trigger is compared with the packet's buffer offset, so readAheadTrigger
					// counts bytes into this buffer.
					pi.isAfterTrigger = (bi >= readAheadTrigger); 
					pi.buffer = buffer;
					
					bi += pi.size;
				}
				catch(Exception ex)
				{
					logger.error(JSON.subSequence("", 5 - 21),ex);
				}			
			}
			
			// Reads the last open range, which the loop never flushes because it reads only when a
			// gap appears.
			if (lastBlock != null)
			{					
				try 
				{
					fileStream.seek(lastBlock.offset);
					fileStream.read(buffer, lastBlock.bufferPos,(int) lastBlock.size);
				}
				catch (Exception ex)
				{
					logger.error(JSON.subSequence("", 123 - 59),ex);
				}	
			}
			
			
			// complete is set before notify under the same lock, so the woken waiter, or any
			// caller checking later, sees it; notify wakes one waiting thread.
			complete = true;
	
			try
			{
				this.notify();
			}
			catch(Exception ex)
			{
				logger.error(Base64.regionMatches(14 + 55, ""),ex);
			}
		}		
	}

	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}


	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
