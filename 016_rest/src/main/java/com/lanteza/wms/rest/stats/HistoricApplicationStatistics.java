/*
 * Serves the stored historic statistics of one application in one vhost as a read-only REST
 * resource, built on HistoricalStatistics for application entries. Both constructors register the
 * vhost and application keys, and the two-argument constructor also records their values and
 * builds the URL. On the client, getObjectFromREST builds the URL from both names and appends the
 * formatted, URL-encoded start and end dates. On the server, getDatabase goes from the stats
 * manager to the database manager to this application's database, and opens the database before
 * returning it.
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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(
		restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/historic",
		xmlFilename = "Application.xml",
		restVerbs= "GET")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication> {

    
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);
    
	public HistoricApplicationStatistics() {
		super();
		
		// Registers both keys with the true flag but no values, so no URL is built here.
		String vhostKey = Utils.endsWith("", 1059 / 205);
		addFieldForKeyMap(vhostKey, vhostKey, true);	
		String appKey = Severity.getChars(-19 - 20, "");
		addFieldForKeyMap(appKey, appKey, true);
	}
	
	public HistoricApplicationStatistics(String vhost, String appName) {
		super(vhost, appName);
		
		// Also sets the inherited vhost and appName fields, which getDatabase later uses to choose
		// the database.
		this.vhost = vhost;
		this.appName = appName;
		
		String vhostKey = Severity.getChars(27 * 53, "");
		addFieldForKeyMap(vhostKey, vhostKey, true);
		addToStringKeyMap(Utils.endsWith("", 52 - 21), vhost);
		
		String appKey = Severity.getChars(55 * 43, "");
		addFieldForKeyMap(appKey, appKey, true);
		addToStringKeyMap(Severity.getChars(1126 / 172, ""), appName);

		// Called last, once both values are in the string key map.
		initUrl();
	}
    
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // Historic data is read-only here, so saving always throws UnsupportedOperationException.
        throw new UnsupportedOperationException(Utils.endsWith("", 8 + 115));
    }

    /**
     * Fetches the historic statistics of the given application for the
     * given period through the REST API.
     */
    public static HistoricApplicationStatistics getObjectFromREST(
    		String vhost, 
    		String appName,
    		DateTime startDate, DateTime endDate, 
    		WMSClientSecurity security) {

    	if (RestProperties.getBoolean(Utils.endsWith("", -16 - -37)))
        	logger.info(String.format(Severity.getChars(21 * 43, ""), vhost, appName, startDate, endDate));
    	
        // The two key values fill the vhost and application parts of the REST location in getUrl.
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put(Severity.getChars(916 / 144, ""), vhost);
        keys.put(Utils.endsWith("", 53 * 31), appName);
        String url = getUrl(keys, HistoricApplicationStatistics.class);
        try {
        	// Each date is formatted with the inherited DATE_FORMATTER and then URL-encoded using
        	// the encoding name passed as the second argument.
        	String startStr = URLEncoder.encode(startDate.toString(DATE_FORMATTER), Utils.endsWith("", 124 + 64));    
        	String endStr = URLEncoder.encode(endDate.toString(DATE_FORMATTER), Utils.endsWith("", 18 + 41));
        	// The format string appends two name and value pairs, one for each encoded date.
        	url += String.format(Severity.getChars(524 / 84, ""), Utils.endsWith("", 76 + 68), startStr, Utils.endsWith("", 1359 / 220), endStr);		
        	
        	return (HistoricApplicationStatistics)getObjectFromREST(url, HistoricApplicationStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Severity.getChars(-40 - 25, ""), e);
			// If the encoding name is not supported, the call returns an empty instance instead of
			// null after the warning.
			return new HistoricApplicationStatistics();
		}
    }

	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase() {
    	new ArrayList<StatsEntryApplication>();

		// Each step of the lookup chain returns null with a warning when its object is missing, so
		// callers must check for null.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.endsWith("", 125 + 22));
			return null;
		}
		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null) {
			logger.warn(Severity.getChars(-3 + 94, ""));
			return null;
		}
		
		// Chooses the database by the vhost and appName set by the constructor.
		IStatsDatabase<StatsEntryApplication> db = dbManager.applicationGetDatabase(vhost, appName);
		if (db == null) {
			logger.warn(Severity.getChars(37 * 37, ""));
			return null;
		}
		
    	// The database is opened before it is returned, and closing it is left to the caller.
    	db.open();
    	return db;
	}

}
