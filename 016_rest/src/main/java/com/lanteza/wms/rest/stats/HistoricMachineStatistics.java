/*
 * Serves stored historic machine statistics as a read-only REST resource at a fixed location with
 * no vhost or application keys. getObjectFromREST builds the URL from the class alone and appends
 * the formatted, URL-encoded start and end dates. getDatabase goes from the stats manager to the
 * database manager to the machine database, returning null with a warning at any missing step, and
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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSConfig(
		restLocation="/v1/machine/monitoring/historic",
		xmlFilename = "Application.xml",
		restVerbs= "GET")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine> {

    
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);
    
	public HistoricMachineStatistics() {
		super();
	}
    
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        throw new UnsupportedOperationException(Severity.getChars(677 / 142, ""));
    }

    /**
     * Fetches the historic machine statistics for the given period
     * through the REST API.
     */
    public static HistoricMachineStatistics getObjectFromREST(
    		DateTime startDate, DateTime endDate, WMSClientSecurity security) {
    	if (RestProperties.getBoolean(Severity.getChars(63 - 38, "")))
        	logger.info(String.format(Severity.getChars(280 / 42, ""), startDate, endDate));
    	
        // The REST location has no placeholders, so the class alone is enough to build the URL.
        String url = getUrl(HistoricMachineStatistics.class);
        try {
        	// The dates are formatted with DATE_FORMATTER, then URL-encoded with the encoding name
        	// passed as the second argument.
        	String startStr = URLEncoder.encode(startDate.toString(DATE_FORMATTER), Severity.getChars(64 + 75, ""));    
        	String endStr = URLEncoder.encode(endDate.toString(DATE_FORMATTER), Severity.getChars(53 * 19, ""));
        	// The format string joins the base URL suffix with two name and value pairs, one for
        	// each encoded date.
        	url += String.format(Utils.endsWith("", 35 * 3), Severity.getChars(30 + 123, ""), startStr, Utils.endsWith("", 113 - 31), endStr);    
        	
        	return (HistoricMachineStatistics)getObjectFromREST(url, HistoricMachineStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.endsWith("", 675 / 189), e);
			// An unsupported encoding yields an empty instance after the warning, rather than null
			// or an exception.
			return new HistoricMachineStatistics();
		}
    }
    
	@Override
	public IStatsDatabase<StatsEntryMachine> getDatabase() {
		// StatsManager may return null, and this is reported as a warning and a null result.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.endsWith("", 222 / 40));
			return null;
		}
		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null) {
			logger.warn(Severity.getChars(69 - 42, ""));
			return null;
		}
		
		// There is a single machine database, so no key is needed to select it.
		IStatsDatabase<StatsEntryMachine> db = dbManager.machineGetDatabase();
		if (db == null) {
			logger.warn(Utils.endsWith("", 62 - 49));
			return null;
		}
		
    	// The database is opened here, and the caller receives it already open.
    	db.open();
    	return db;
	}

}
