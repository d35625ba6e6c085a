/*
 * Collects streams with media waiting. On output, each stream's player writes to the client's
 * stream with the client's audio, video and data objects for that stream, and the players' results
 * are summed.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

// played streams that have media ready for one client; their players write it on the next response
public class ResponseStreams
{
	/**
	 * A linked set, so a stream added twice before output plays once, in the order it was first
	 * added.
	 */
	private Set<IMediaStream> streams = new LinkedHashSet<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		IMediaStream[] pending = null;
		synchronized (this)
		{
			// Snapshot and clear under the lock, then play unlocked, so streams added during
			// playback wait for the next output.
			pending = streams.toArray(new IMediaStream[streams.size()]);
			streams.clear();
		}

		int written = 0;
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream with no player is dropped from this round, not kept for later.
			if (player == null)
				continue;
			long[] packetCounts = new long[8];
			written += player.play((OutputStream)out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), packetCounts);
		}
		return written;
	}
}
