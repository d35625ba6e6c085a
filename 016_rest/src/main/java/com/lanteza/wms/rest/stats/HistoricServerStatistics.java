/*
 * Serves stored historic statistics for the whole server as a read-only REST resource under the
 * server's monitoring location. getObjectFromREST builds the URL from the class and appends the
 * formatted, URL-encoded start and end dates. getDatabase goes from the stats manager to the
 * database manager to the server database, returning null with a warning at any missing step, and
 * opens the database before returning it. Saving always throws.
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
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSConfig(
		restLocation="/v1/{server}/monitoring/historic",
		xmlFilename = "Application.xml",
		restVerbs= "GET")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {

    
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
    
	public HistoricServerStatistics() {
		super();
	}
    
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // Historic server data cannot be written through this resource.
        throw new UnsupportedOperationException(Utils.endsWith("", -20 - -61));
    }

    /**
     * Fetches the historic server statistics for the given period
     * through the REST API.
     */
    public static HistoricServerStatistics getObjectFromREST(
    		DateTime startDate, DateTime endDate, WMSClientSecurity security) {
    	
    	if (RestProperties.getBoolean(Severity.getChars(4 - -61, "")))
        	logger.info(String.format(Severity.getChars(433 / 81, ""), startDate, endDate));
    	
        // No vhost or application keys are needed, so the class alone gives the URL.
        String url = getUrl(HistoricServerStatistics.class);
        try {
        	// The dates are formatted with DATE_FORMATTER and URL-encoded, so characters in the
        	// formatted date do not break the URL.
        	String startStr = URLEncoder.encode(startDate.toString(DATE_FORMATTER), Severity.getChars(44 + 75, ""));    
        	String endStr = URLEncoder.encode(endDate.toString(DATE_FORMATTER), Severity.getChars(404 / 84, ""));
        	// Appends two name and value pairs carrying the encoded start and end dates.
        	url += String.format(Utils.endsWith("", 89 - 35), Utils.endsWith("", 866 / 180), startStr, Utils.endsWith("", 1314 / 238), endStr);		
        	
        	return (HistoricServerStatistics)getObjectFromREST(url, HistoricServerStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.endsWith("", 60 + 117), e);
			// When encoding fails, callers get an empty instance instead of null.
			return new HistoricServerStatistics();
		}
    }
    
	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		// Each missing link in the lookup chain ends the call with a warning and a null result.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Severity.getChars(-22 - -9, ""));
			return null;
		}
		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null) {
			logger.warn(Severity.getChars(-57 - -63, ""));
			return null;
		}
		
		// The server database needs no key to select it.
		IStatsDatabase<StatsEntryServer> db = dbManager.serverGetDatabase();
		if (db == null) {
			logger.warn(Utils.endsWith("", -12 - -40));
			return null;
		}
		
    	// The database is opened before it is handed back, and closing it is the caller's job.
    	db.open();
    	return db;
	}

}
