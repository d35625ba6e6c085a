/*
 * One daemon thread runs the playlist. Each pass opens a provider for the current item if none is
 * open and calls its play with the publisher. On false or an exception it closes the provider and
 * moves to the next item. Items are laid end to end by raising timeOffset to the publisher's last
 * timecode plus a gap. play, run and closeAndWait share the playlist, the index and the provider
 * under one lock.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A server side stream: publishes a playlist of files and live streams, one after the
 * other, as one live stream of an application instance (through a Publisher).
 * An item's start is in seconds: -2 live stream if there is one else the file, -1 live
 * stream only, 0 or more the file from there; its length in seconds, -1 to the end.
 */
public class Stream implements Runnable
{
	/**
	 * Milliseconds the thread sleeps between calls to the provider.
	 */
	public static final int PLAY_INTERVAL = 75;

	private Publisher publisher = null;
	private String name = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int currentIndex = 0;
	private IPublishingProvider provider = null;
	private long timeOffset = 0;
	private boolean repeat = true;
	private boolean unpublishOnEnd = false;
	private boolean sendOnMetadata = true;
	private int timeOffsetBetweenItems = 0;
	private double vodSpeed = 1.0;
	private Thread thread = null;
	private volatile boolean running = false;
	private Object lock = new Object();

	public static Stream createInstance(IVHost vhost, String applicationName, String appInstanceName, String streamName)
	{
		IApplication application = vhost.getApplication(applicationName);
		if (application == null)
			return null;
		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
		if (appInstance == null)
			return null;
		return createInstance(appInstance, streamName);
	}

	/**
	 * The stream name is published as soon as the instance is made, before any item is played.
	 */
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher == null)
			return null;
		Stream stream = new Stream();
		stream.publisher = publisher;
		stream.name = streamName;
		publisher.publish(streamName);
		return stream;
	}

	private Stream()
	{
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}

	// adds an item to the playlist (reset: the playlist restarts with it) and starts playing
	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			if (reset)
			{
				playlist.clear();
				currentIndex = 0;
				closeProvider();
			}
			// An item's index is its position when added, so after a reset the first item is again
			// 0.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
			// The thread is started only once; later calls only add items, which the running
			// thread picks up in turn.
			if (thread == null)
			{
				running = true;
				thread = new Thread(this);
				thread.setDaemon(true);
				thread.start();
			}
		}
		return true;
	}

	private final void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}

	private final IPublishingProvider openProvider(PlaylistItem item)
	{
		IApplicationInstance appInstance = publisher.getAppInstance();
		boolean isLive = appInstance.getStreams().getStream(item.getName()) != null;
		IPublishingProvider newProvider = null;
		// Start -1 always uses the live stream; -2 uses it only if a stream of that name exists
		// now, and otherwise plays the file from its beginning.
		if (item.getStart() == -1 || (item.getStart() == -2 && isLive))
		{
			newProvider = new PublishingProviderLive(publisher, timeOffset, item.getName());
		}
		else
		{
			PublishingProviderMediaReader readerProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			readerProvider.setSpeed(vodSpeed);
			// A start of 0 or -2 plays the file from the beginning; a start of 30 seeks to 30000
			// ms.
			if (item.getStart() > 0)
				readerProvider.seek(item.getStart() * 1000L);
			newProvider = readerProvider;
		}
		((PublishingProviderBase)newProvider).setSendOnMetadata(sendOnMetadata);
		// A length of 0 or -1 sets no duration.
		if (item.getLength() > 0)
			newProvider.setDuration(item.getLength() * 1000L);
		newProvider.setRealTimeStartTime(System.currentTimeMillis());
		return newProvider;
	}

	public void run()
	{
		while (running)
		{
			boolean stop = false;
			synchronized(lock)
			{
				boolean next = false;
				try
				{
					if (provider == null && currentIndex < playlist.size())
						provider = openProvider(playlist.get(currentIndex));
					next = (provider != null && !provider.play(publisher));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Stream.class).error(name, e);
					// A failing item is logged and skipped like one that has ended, so the
					// playlist keeps going.
					next = true;
				}
				if (next)
				{
					closeProvider();
					// If the last item ended at 60000 with a gap of 500, the next item starts at
					// 60500.
					timeOffset = publisher.getMaxTimecode() + timeOffsetBetweenItems;
					currentIndex++;
					if (currentIndex >= playlist.size())
					{
						if (repeat)
							currentIndex = 0;
						else
							stop = true;
					}
				}
			}
			// The publisher is closed outside the lock; clearing thread lets a later play start a
			// new one.
			if (stop)
			{
				if (unpublishOnEnd)
					publisher.close();
				synchronized(lock)
				{
					running = false;
					thread = null;
				}
				break;
			}
			try
			{
				Thread.sleep(PLAY_INTERVAL);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	// stops playing, waits for the play thread to end and unpublishes the stream
	public void closeAndWait()
	{
		Thread playThread = null;
		synchronized(lock)
		{
			running = false;
			playThread = thread;
			thread = null;
		}
		// The join is skipped when called from the play thread itself, since a thread waiting for
		// its own end never returns.
		if (playThread != null && playThread != Thread.currentThread())
		{
			try
			{
				playThread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		synchronized(lock)
		{
			closeProvider();
		}
		publisher.close();
	}
}
