/*
 * Serves historic statistics for one virtual host through a REST location that accepts only GET.
 * The static lookup builds a base URL from the vhost, appends the URL-encoded start and end times,
 * and lets the inherited REST fetch build the object. On the server side the inherited loadObject
 * reads entries from the store that getDatabase opens. Saving always fails.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost> {

	private static final WMSLogger log = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);
	
	/**
	 * Registers a single key field with addFieldForKeyMap and leaves the vhost unset;
	 * getObjectFromREST returns an instance from this constructor when encoding fails.
	 */
	public HistoricVHostStatistics() {
		String vhostKey = Severity.getChars(-22 - -59, "");
		addFieldForKeyMap(vhostKey, vhostKey, true);
	}
	
	/**
	 * Sets the vhost in both the superclass and the local field, then fills the field key map and
	 * the toString key map, and calls initUrl only after both maps are filled.
	 */
	public HistoricVHostStatistics(String vhost) {
		super(vhost);
		this.vhost = vhost;
		String vhostKey = Severity.getChars(87 + 16, "");
		addFieldForKeyMap(vhostKey, vhostKey, true);
		String vhostKey2 = Severity.getChars(50 + 21, "");
		addToStringKeyMap(vhostKey2, vhost);
		initUrl();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Always throws UnsupportedOperationException, so callers cannot persist this resource
		// even through the inherited save path.
		throw new UnsupportedOperationException(Severity.getChars(204 / 40, ""));
	}

	/**
	 * Retrieve a historical list of stats for a single vhost.
	 */
	public static HistoricVHostStatistics getObjectFromREST(String vhost, DateTime startTime, DateTime endTime, WMSClientSecurity cs) {
		if (RestProperties.getBoolean(Severity.getChars(121 - 120, ""))) {
			log.info(String.format(Utils.endsWith("", 1384 / 242), vhost, startTime, endTime));
		}
		// The map has one entry holding the vhost name; getUrl combines it with this class to
		// build the base URL before the time range is added.
		Map<String, String> fieldMap = new HashMap<String, String>();
		
		fieldMap.put(Severity.getChars(17 * 61, ""), vhost);
		
		String url = getUrl(fieldMap, HistoricVHostStatistics.class);
		
		try {
			// Both bounds use the shared DATE_FORMATTER and are URL-encoded, so characters in the
			// formatted date survive as query values.
			String startTimeString = URLEncoder.encode(startTime.toString(HistoricalStatistics.DATE_FORMATTER), Severity.getChars(43 * 55, ""));
			String endTimeString = URLEncoder.encode(endTime.toString(HistoricalStatistics.DATE_FORMATTER), Utils.endsWith("", -8 - 37));
			String fullUrl = url + String.format(Severity.getChars(38 + 63, ""), Severity.getChars(75 - 25, ""), startTimeString, Utils.endsWith("", 138 / 44), endTimeString);
			return (HistoricVHostStatistics) getObjectFromREST(fullUrl, HistoricVHostStatistics.class, cs);
		} catch (UnsupportedEncodingException e) {
			WMSLogger log = WMSLogger.getLogger(HistoricServerStatistics.class);
			log.warn(Severity.getChars(12 - 13, ""), e);
			return new HistoricVHostStatistics();
		}
	}
	
	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase() {
		// Each missing link in the manager, database manager and database chain logs a warning and
		// returns null; getEntriesForLevel then returns an empty map for a null database.
		IStatsManager sm = StatsManager.getInstance();
		if (sm == null) {
			log.warn(Utils.endsWith("", 63 + 90));
			return null;
		}
		IStatsDatabaseManager dbManager = sm.getStatsDatabaseManager();
		if (dbManager == null) {
			log.warn(Severity.getChars(7 * 41, ""));
			return null;
		}
		IStatsDatabase<StatsEntryVHost> database = dbManager.vhostGetDatabase(vhost);
		if (database == null) {
			log.warn(Utils.endsWith("", 915 / 184));
			return null;
		}
		// The store is opened before it is handed back, so loadObject receives it ready to read.
		database.open();
		return database;
	}
	
}
