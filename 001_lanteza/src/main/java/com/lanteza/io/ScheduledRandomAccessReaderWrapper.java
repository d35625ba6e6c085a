/*
 * Serves reads and writes of another reader from an in-memory window of `bufferSize` bytes,
 * refilling and prefetching windows on the virtual host's `IOScheduler`. The caller's side sets
 * `pendingChunk` and submits `request`. `executeIORequest` reads that chunk and publishes it
 * through `readyChunk`. `fillBuffer` takes it and swaps its array with `buffer`, so no bytes are
 * copied. Coordination uses `request`'s state and monitor (1 queued, 2 running, 0 idle). `open`
 * must be called first; it queues the window at offset 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 65536; 
	/**
	 * Once the position passes this many bytes into the window, the next window is prefetched.
	 */
	public static final int DEFAULT_READAHEADTRIGGER = 32768; 
	public static final int BUFFERPADDING = 0;
	
	private long position = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 means forward; any other value prefetches backwards.
	 */
	private int direction = 1;
	private IRandomAccessReader source = null;
	private IMediaStream stream = null;
	/**
	 * Captured once in the constructor; read bounds use this value, not later `length()` calls.
	 */
	private long sourceLength = 0;
	private IORequest request = null;
	/**
	 * The only chunk object used for background reads. Its array is swapped into `buffer` after
	 * each fill.
	 */
	private FileChunk currentChunk = null;
	private byte[] buffer = null;
	private int chunkLength = 0;
	/**
	 * -1 until the first window has been taken.
	 */
	private long chunkStart = -1;
	/**
	 * Set once a prefetch is issued for the current window. It stops further prefetches until
	 * `fillBuffer` or a direction change clears it.
	 */
	private boolean seekPending = false;
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler scheduler = null;
	private boolean open = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader source, int bufferSize, int readAheadTrigger)
	{
		this.source = source;
		this.stream = stream;
		this.sourceLength = source.length();
		
		this.request = new IORequest(this);

		// Without a stream the scheduler stays null, and `open` and any refill cannot be
		// scheduled.
		if (stream != null)
			this.scheduler = stream.getStreams().getVHost().getIOScheduler();

		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		currentChunk = new FileChunk(0,this.bufferSize);
		
		currentChunk.allocate();
		// Kept the same size as the chunk's array so the swap in `fillBuffer` never changes window
		// capacity.
		buffer = new byte[this.bufferSize]; 
	}

    public void open() throws IOException 
    {
    	open = true;
    	// Waits for any request still in flight before reusing `currentChunk`.
    	prepareChunk(-1);

    	currentChunk.setPos(0);

       	pendingChunk = currentChunk;
    	scheduler.execute(request);
    }

    /**
     * Does not close the source. If a read is queued but not running, clearing `open` makes it
     * return without reading. If a read is running, close waits for it to finish first.
     */
    public void close()
    {
    	boolean bClose = false;

    	synchronized(request)
    	{
    		// close right away unless a read is running
    		if (request.getState() != 2)
    		{
		    	bClose = true;
    			open = false;
    		}
		}

    	if (!bClose)
    	{
	    	// wait for any executing IO
	    	prepareChunk(-1);
	    	
	    	synchronized(request)
	    	{
	    		open = false;
	    	}
    	}
	}

    
    /**
     * Reads up to the chunk's full array from the chunk's position. An exception leaves
     * `readBytes` at 0, so nothing is published and the waiting `fillBuffer` pass fails.
     */
    public void executeIORequest()
    {
 		if (!open)
			return;
		
		// capture the reader we will use
		IRandomAccessReader src = source;
		if (src == null)
			return;

		// capture the chunk we will process
    	FileChunk chunk = pendingChunk;
    	
		if (chunk != null)
		{
			int readBytes = 0;
			byte[] buffer = chunk.getBuffer();
			if (buffer != null)
			{
		    	int maxLen = buffer.length;
		    	
		    	try
		    	{
		    		src.seek(chunk.getPos());
					readBytes = src.read(buffer,0,maxLen);
					chunk.setLength(readBytes);
				}
		    	catch (Exception e)
		    	{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.regionMatches(1043 / 182, ""),e);
				}
			}

			// hand the filled chunk over to the reading side
			if (readBytes > 0)
				readyChunk = chunk;
		}        	
    }
    
	/**
	 * With a target position, a request that is still queued (state 1) is retargeted, and the
	 * method returns true so the caller does not submit again. Otherwise it blocks while the
	 * request is not idle and returns false. While blocked, the client is marked as waiting for
	 * I/O.
	 */
	private final boolean prepareChunk(long chunkPos)
	{		
		boolean bRefresh = false;
		
		if (chunkPos >= 0)
		{
			synchronized(request)
			{
				if (request.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(chunkPos);
					return true;
				}
			}
		}		
		
		try
		{
			synchronized(request)
			{
				if (request.getState() != 0)
				{
			    	Client client = null;
			    	
			    	if (stream != null)
			    		client = (Client) stream.getClient();

			    	if (client != null)
			    	{
			       		client.touch();
			    		client.incWaitingForIOCount();
			    	}

			    	try {
			    		// `wait` releases the monitor so the I/O side can update the request's
			    		// state.
			    		request.wait();
			    	}
			    	catch(Exception e)
			    	{
			    		WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.subSequence("", 66 + 110),e);
			    	}
			    	
			    	if (client != null)
			    	{
			 	    	client.touch();
			    		client.decWaitingForIOCount();
			    	}
				}
			}		
		}
		catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.regionMatches(27 * 31, ""),e);
		}
		
		return bRefresh;
	}

	/**
	 * Loops at most twice. The first pass uses a ready chunk only if it covers `pos`, and
	 * otherwise schedules a read. The second pass waits for that read, and fails with a log entry
	 * if the data still does not cover `pos`.
	 */
	private final boolean fillBuffer(long pos, int iSize)
	{
		FileChunk chunk = null;
		boolean failedRead = false;
		
		while(true)
		{	
			// retrieve any chunk ready for use
			prepareChunk(-1);

			// see if material trapped in chunk will meet request
			if (readyChunk != null)
			{
				long iStart = readyChunk.getPos();
				long chunkLen = readyChunk.getLength();
				if (pos >= iStart && pos < iStart+chunkLen)
				{
					chunk = readyChunk;
				}
				
				readyChunk = null;
			}

			if (chunk == null)
			{
				if (failedRead)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.regionMatches(44 - -54, "") + source.getMediaName() + Base64.regionMatches(-19 + 32, "") + pos + "" + iSize);
					return false;
				}
				
				
				long startPos = pos;
				
				// For example, with `bufferSize` 65536 and `chunkStart` 131072, `pos` 100000 gives
				// 65536, the window before. `pos` 10000 lies below that, so it starts at `pos`.
				// Going forward, `pos` 200000 gives 196608, and `pos` 300000 (at or past 262144)
				// starts at `pos`.
				if (pos < chunkStart)
				{
					startPos = chunkStart - bufferSize;
					if (pos < startPos)
						startPos = pos;
				}
				else
				{
					startPos = chunkStart + bufferSize;
					if (pos >= startPos+bufferSize)
						startPos = pos;				
				}
				
				if (startPos < 0)
					startPos = 0;

				// Pulls the window back so it ends at the end of the file.
				if (startPos+bufferSize > sourceLength)
		    		startPos = sourceLength - bufferSize;

		    				    	
				currentChunk.setPos(startPos);

		       	pendingChunk = currentChunk;
		    	
		    	scheduler.execute(request);
		    	
		    	failedRead = true;
			}
			else
				break;
		}		

		// Adopts the chunk's data as the window and hands the old array back to the chunk for the
		// next background read.
		chunkLength = chunk.getLength();
		chunkStart = chunk.getPos();
		
		byte[] tmpBuffer = buffer;
		buffer = chunk.getBuffer();
		chunk.setBuffer(tmpBuffer);
			
		seekPending = false;
		
		return true;
	}
						

	public long getFilePointer() 
    {
		return position;
	}

	/**
	 * For example, going forward with `chunkStart` 0, trigger 32768 and size 65536, position 40000
	 * preloads 65536. Going backward, it preloads the window before, clamped to 0. The target is
	 * clamped to [0, sourceLength − bufferSize] and skipped if it equals the current window.
	 */
	private final void prefetchAround(long pos)
	{
		long toPreload = -1;
		
		if (direction == 1)
		{
			if (pos > chunkStart+readAheadTrigger)
				toPreload = (chunkStart+bufferSize)-BUFFERPADDING;
		}
		else
		{
			if (pos < (chunkStart+readAheadTrigger))
				toPreload = (chunkStart-bufferSize)+BUFFERPADDING;
		}

		if (toPreload != -1)
		{
			if (toPreload < 0)
				toPreload = 0;

			if (toPreload + bufferSize > sourceLength)
				toPreload = sourceLength - bufferSize;
			
			if (toPreload < 0)
				toPreload = 0;
			
			if (toPreload != chunkStart)
			{
				if (!prepareChunk(toPreload))
				{
				    currentChunk.setPos(toPreload);
			
				    pendingChunk = currentChunk;
					scheduler.execute(request);
				}
			}
			
			// Set even when no read was issued, so nothing is retried until the next window is
			// taken.
			seekPending = true;
		}
	}

	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int dir)
	{
		boolean changed = direction != dir;
		
		direction = dir;
		
		// A direction change allows an immediate prefetch towards the new direction.
		if (changed)
			seekPending = false;

		// trigger preload if not pending seek
		if (!seekPending)
			prefetchAround(position);
	}

	/**
	 * Only moves the pointer; data is loaded on the next `read` or `write`.
	 */
	public void seek(long pos) 
    {
		position = pos;
	}
	
	/**
	 * Same windowing as `read`, but pushes bytes into `outs`. The total is the sum of `outs.write`
	 * results. It returns -1 at or past the end, or when the first refill fails.
	 */
	public int write(IFasterByteArrayOutputStream outs, int writeOffset,int iLen,int buffSize,int numItem) 
	{
		if (source == null || sourceLength <= 0 || position >= sourceLength)
			return -1;
		
		if (iLen == 0)
			return 0;
		
		// limit read to length of file
		if (position + iLen > sourceLength)
			iLen = (int) (sourceLength - position);
				
		int bytesWritten = 0;
		
		// Waits for the first window that `open` queued.
		if (chunkStart < 0)
			prepareChunk(-1);
		
		while(true)
		{
			if (chunkStart >= 0 && position >= chunkStart && position + iLen <= chunkStart+chunkLength)
			{
				// desired bytes contained in buffer, write them and return
				bytesWritten += outs.write(buffer, (int) (position-chunkStart),iLen,writeOffset,buffSize,numItem);
				
				position += iLen;
				writeOffset += iLen;
				break;
			}
			
			// desired bytes not all contained in buffer, write all we can and continue
	    	if (position >= chunkStart && position + 1 <= chunkStart+chunkLength)
			{
		   		int wrLen = chunkLength - (int) (position-chunkStart);
		   		bytesWritten += outs.write(buffer, (int) (position-chunkStart),wrLen,writeOffset,buffSize,numItem);
		   		
		   		position += wrLen;
		   		iLen -= wrLen;
		   		writeOffset += wrLen;
			}
	    	else
	    	{
				if (!fillBuffer(position,iLen))
				{
					if (bytesWritten == 0)
						bytesWritten = -1;
					break;
				}		    	
	    	}
		}

		if (!seekPending)
			prefetchAround(position);

		return bytesWritten;
	}
	
	/**
	 * For example, with a window at 0, length 65536, position 65000 and `iLen` 1000, 536 bytes are
	 * copied from the tail. `fillBuffer` then loads the window at 65536, and the next pass copies
	 * the remaining 464.
	 */
	public int read(byte[] res, int readOffset, int iLen) 
	{
		if (source == null || sourceLength <= 0 || position >= sourceLength)
			return -1;
		
		if (iLen == 0)
			return 0;
		
		// limit read to length of file
		if (position + iLen > sourceLength)
			iLen = (int) (sourceLength - position);
		
		int origLen = iLen;
		int bytesRead = 0;

		if (chunkStart < 0)
			prepareChunk(-1);

		
		while(true)
		{
			if (chunkStart >= 0 && position >= chunkStart && position + iLen <= chunkStart+chunkLength)
			{
				// desired bytes contained in buffer, read and return them   
				System.arraycopy(buffer,(int) (position-chunkStart),res,readOffset,iLen);
				position += iLen;
				bytesRead += iLen;
				readOffset += iLen;
				break;
			}
			
			// desired bytes not all contained in buffer, read all we can and continue
	    	if (position >= chunkStart && position + 1 <= chunkStart+chunkLength)
			{
		   		int cpyLen = chunkLength - (int) (position-chunkStart);
		   		System.arraycopy(buffer,(int) (position-chunkStart),res,readOffset,cpyLen);
		   		position += cpyLen;
		   		iLen -= cpyLen;
		   		readOffset += cpyLen;
		   		bytesRead += cpyLen;
			}
	    	else
	    	{
				if (!fillBuffer(position,iLen))
				{
					if (bytesRead == 0)
						bytesRead = -1;
					break;
				}				
	    	}
		}

		if (!seekPending)
			prefetchAround(position);

		return bytesRead;

	}

	
	public boolean exists() 
    {
		return source.exists();
    }

    public String getBasePath() 
    {
		return source.getBasePath();
	}

	public String getMediaExtension() 
    {
		return source.getMediaExtension();
	}

	public String getMediaName() 
    {
		return source.getMediaName();
	}

	public String getPath() 
    {
		return source.getPath();
	}

	public boolean isOpen() 
    {
		return source.isOpen();
	}

	public long length() 
    {
		return source.length();
	}

	public long lastModified()
    {
		return source.lastModified();
	}

	/**
	 * Configuration comes from the constructor instead.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String streamName, String extension)
    {
		// noop
	}

	
}
