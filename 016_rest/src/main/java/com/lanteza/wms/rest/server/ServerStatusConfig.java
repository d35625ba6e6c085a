/*
 * Builds a snapshot of server status and exposes it as a bean for a GET status request, serialized
 * through Jackson and XStream. The snapshot covers license type, versions, operating system,
 * memory, the Java runtime, connection counts, and transcoder, DVR and DRM licensing with
 * per-application use. The constructor only prepares the URL; the fields stay at their initial
 * values until loadObject fills them. loadObject runs the base load first, then reads tuning,
 * virtual host and per-host application configs plus runtime and system sources. Last, it replaces
 * selected values with private override fields whose keys are absent from the inherited
 * missingVariables. getThreadLocalObject caches one loaded instance per thread, and
 * getObjectFromREST obtains an instance through the inherited REST lookup for this class's URL.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.AppShortObject;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Auto-detection is switched off, so only members carrying JsonProperty reach JSON output. The
 * unannotated getters and the private override fields are left out of it.
 */
@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("ServerInfo")
@WMSConfig(restLocation = "/v1/{server}/server/status", restVerbs = "GET", xmlFilename="Server.xml")
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * These initial values remain in effect only if loadObject never reaches its assignments, for
	 * example when the class lookup at its start fails.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Severity.getChars(486 / 80, "");
	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Utils.endsWith("", 50 - 13);
	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Utils.endsWith("", 75 + 25);
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Severity.getChars(17 * 27, "");
	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Utils.endsWith("", 29 * 9);
	/**
	 * The fields from here down to the lists have no initializer, so until loadObject runs they
	 * hold Java defaults: null, 0, 0.0 or false.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;
	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;
	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;
	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;
	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;
	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;
	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;
	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;
	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;
	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;
	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;
	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;
	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;
	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;
	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;
	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;
	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;
	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;
	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;
	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;
	/**
	 * The transcoder, DVR and DRM fields are public yet still rewritten on every loadObject call,
	 * so values assigned from outside last only until the next load.
	 */
	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;
	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;
	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;
	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;	
	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;
	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;
	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;
	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;
	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;
	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;
	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;
	/**
	 * This initializer survives a load only when the operating system is none of the three checked
	 * in loadObject and no override applies.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Severity.getChars(69 + 98, "");
	/**
	 * The override fields are read from the RESTInterface section of the server configuration
	 * through WMSXMLProperty, and XStreamOmitField keeps them out of XML output. They replace live
	 * values only at the end of loadObject.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideServerVersion")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideServerVersion")
	private String overrideServerVersion = null;
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicensed")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensed")
	private boolean overrideTranscoderLicensed = false;
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderAvailable")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderAvailable")
	private boolean overrideTranscoderAvailable = false;
	/**
	 * The integer overrides start at -99. That value is what gets copied if an override is applied
	 * without the field having been set.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicenses")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicenses")
	private int overrideTranscoderLicenses = -99;
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensesInUse")
	private int overrideTranscoderLicensesInUse = -99;
	@XStreamOmitField
	@WMSFieldName(name="overrideDVRLicensed")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRLicensed")
	private boolean overrideDVRLicensed = false;
	@XStreamOmitField
	@WMSFieldName(name="overrideDVRInUse")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRInUse")
	private boolean overrideDVRInUse = false;
	@XStreamOmitField
	@WMSFieldName(name="overrideDRMLicensed")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMLicensed")
	private boolean overrideDRMLicensed = false;
	@XStreamOmitField
	@WMSFieldName(name="overrideDRMInUse")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMInUse")
	private boolean overrideDRMInUse = false;
	@XStreamOmitField
	@WMSFieldName(name="overrideNativeBase")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideNativeBase")
	private String overrideNativeBase = null;
	@XStreamOmitField
	@WMSFieldName(name="overrideLicenseType")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseType")
	private String overrideLicenseType = null;
	@XStreamOmitField
	@WMSFieldName(name="overrideLicenseExpireDate")
	@WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseExpireDate")
	private String overrideLicenseExpireDate = null;
	
	public String getWSEName()
	{
		return WSEName;
	}
	public String getServerVersion()
	{
		return serverVersion;
	}
	public String getServerBuild()
	{
		return serverBuild;
	}
	public String getLicenseType()
	{
		return licenseType;
	}
	public String getServerMode()
	{
		return serverMode;
	}
	public String getOsArchitecture()
	{
		return osArchitecture;
	}
	public String getOsBitness()
	{
		return osBitness;
	}
	public long getTotalMemory()
	{
		return totalMemory;
	}
	public long getAvailableMemory()
	{
		return availableMemory;
	}
	public int getProcessorCores()
	{
		return processorCores;
	}
	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}
	public String getJavaVersion()
	{
		return javaVersion;
	}
	public String getJavaBitness()
	{
		return javaBitness;
	}
	public String getNativeBase()
	{
		return nativeBase;
	}
	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}
	public boolean isOverrideTranscoderAvailable()
	{
		return overrideTranscoderAvailable;
	}
	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}
	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}
	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}
	/**
	 * Returns the same field as isOverrideTranscoderLicensed.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}
	/**
	 * Returns the same field as getOverrideTranscoderLicenses. Likewise, getOverrideLicensesInUse
	 * below mirrors getOverrideTranscoderLicensesInUse.
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}
	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}
	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}
	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}
	public long getCurrentConnections()
	{
		return currentConnections;
	}
	public double getTimeRunning()
	{
		return timeRunning;
	}
	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}
	public boolean isDvrInUse()
	{
		return dvrInUse;
	}
	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}
	public boolean isDrmInUse()
	{
		return drmInUse;
	}
	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}
	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}
	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}
	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}
	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}
	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}
	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}
	public String getOsName()
	{
		return osName;
	}
	public String getOsVersion()
	{
		return osVersion;
	}
	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}
	public String getJavaName()
	{
		return javaName;
	}
	public String getJavaVendor()
	{
		return javaVendor;
	}
	public String getJavaHome()
	{
		return javaHome;
	}
	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}
	public long getMaxConnections()
	{
		return maxConnections;
	}
	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}
	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}
	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}
	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}
	/**
	 * initUrl comes from the base class and is the only work done here, so a new instance carries
	 * no status data until loadObject is called.
	 */
	public ServerStatusConfig()
	{
		initUrl();
	}
	
	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}
	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}
	public List<String> getDrmApplications()
	{
		return drmApplications;
	}
	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}
	public boolean isHttpOriginAvailable()
	{
		return httpOriginAvailable;
	}
	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}
	/**
	 * Every status field is recomputed on each call. The method returns true even when the class
	 * lookup fails and the body is skipped. Exceptions other than ClassNotFoundException propagate
	 * to the caller.
	 */
	@Override
	public boolean loadObject()
	{
		// The base load runs before any field is computed here. The override checks at the end of
		// this method read the missingVariables collection that the base class maintains.
		super.loadObject();
		try
		{
			// If this lookup throws ClassNotFoundException, control jumps straight to the empty
			// catch. None of the fields below are assigned, and the object keeps its initial
			// values.
			Class.forName(Severity.getChars(41 * 13, ""));			
			
			// Both configs are loaded here because the heap size decides serverMode and the
			// virtual host list drives the application scan further down.
			ServerTuneConfig tuneConfig = new ServerTuneConfig(); 
			tuneConfig.loadObject();
			
			VHostsConfig vhostsConfig = new VHostsConfig();
			vhostsConfig.loadObject();
			
			// The heap size string is lowercased and tested for two substrings in turn. The first
			// match decides serverMode, and the third value is the default when neither matches. A
			// null heap size would raise NullPointerException, which the catch below does not
			// handle.
			if (tuneConfig.getHeapSize().toLowerCase().contains(Utils.endsWith("", 23 - 53)))		 
			{
				serverMode = Utils.endsWith("", -17 - 62);
			}
			else if (tuneConfig.getHeapSize().toLowerCase().contains(Utils.endsWith("", 15 * 51)))
			{
				serverMode = Severity.getChars(432 / 83, "");
			}
			else
			{
				serverMode = Severity.getChars(120 + 14, "");
			}
			
			licenseType = ServerLicensesConfig.getServerLicenseType();

			com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Severity.getChars(35 * 45, ""));
			com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Severity.getChars(42 - 63, ""));
			
			// expireInfo stays null unless the map lookup returns a non-null entry, in which case
			// the entry's toString form is used.
			String expireInfo = null;
			if (com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Severity.getChars(342 / 108, "")) != null)
				expireInfo = com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Utils.endsWith("", 642 / 104)).toString();
			
			// Strings shorter than six characters are ignored, and licenseExpireDate keeps its
			// previous value. Otherwise the three two-character slices are joined with empty
			// strings, so the result is a prefix followed by the first six characters: for
			// "abcdefgh" it is the prefix plus "abcdef".
			if  (expireInfo != null && expireInfo.length()>=6)
				licenseExpireDate = Severity.getChars(43 - 50, "") + expireInfo.subSequence(0, 2) + "" + expireInfo.substring(2,4) + "" + expireInfo.substring(4,6);
				
			WSEName = com.lanteza.wms.stream.MediaStreamBase.p;
			
			serverVersion = com.lanteza.wms.server.ReleaseInfo.getVersion(); 
			// Appending an empty string turns the build number into its String form.
			serverBuild = com.lanteza.wms.server.ReleaseInfo.getBuildNumber() + ""; 
			
			// A failure to obtain the platform MBean server is swallowed, and null is then passed
			// to both memory lookups together with 0L.
			MBeanServer mbeanServer = null;
			try
			{
				mbeanServer = ManagementFactory.getPlatformMBeanServer();
			}
			catch (Exception e)
			{}
			
			long totalPhysicalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbeanServer, 0L);
			long freePhysicalMemory = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbeanServer, 0L);
			
			// System.getProperty returns null for a property that is not set, so any of these OS
			// and Java fields can end up null.
			osName = System.getProperty(Utils.endsWith("", 37 * 27));
			osVersion = System.getProperty(Utils.endsWith("", 292 / 52));
			
			osArchitecture = System.getProperty(Utils.endsWith("", -58 - -26));
			// osBitness and gpuAcceleration are fixed values here and are not measured from the
			// machine.
			osBitness = Severity.getChars(52 + 98, "");
			
			totalMemory = totalPhysicalMemory;
			availableMemory = freePhysicalMemory;
			processorCores = Runtime.getRuntime().availableProcessors();		
			gpuAcceleration = Severity.getChars(525 / 93, "");
			
			javaVersion = System.getProperty(Severity.getChars(124 + 69, ""));		
			javaVMVersion = System.getProperty(Severity.getChars(125 + 17, ""));
			javaBitness = System.getProperty(Utils.endsWith("", -6 - -44));
			
			javaName = System.getProperty(Utils.endsWith("", -23 - 38));
			javaVendor = System.getProperty(Severity.getChars(1477 / 227, ""));
			javaHome = System.getProperty(Severity.getChars(-63 - 51, ""));
			// Integer division by 1048576 converts bytes to whole mebibytes, rounding down, before
			// the suffix is appended. For example, 2147483648 bytes gives 2048.
			javaMaxHeapSize = ((Runtime.getRuntime().maxMemory())/1048576L) + Severity.getChars(51 * 51, "");
			
			// Connection counts and uptime are read once, so the snapshot is fixed at load time
			// and does not follow later changes.
			Server instance = Server.getInstance();
			
			currentConnections = instance.getConnectionCounter().getCurrent();  
			maxConnections = instance.getConnectionsMaximum();  
			maxIncommingStreams = instance.getPublishersMaximum();  
			timeRunning = instance.getTimeRunningSeconds();
			
			// Operating systems other than these three leave nativeBase at its field initializer.
			if (SystemUtils.IS_OS_WINDOWS) 
			{
				nativeBase = Utils.endsWith("", 41 * 45);
			} 
			else if (SystemUtils.IS_OS_LINUX) 
			{
				nativeBase = Severity.getChars(32 - -57, "");
			} 
			else if (SystemUtils.IS_OS_MAC_OSX) 
			{
				nativeBase = Utils.endsWith("", 603 / 120);
			}
			httpOriginAvailable = instance.isHTTPOriginAvailable();
			restAPIAvailable = instance.isRESTAPIAvailable();
			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = instance.isTranscoderWatermark();
			// The long totals are narrowed to int by the cast. transcoderLicensed is true for any
			// nonzero total, negative values included.
			transcoderLicenses = (int) instance.getTranscoderLicenseTotal();
			transcoderLicensed = (transcoderLicenses != 0);
			transcoderLicensesInUse = (int) instance.getTranscoderLicenseInUse();
			dvrLicensed = instance.isDVRAvailable();
			dvrInUse = instance.isDVRInUse();
			drmLicensed = instance.isDRMAvailable();
			drmInUse = instance.isDRMInUse();

			// Fresh lists are created on each load, so entries from an earlier call never carry
			// over.
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();
			
			// Each virtual host gets its own ApplicationsConfig, loaded before its application
			// list is read. One application can appear in up to three of the lists.
			for(VHostShortObject vhost:vhostsConfig.getVhosts2())
			{
				ApplicationsConfig applicationsConfig = new ApplicationsConfig(vhost.getId());
				applicationsConfig.loadObject();
				
				for(AppShortObject app:applicationsConfig.getApplicationsList())  
				{
					// The entry is the virtual host id and application id joined with no
					// separator, so host "v1" with application "live" gives "v1live".
					if (app.getDvrEnabled())
						dvrApplications.add(vhost.getId() + "" + app.getId());
					
					if (app.getDrmEnabled())
						drmApplications.add(vhost.getId() + "" + app.getId());
					
					if (app.getTranscoderEnabled())
						transcoderApplications.add(vhost.getId() + "" + app.getId());
				}
			}
			
			// Apply the debug overrides that were present in the configuration
			if (!super.missingVariables.contains(Severity.getChars(74 + 44, "")))
			{
				transcoderAvailable = this.overrideTranscoderAvailable;
			}
			
			if (!super.missingVariables.contains(Utils.endsWith("", 21 * 3)))
			{
				transcoderLicensed = this.overrideTranscoderLicensed;
			}
			
			if (!super.missingVariables.contains(Utils.endsWith("", 89 + 23)))
			{
				transcoderLicenses = this.overrideTranscoderLicenses;
			}
			
			if (!super.missingVariables.contains(Severity.getChars(-55 - 5, "")))
			{
				transcoderLicensesInUse = this.overrideTranscoderLicensesInUse;
			}
			
			if (!super.missingVariables.contains(Utils.endsWith("", 49 * 61)))
			{
				dvrLicensed = this.overrideDVRLicensed;
			}
			
			if (!super.missingVariables.contains(Utils.endsWith("", 507 / 93)))
			{
				dvrInUse = this.overrideDVRInUse;
			}
			
			if (!super.missingVariables.contains(Utils.endsWith("", 227 / 40)))
			{
				drmLicensed = this.overrideDRMLicensed;
			}
			
			if (!super.missingVariables.contains(Severity.getChars(196 / 34, "")))
			{
				drmInUse = this.overrideDRMInUse;
			}
			
			// The string overrides default to null. When applied, they can therefore set
			// licenseType, licenseExpireDate, nativeBase or serverVersion to null.
			if (!super.missingVariables.contains(Utils.endsWith("", 499 / 104)))
			{
				licenseType = this.overrideLicenseType;
			}
			
			if (!super.missingVariables.contains(Utils.endsWith("", 17 * 33)))
			{
				licenseExpireDate = this.overrideLicenseExpireDate;
			}
			
			if (!super.missingVariables.contains(Severity.getChars(62 - -10, "")))
			{
				nativeBase = this.overrideNativeBase;
			}
			
			if (!super.missingVariables.contains(Severity.getChars(101 + 63, "")))
			{
				serverVersion = this.overrideServerVersion;
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		return true;
	}   
	
	/**
	 * The URL comes from getUrl for this class, and the inherited lookup's result is cast back to
	 * ServerStatusConfig.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		return (ServerStatusConfig) getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, clientSecurity);
	}
	
	/**
	 * The first call on a thread creates and loads an instance and stores it in that thread's map
	 * under the class's simple name. Later calls on the same thread return that same object
	 * without reloading, so its status values are those of the first load.
	 */
	public static ServerStatusConfig getThreadLocalObject()
	{
		HashMap<String, Object> userObjects = getUserthreadlocal().get();
		// The thread-local map is created on first use, then read back so that the stored map is
		// the one filled below.
		if (userObjects == null)
		{
			getUserthreadlocal().set(new HashMap<String, Object>());
			userObjects = getUserthreadlocal().get();
		}
		
		String configClassName = ServerStatusConfig.class.getSimpleName();
		if (!userObjects.containsKey(configClassName))
		{
			ServerStatusConfig threadLocalObject = new ServerStatusConfig();
			threadLocalObject.loadObject();
			userObjects.put(configClassName, threadLocalObject);
		}
		
		return (ServerStatusConfig) userObjects.get(configClassName);
	}
}
