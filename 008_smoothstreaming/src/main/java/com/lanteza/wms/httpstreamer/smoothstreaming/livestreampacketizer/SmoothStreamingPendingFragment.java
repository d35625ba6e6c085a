/*
 * Adds Smooth state to the shared pending-fragment base: a fragment ID, a running duration total,
 * the audio and video media info in effect, and PlayReady sample data. All of these are public
 * fields with no logic.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

/*
 * A fragment being collected: its samples and times (Smooth 100ns units) until its header can be written
 */
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	public long fragmentId = 0;
	public long durationAccum = 0;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
