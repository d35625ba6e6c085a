/*
 * Starts a loopback HTTP origin serving 3000 seeded random bytes and builds a cache with a single
 * HTTP source pointed at it. It reads the media through a random-access cache reader, in two
 * ranges out of order, and then lets the collector drop the released item. OriginItem plugs
 * OriginReaderFactory into each item, and its OriginReader answers HEAD and ranged GET requests
 * with the JDK's HttpURLConnection. serve records every requested range, so the test can check
 * exactly which ranges the source fetched.
 */
package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.mediacache.model.MediaCache;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A media file read through an HTTP cache source from a loopback origin, and the item expired.
 *
 * The source's own byte reader (MediaCacheHTTPByteReader) can't talk to an origin: its request
 * line, headers and line ends are hidden strings, and so are the header names its response parser
 * looks for. The cache item is given, through its reader factory class (a setting of the item),
 * readers that fetch the same byte ranges with the JDK's HTTP client; all else is the program's.
 * No store is configured: MediaCacheStoreItem.buildPath never ends (its zero padding is hidden).
 */
public class MediaCacheHTTPSourceTest
{
	/**
	 * Static because serve is a static handler running on the server's threads; the test fills it
	 * with seeded random bytes.
	 */
	static byte[] media = new byte[3000];
	/**
	 * The handler threads add to this list while the test thread reads it, so a copy-on-write list
	 * is used.
	 */
	static List<String> ranges = new CopyOnWriteArrayList<String>();

	HttpServer origin = null;

	// reads byte ranges from the origin, as the source's HTTP byte reader would
	public static class OriginReader extends MediaCacheHTTPByteReader
	{
		HttpURLConnection open(String path, String method) throws Exception
		{
			// host and port are the parent reader's fields, which setDestinationAddress set in the
			// factory.
			HttpURLConnection c = (HttpURLConnection)new URL("http", host, port, path).openConnection();
			c.setRequestMethod(method);
			return c;
		}

		@Override
		public MediaCacheHTTPByteReaderResult head(String path)
		{
			try
			{
				HttpURLConnection c = open(path, "HEAD");
				MediaCacheHTTPByteReaderResult ret = new MediaCacheHTTPByteReaderResult();
				ret.status = c.getResponseCode();
				ret.contentLength = c.getContentLengthLong();
				ret.lastModified = c.getLastModified();
				return ret;
			}
			catch (Exception e)
			{
				// Any failure comes back as a null result instead of an exception.
				return null;
			}
		}

		@Override
		public MediaCacheHTTPByteReaderResult read(String path, long offset, int len)
		{
			try
			{
				HttpURLConnection c = open(path, "GET");
				// The range end is inclusive: offset 1000 with len 2000 sends bytes=1000-2999.
				c.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + len - 1));
				MediaCacheHTTPByteReaderResult ret = new MediaCacheHTTPByteReaderResult();
				ret.status = c.getResponseCode();
				try (InputStream in = c.getInputStream())
				{
					ret.buffer = in.readAllBytes();
				}
				// Set to the bytes actually received, which can be fewer than len when the origin
				// cuts the range short.
				ret.contentLength = ret.buffer.length;
				return ret;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	public static class OriginReaderFactory extends MediaCacheItemHTTPReaderFactory
	{
		@Override
		public IMediaCacheHTTPByteReader newInstance()
		{
			// Only the address is passed on; OriginReader uses none of the factory's other
			// settings.
			OriginReader reader = new OriginReader();
			reader.setDestinationAddress(host, port);
			return reader;
		}
	}

	public static class OriginItem extends MediaCacheItemHTTPImpl
	{
		public OriginItem()
		{
			// Set in the constructor, so every item the source makes reads through OriginReader.
			setHttpReaderFactoryClass(OriginReaderFactory.class.getName());
		}
	}

