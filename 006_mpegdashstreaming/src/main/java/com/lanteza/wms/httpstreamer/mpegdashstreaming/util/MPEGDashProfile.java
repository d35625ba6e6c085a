/*
 * Groups one DASH profile's manifests by integer index, together with the profile code and a lock
 * object that is only stored and handed out, never synchronized on here.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.HashMap;
import java.util.Map;

public class MPEGDashProfile
{
	protected Map<Integer, MPEGDashProfileManifest> manifests;
	protected Object lock;
	protected int profile;
	
	public MPEGDashProfile(int profile)
	{
		this.manifests = new HashMap<Integer, MPEGDashProfileManifest>();
		this.lock = new Object();
		this.profile = -1;
		this.profile = profile;
	}
	
	public MPEGDashProfileManifest getManifest(int index) {
		// Returns null when no manifest was stored under this index.
		return this.manifests.get(new Integer(index));
	}

	public void putManifest(int index, MPEGDashProfileManifest manifest) {
		this.manifests.put(new Integer(index), manifest);
	}

	public Object getLock() {
		return this.lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	public int getProfile() {
		return this.profile;
	}

	public void setProfile(int profile) {
		this.profile = profile;
	}
	
}
