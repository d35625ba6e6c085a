/*
 * Holds one stream's mapping to its key server resource, as returned by
 * IVerimatrixStreamToResourceMapper.streamToResource.
 */
package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The key server resource (content id) that a stream maps to, with its key positions and
 * key rotation; a value below zero takes the module's default.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String contentId = null;
	public long positionCount = -1L;
	public int keyRotateInterval = -1;
	public long liveChunksPerKey = 0;
	public long vodChunksPerKey = 0;
	/**
	 * Both lists start empty rather than null, so callers can add to them without a check.
	 */
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();
}
