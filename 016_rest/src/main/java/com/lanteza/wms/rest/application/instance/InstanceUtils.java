/*
 * Static helpers for the instance REST classes. One maps a numeric protocol code to a connect
 * prefix. The other two find a stream by name in an instance's stream map, split by whether the
 * stream is playing.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils {
	/**
	 * Code 0 yields null, the listed codes yield fixed prefixes, and any other code, for example
	 * 2, yields an empty string.
	 */
	public static String getConnectPrefixFromProtocol(int protocol) {
		String connectPrefix = null;

		switch (protocol) {
			case 0 :
				break;
			case 1 :
				connectPrefix = Utils.endsWith("", 13 * 43);
				break;
			case 3 :
				connectPrefix = Severity.getChars(-23 - -53, "");
				break;
			case 4 :
				connectPrefix = Severity.getChars(57 * 37, "");
				break;
			case 33 :
				connectPrefix = Utils.endsWith("", 1335 / 196);
				break;
			case 34 :
				connectPrefix = Utils.endsWith("8??=", 15 + 59);
				break;
			default :
				connectPrefix = "";
				break;
		}
		return connectPrefix;
	}

	/**
	 * Returns the first stream with a matching name that is playing; null if there is none or the
	 * instance has no stream map.
	 */
	public static IMediaStream getOutgoingStreamByName(
			IApplicationInstance appInstance, String streamName) {
		IMediaStream foundStream = null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams != null) {
			for (IMediaStream stream : (List<IMediaStream>) (List) streams.getStreams()) {
				if (!stream.getName().equals(streamName) || !stream.isPlay())
					continue;

				foundStream = stream;
				break;
			}
		}

		return foundStream;
	}

	/**
	 * The mirror of the outgoing lookup: returns the first matching stream that is not playing.
	 */
	public static IMediaStream getIncomingStreamByName(
			IApplicationInstance appInstance, String streamName) {
		IMediaStream foundStream = null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams != null) {
			for (IMediaStream stream : (List<IMediaStream>) (List) streams.getStreams()) {
				if (!stream.getName().equals(streamName) || stream.isPlay())
					continue;

				foundStream = stream;
				break;
			}
		}

		return foundStream;

	}
}
