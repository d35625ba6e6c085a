/*
 * Exposes the server-wide stats settings as a REST resource read with GET and written with PUT.
 * Three flags are bound to the server XML file: one through an XPath text node and two as named
 * properties under the same Stats root. When central configuration is in use, both the existence
 * check and loading read from there instead of the local file. Saving persists the flags first and
 * then applies them to the running stats manager and database manager.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MonitoringConfig")
@WMSConfig(restLocation = "/v1/{server}/monitoringConfig", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class MonitoringConfig extends ConfigBase {

	private static final WMSLogger log = WMSLoggerFactory.getLogger(MonitoringConfig.class);

	/**
	 * Defaults to true when nothing is loaded; saveObject uses it to decide between starting and
	 * stopping the stats manager.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;
	
	/**
	 * Both debug flags default to false and are applied only during saveObject, not when the
	 * object is loaded.
	 */
	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;
	
	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig() {
		super();
		// initUrl runs after the superclass constructor has finished setting up the base object.
		initUrl();
	}
	
	public boolean isEnabled() {
		return enable;
	}
	
	public void setEnabled(boolean enable) {
		this.enable = enable;
	}	

	public boolean isStatsManagerDebugEnabled() {
		return statsManagerDebugEnable;
	}

	public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable) {
		this.statsManagerDebugEnable = statsManagerDebugEnable;
	}

	public boolean isStatsDatabaseManagerDebugEnabled() {
		return statsDatabaseManagerDebugEnable;
	}

	public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable) {
		this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
	}

	public static MonitoringConfig getObjectFromREST(WMSClientSecurity cs) {
		return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, cs);
	}	
		
	@Override
	public boolean exists() {
		// When central configuration is in use this always reports true, whatever the superclass
		// found.
		boolean res = super.exists();
		if (usesCentralConfig())
			res = true;
		return res;
	}

	@Override
	protected boolean loadObjectFromFile(String dataKey) {
		boolean res = false;
		Document doc = null;
		// On the central path, a parse error or any other failure is only logged, which leaves doc
		// null and the result false; otherwise loading defers to the superclass file reader.
		if (usesCentralConfig()) {
			try {
				doc = getDocumentFromCentralConfig(getXMLFilename());
			} catch (SAXParseException spe) {
				logError(Utils.endsWith("", 87 + 104) + dataKey + Utils.endsWith("", 59 * 5) + spe);
			} catch (Exception e) {
				logException(Utils.endsWith("", 737 / 145), e);
			}
			if (doc != null) {
				res = loadXMLDocument(doc, dataKey);
			}
		} else {
			res = super.loadObjectFromFile(dataKey);
		}
		return res;
	}
	
	/**
	 * Saves the config, then applies the debug settings and starts or stops the stats manager.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The configuration is persisted before any runtime change, and every exit below returns
		// this same response.
		WMSResponse response = super.saveObject();
		
		try {
			// If a looked-up class is missing, the method returns at once. A failure here applies
			// nothing, while a failure at the second lookup leaves the manager changes in place
			// but skips the database debug flag.
			Class.forName(Severity.getChars(51 - -11, ""));
			IStatsManager sm = StatsManager.getInstance();
			sm.setDebugLogging(statsManagerDebugEnable);
			if (enable) {
				// obtain the manager instance and start it via reflection
				Class<?> smClazz = Class.forName(Severity.getChars(-17 - 22, ""));
				// A failure in the reflective lookup or calls is only logged as a warning, so the
				// save still reports its original response.
				try {
					Method getMethod = smClazz.getMethod(Severity.getChars(35 * 53, ""), (Class[])null);
					Object result = getMethod.invoke(null, (Object[])null);
					Method startMethod = result.getClass().getMethod(Severity.getChars(30 - 3, ""), (Class[])null);
					startMethod.invoke(result, (Object[])null);
				} catch (Exception e) {
					log.warn(Severity.getChars(78 - 68, ""), e);
				}
			} else {
				// Disabling calls stopManager directly, without going through reflection.
				sm.stopManager();
			}
			
			Class.forName(Severity.getChars(38 - 18, ""));
			// The database manager's debug flag is set after the manager has been started or
			// stopped.
			StatsDatabaseManager sdm = StatsDatabaseManager.getInstance();
			sdm.setDebugLogging(statsDatabaseManagerDebugEnable);
			
		} catch (ClassNotFoundException cnfe) {
			return response;
		}
		
		return response;
	}
	
}
