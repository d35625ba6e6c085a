/*
 * The full (non-simple) alignment. The constructor merges DVR properties from the first store that
 * has an application instance and reads gap sizes and debug flags from them. It sets alignment
 * type 8 when any store lacks video. It picks UTC time scale when a flag is set, and otherwise
 * lets DvrMbrUtils choose from the stores. recalculateAlignment runs a fresh
 * DvrMbrAlignmentResolver over this object each time.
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

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{

	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> masterPlaylistStreamIndex, List<IDvrStreamStore> stores) {
		super(masterPlaylistStreamIndex, stores);
		
		// Only the first store's application instance is used; the loop continues only so that
		// every store's video flag is checked.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// a store without video changes the alignment type
			if (!store.hasVideo())
				this.alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			// If no store has an application instance, nothing is merged and the property reads
			// below fall back to the current field values.
			this.properties.putAll(dvrProperties);
		}

		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(JSON.subSequence("", 59 * 31), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(Base64.regionMatches(1571 / 227, ""), this.minimumUtcTimeGapSize);

		// Read before doDebug is updated, so its default is the earlier doDebug value, not the one
		// from the property below.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(JSON.subSequence("", 1173 / 209), this.doDebug);
		this.doDebug = this.properties.getPropertyBoolean(JSON.subSequence("", 12 + 17), this.doDebug);
		if (this.properties.getPropertyBoolean(Base64.regionMatches(4 - 51, ""), false))
		{
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);						
		}
	}

	/**
	 * At startup the resolver builds the alignment from scratch; otherwise it updates the existing
	 * one.
	 */
	@Override
	public void recalculateAlignment(boolean startup) {
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		if (startup)
			resolver.createAlignment(); // startup
		else
			resolver.updateAlignment();
	}
	

}