	static void serve(HttpExchange ex) throws java.io.IOException
	{
		// A fixed value, so head reports the same modification time on every run.
		ex.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
		if (ex.getRequestMethod().equals("HEAD"))
		{
			ex.getResponseHeaders().set("Content-Length", "" + media.length);
			// A length of -1 sends no body; the Content-Length header set above carries the size
			// for HEAD.
			ex.sendResponseHeaders(200, -1);
		}
		else
		{
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			String[] r = range.substring("bytes=".length()).split("-");
			int start = Integer.parseInt(r[0]);
			// The end is clamped to the last byte: a request for bytes=2048-3071 sends 2048-2999,
			// which is 952 bytes.
			int end = Math.min(Integer.parseInt(r[1]), media.length - 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + media.length);
			// A 206 status with an exact length that matches the bytes written below.
			ex.sendResponseHeaders(206, end - start + 1);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(media, start, end - start + 1);
			}
		}
		// Closing completes the exchange for both HEAD and GET.
		ex.close();
	}

	@After
	public void stopOrigin()
	{
		// origin is still null if the test failed before the server was created.
		if (origin != null)
			origin.stop(0);
	}

	@Test
	public void readsThroughHTTPSourceAndExpiresItem() throws Exception
	{
		// Seed 7 gives the same bytes on every run.
		new Random(7).nextBytes(media);
		// Port 0 lets the system pick a free port, which is read back to build the base path.
		origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		origin.createContext("/", MediaCacheHTTPSourceTest::serve);
		origin.start();

		// set up as MediaCacheImpl.start does from its configuration, with no store
		MediaCacheConfig config = new MediaCacheConfig();
		MediaCacheConfigSourceItem sourceItem = new MediaCacheConfigSourceItem();
		sourceItem.setName("origin");
		// The reader below asks for "http/sample.mp4", a name that begins with the prefix set
		// here.
		sourceItem.setBasePath("http://127.0.0.1:" + origin.getAddress().getPort() + "/vod/");
		sourceItem.setPrefix("http/");
		sourceItem.setBaseClass(OriginItem.class.getName());
		// With 1024-byte blocks, the 3000-byte media spans three blocks: 0–1023, 1024–2047 and
		// 2048–2999.
		sourceItem.setDefaultBlockSize(1024);
		// With read-ahead off, no extra read-ahead requests land in the recorded ranges.
		sourceItem.setReadAhead(false);
		sourceItem.setMinTimeToLive(0);
		// A 20 limit that the 50 ms sleep below is meant to outlast.
		sourceItem.setMaxTimeToLive(20);

		MediaCache cache = new MediaCache();
		config.configureMediaCache(cache);
		cache.init();
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		sourceItem.configureMediaCacheSource(source);
		cache.addSource("origin", source);
		try
		{
			// the media readers reach the cache through this reader; it is handed the cache, as
			// MediaCacheImpl.start (whose configuration path is hidden) never publishes one
			MediaCacheRandomAccessReader reader = new MediaCacheRandomAccessReader();
			reader.mediaCache = cache;
			reader.init(null, null, "", "http/sample.mp4", "mp4");
			reader.open();
			assertEquals(media.length, reader.length());

			byte[] got = new byte[media.length];
			reader.seek(1000);
			// 4000 bytes are asked for at position 1000, but only 3000 − 1000 = 2000 remain, so
			// got[1000..2999] is filled and 2000 is returned.
			assertEquals(2000, reader.read(got, 1000, 4000));
			reader.seek(0);
			// The second read fills got[0..999], the part skipped above.
			assertEquals(1000, reader.read(got, 0, 1000));
			// Together the two reads rebuild the whole media, in the right order.
			assertArrayEquals(media, got);
			// Each read reached the origin as one ranged request, even where it crosses block
			// boundaries.
			assertTrue(ranges.contains("bytes=1000-2999"));
			assertTrue(ranges.contains("bytes=0-999"));
			// Closing releases the item; the collector then judges it by the time since that
			// release.
			reader.close();

			// once released for longer than its time to live, the item is dropped
			assertTrue(cache.cacheItemExists("http/sample.mp4"));
			Thread.sleep(50);
			cache.gc();
			assertFalse(cache.cacheItemExists("http/sample.mp4"));
			// The collector left no items in the cache.
			assertEquals(0, cache.getItemCount());
		}
		finally
		{
			// Runs in finally, so the cache shuts down even when an assertion fails.
			cache.shutdown();
		}
	}
}
