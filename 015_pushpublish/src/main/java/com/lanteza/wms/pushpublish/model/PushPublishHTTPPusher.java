/*
 * Pushes a live stream's chunks over HTTP. A daemon poller thread, started by the constructor,
 * watches the source stream's packetizer and, whenever the builder reports a new last chunk id,
 * asks the builder for an output item and queues it. Queued items are sent by OutputRunner tasks
 * on the virtual host's handler thread pool, each through its own HTTPByteReader; addOutput starts
 * a runner only when none is marked active. The shared running flag is cleared by disconnect to
 * stop both polling and sending.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";

	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	private boolean running = false;

	private Object packetizerLock = new Object();
	/**
	 * Id of the newest chunk already queued; -1 means none, so createOutputItem is then given -1
	 * as the previous id.
	 */
	private int lastSentChunkId = -1;
	/**
	 * Copied into each runner's HTTPByteReader when that runner starts, so a change affects only
	 * later runners.
	 */
	private int retryCount = 3;
	private ILiveStreamPacketizer lastPacketizer = null;
	/**
	 * Set until the chunk duration target has been read once; it is cleared on the first new chunk
	 * and nothing here sets it again.
	 */
	private boolean durationPending = true;
	/**
	 * Passed to sendOutput with each item; stays 2000 until the first chunk duration is known.
	 */
	private int sendInterval = 2000;

	/**
	 * True from when addOutput schedules a runner until a runner finds the queue empty; read and
	 * written only under outputLock.
	 */
	private boolean outputRunnerActive = false;
	private Object outputLock = new Object();
	private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();


	/**
	 * The poller starts at once, so the builder must already answer getAppInstance and the
	 * stream-name queries; as a daemon thread it does not keep the JVM alive.
	 */
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder, String name)
	{
		this.outputBuilder=outputBuilder;
		this.appInstance = outputBuilder.getAppInstance();
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(name);
		poller.start();
	}

	public String getContextStr()
	{
		return appInstance.getContextStr() + "" +outputBuilder.getSrcStreamName() + "" + outputBuilder.getDstStreamName() + "";
	}

	/**
	 * Clearing running ends the poller loop and makes any runner stop at its next check; items
	 * still queued are dropped unsent.
	 */
	public void disconnect()
	{
		running = false;
		clearOutput();
	}

	public ILiveStreamPacketizer getLastPacketizer()
	{
		return lastPacketizer;
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	public class HTTPPoller extends Thread
	{
		/**
		 * -1 until the first loop pass, which only records the time and does not poll.
		 */
		protected long lastUpdateTime = -1;
		protected boolean didIt = false;
	    protected int pollInterval = 300;
	    private int sleepMillis = 100;
	    /**
	     * Counts polls that found no packetizer; -1 means the warning has been logged and counting
	     * stops.
	     */
	    protected int sendPacketizerWarning = 0;

		public void run()
		{
			running = true;
			while(running)
			{
				boolean poll = false;
				long curTime = System.currentTimeMillis();
				// A poll needs strictly more than 300 ms to pass, so with 100 ms sleeps, passes at
				// 0, 100, 200, 300 and 400 ms poll only at 400.
				if (lastUpdateTime < 0 )
					lastUpdateTime=curTime;
				else if ((curTime - lastUpdateTime) > pollInterval)
				{
					lastUpdateTime=curTime;
					poll = true;
				}

				if (poll)
				{
					IMediaStream stream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
					if (stream != null)
					{
						ILiveStreamPacketizer packetizer = stream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
						if (packetizer == null)
						{
							// warn once after the packetizer has been missing for several polls
							if (sendPacketizerWarning >= 0)
							{
								sendPacketizerWarning++;
								if (sendPacketizerWarning >= 10)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(28 - -43, "") + getContextStr() + JSON.subSequence("", 1124 / 248)+outputBuilder.getLiveStreamPacketizerName());
									sendPacketizerWarning = -1;
								}
							}
						}
						else
						{
							// packetizerLock guards lastPacketizer and lastSentChunkId;
							// resetNewPacketizer takes it again, which Java's reentrant monitors
							// allow.
							synchronized(packetizerLock)
							{
								// A different packetizer instance restarts numbering from -1
								// before any chunk id is read from it.
								if (lastPacketizer == null || packetizer != lastPacketizer)
								{
									resetNewPacketizer(outputBuilder, packetizer);
								}
								lastPacketizer = packetizer;

								// The chunk id read and the item creation both happen under the
								// builder's playlist lock for this packetizer.
								synchronized(outputBuilder.getPlaylistLock(packetizer))
								{
									int chunkId = outputBuilder.getLastChunkId(packetizer);
									// A negative id means no chunk yet, and an unchanged id means
									// nothing new this poll.
									if (chunkId >= 0 && chunkId != lastSentChunkId)
									{
										// An id below the last sent one, e.g. 3 after 41, means
										// numbering restarted, so state resets and the item is
										// built from -1.
										if (chunkId < lastSentChunkId)
											resetNewPacketizer(outputBuilder, packetizer);

										if (durationPending)
										{
											int duration = outputBuilder.getChunkDurationTarget(packetizer);
											if (duration < 500)
												duration = 500;
											else if (duration > 60000)
												duration = 60000;
											// 1000*60*5*60 is 18,000,000, so a 2000 ms target
											// gives 9000, the 500 ms floor gives 36000 and the
											// 60000 ms cap gives 300; the clamp also keeps the
											// divisor nonzero.
											sendInterval = 1000*60*5*60/duration;
											
											if (outputBuilder.isDebugLog())
												WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(494 / 79, "") + getContextStr() + JSON.subSequence("", 1045 / 172) + duration+ JSON.subSequence("", 21 * 13)+sendInterval);
	
											durationPending = false;
										}

										// The item is built from the previous lastSentChunkId; the
										// new id is recorded before the item is queued.
										PushPublishHTTPOutputItem outputItem = outputBuilder.createOutputItem(packetizer, lastSentChunkId);
										lastSentChunkId = chunkId;
										addOutput(outputItem);
									}
								}
							}
						}
					}
				}
				try
				{
					// Rechecking running skips the sleep once disconnect has run.
					if (!running)
						break;
					// An interruption only ends this sleep early; the loop goes on while running
					// is true.
					sleep(sleepMillis);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Sets lastSentChunkId to -1 and forwards the reset to the builder, both under packetizerLock
	 * so the poller never sees one without the other.
	 */
	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder, ILiveStreamPacketizer livePacketizer)
	{
		synchronized(packetizerLock)
		{
			lastSentChunkId = -1;
			outputBuilder.resetNewPacketizer(livePacketizer);
		}
	}

	/**
	 * Each call submits a new runner to the vhost's handler pool; callers mark outputRunnerActive
	 * first.
	 */
	public void startOutputRunner()
	{
		outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}

	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputQueue.clear();
		}
	}

	public void addOutput(PushPublishHTTPOutputItem outputItem)
	{
		boolean rerun=false;
		synchronized(outputLock)
		{
			outputQueue.add(outputItem);
			if (!outputRunnerActive)
			{
				outputRunnerActive = true;
				rerun=true;
			}
		}
		// The pool call is made outside outputLock; rerun is true only when no runner was marked
		// active.
		if (rerun)
			startOutputRunner();
	}

	class OutputRunner implements Runnable
	{
		public void run()
		{
			PushPublishHTTPOutputItem outputItem = null;
			int outputCount = 0;
			// One reader, to the builder's ingress domain and port, is reused for every item this
			// runner sends and closed when it exits.
			HTTPByteReader byteReader = new HTTPByteReader(outputBuilder.getIngressDomain(), outputBuilder.getIngressPort());
			byteReader.setMaxRetries(retryCount);
			while(true)
			{
				boolean trimmed=false;
				outputItem = null;
				synchronized(outputLock)
				{
					if (!running)
						break;
					// An empty queue clears outputRunnerActive under the same lock as addOutput,
					// so an added item is either taken by this runner or makes addOutput start a
					// new one.
					if (outputQueue.size() > 0)
					{
						// after 20 items hand the rest of the queue to a fresh runner
						if (outputCount < 20)
							outputItem = outputQueue.remove(0);
						else
							trimmed = true;
					}
					else
						outputRunnerActive = false;
				}

				// The replacement starts while outputRunnerActive stays true, and this runner
				// exits below because outputItem is null; e.g. after 20 sends the 21st item goes
				// to a fresh runner with a fresh reader.
				if (trimmed)
					startOutputRunner();

				if (outputItem == null)
					break;

				outputCount++;
				// Sending runs outside outputLock, so addOutput is not blocked while an item is in
				// flight.
				outputBuilder.sendOutput(outputItem, byteReader, sendInterval);
			}
			if (byteReader != null)
				byteReader.close();			
		}
	}
}
