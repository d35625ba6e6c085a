/*
 * Multi-bitrate playlist alignment that configures itself from its stores and from the
 * application's DVR properties, then rebuilds or updates alignment through a fresh resolver. The
 * constructor takes the application instance from the first store that provides one. If any store
 * lacks video, it switches the alignment type. It copies the DVR properties into the local
 * properties before reading the gap minimums and debug flags, so those reads see the
 * application-level settings. The time scale is UTC when a debug property forces it; otherwise it
 * is chosen from the stores.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{

	public DvrMbrSimplePlaylistAlignment(List<Long> bitrateList, List<IDvrStreamStore> storeList)
	{
		super(bitrateList,storeList);
		
		IApplicationInstance appInstance = null;
		
		for (IDvrStreamStore store : storeList)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// A single store without video is enough to change the alignment type for every
			// bitrate.
			if (!store.hasVideo())
				alignmentType = 8;
		}
				
		// get configuration from the dvr properties object for this application instance and put them in our local object
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			this.properties.putAll(dvrProps);	
		}
			
		// gap minimums
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.subSequence("", 61 * 41), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.regionMatches(26 - -8, ""), minimumUtcTimeGapSize);

		// debugging info
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.subSequence("", 23 - 27),doDebug);		
		doDebug = properties.getPropertyBoolean(JSON.subSequence("", 21 * 61),doDebug);
		
		// timecode to use
		boolean debugForceUtcTime = properties.getPropertyBoolean(JSON.subSequence("", 41 - -62),false);
		if (debugForceUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
	}

	/**
	 * A resync rebuilds the whole map; otherwise the existing entries are updated. Each call
	 * builds a new resolver, which rereads its logging flags from the current properties.
	 */
	public void recalculateAlignment(boolean isResync)
	{
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		if (isResync)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
}
