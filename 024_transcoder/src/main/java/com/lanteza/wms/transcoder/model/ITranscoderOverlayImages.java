/*
 * Contract for storing overlay frames by integer id and reading them all back as one map.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame imageFrame);
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
