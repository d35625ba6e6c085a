/*
 * Converts playlist requests into DVR time. The store overload takes the time map from the store's
 * manifest and passes it on, giving null if the store or its manifest is missing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

public class DvrTimeScaleUtils
{
	/**
	 * Converts a playlist request given in packet or UTC time into DVR time, using the time map of the store.
	 * Returns null if the request can't be placed on the DVR time line.
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;
		DvrTimeScale timeScale = request.getTimeScale();
		// A request already in DVR time, or with no scale, is returned as the same object. Only
		// other scales build a new request, and those need a time map.
		if (timeScale == null || timeScale == DvrTimeScale.DVR_TIME)
			return request;
		if (timeMap == null)
			return null;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(DvrTimeScale.DVR_TIME);
		long start = timeMap.toDvr(request.getPlaylistStart(), timeScale);
		// A negative start from the map is clamped to 0, while a negative end rejects the whole
		// request with null.
		dvrRequest.setPlaylistStart(start < 0 ? 0 : start);
		// Without a specified end, the new request keeps its default end.
		if (request.hasSpecifiedEnd())
		{
			long end = timeMap.toDvr(request.getPlaylistEnd(), timeScale);
			if (end < 0)
				return null;
			dvrRequest.setPlaylistEnd(end);
		}
		return dvrRequest;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}
}
