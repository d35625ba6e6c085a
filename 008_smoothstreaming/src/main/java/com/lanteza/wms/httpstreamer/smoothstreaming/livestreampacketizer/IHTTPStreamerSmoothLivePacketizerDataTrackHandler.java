/*
 * Source for one live data track, giving the manifest's track description and a text payload per
 * millisecond timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/*
 * Supplies a live data (text) track: its description for the manifest and the payload of the fragment at a timecode (ms)
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();
	public String getTrackData(long timecode);
}
