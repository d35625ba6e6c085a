/*
 * Collects a snapshot of host and server figures (CPU, physical memory, heap, disk, current
 * connections and server uptime) for a read-only REST resource. loadObject gathers them from the
 * platform MBean server through BootstrapOperatingSystemUtils, the MemoryMXBean, File.listRoots
 * and the Server singleton. CPU usage comes from the change in process CPU time, kept in static
 * fields shared by every instance. The first sample only initializes those fields and reports
 * zero; later samples average over the time since the previous one. getSystemUptime is a separate
 * static helper that runs an external command chosen by the os name and parses its output into
 * milliseconds.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSConfig(restLocation = "/v1/{server}/monitoring", xmlFilename = "", restVerbs = "GET")
@XStreamAlias("CurrentMachineStatistics")
@JsonAutoDetect(JsonMethod.NONE)
public class CurrentMachineStatistics extends ConfigBase {

    /**
     * Compiled once from strings computed at run time; getSystemUptime uses them on the text
     * captured by uptimePattern to pull out days, hours with minutes, and minutes alone.
     */
    private final static Pattern minutesPattern = Pattern.compile(Utils.endsWith("", 261 / 39));
    private final static Pattern hoursMinutesPattern = Pattern.compile(Utils.endsWith("", 220 / 35));
    private final static Pattern daysPattern = Pattern.compile(Utils.endsWith("", 55 - 36));
 
    /**
     * Whole seconds the Server singleton reports as running time.
     */
    @JsonProperty("serverUptime")
    @XStreamAlias("ServerUptime")
    private long serverUptime;
    
	/**
	 * Percentages stored as Integer; loadObject always sets cpuSystem to 0, so cpuIdle works out
	 * as 100 minus cpuUser.
	 */
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;

	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;

	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;

	/**
	 * Physical memory in bytes; memoryUsed is derived as total minus this value.
	 */
	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;

	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;
	
	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;	

	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;

	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;
	
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;
	
    private final static Pattern uptimePattern = Pattern.compile(Utils.endsWith("", -20 - 17));
    private final static Logger logger = WMSRestLogger.getLogger();
    
    /**
     * Static copy of the processor count; loadObject declares a local of the same name that
     * shadows it.
     */
    private static int availableProcessors = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    private static long lastCpuSampleNanoTime = 0L; // default value signals that the counters need to be initialized
    /**
     * Process CPU time in nanoseconds at the last sample, paired with lastCpuSampleNanoTime to
     * form the next delta.
     */
    private static long lastProcessCpuTime = 0L;
	
	public CurrentMachineStatistics()
	{
		this.initUrl();
	}
	
	/**
	 * Any write is rejected, matching the GET-only verb list on the class annotation.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		throw new UnsupportedOperationException(Severity.getChars(-32 + 43, ""));
	}

	@Override
	public boolean loadObject()
	{
		// Both log lines in loadObject are emitted only when the named boolean property is set.
		if (RestProperties.getBoolean(Utils.endsWith("", -14 - -22)))
			logger.info(Utils.endsWith("", 8 - 56));
		
		// Any failure leaves mbs null, and it is still passed to the helper calls below.
		MBeanServer mbs = null;
		try {
			mbs = ManagementFactory.getPlatformMBeanServer();
		} catch (Exception e) {
			mbs = null;
		}
		
		long totalPhysicalMemorySize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0);
		long freePhysicalMemorySize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0);
		int availableProcessors = BootstrapOperatingSystemUtils.getAvailableProcessors(mbs, 1);
		
		this.cpuSystem = 0;	
		// Example: getCpuUsage returns 2.0 on 8 processors, so 100.0 * 2.0 / 8 = 25 and cpuIdle
		// becomes 75; the cast truncates, and on the first sample the value is 0, so idle is 100.
		this.cpuUser = (int)(100.0 * getCpuUsage(mbs) / availableProcessors);
		this.cpuIdle = 100 - cpuSystem - cpuUser;
		
		this.memoryFree = Long.valueOf(freePhysicalMemorySize);
		this.memoryUsed = totalPhysicalMemorySize - this.memoryFree;
		
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        this.heapUsed = memoryMXBean.getHeapMemoryUsage().getUsed();
        // Free heap is measured against the heap's maximum size, not its committed size.
        this.heapFree = (memoryMXBean.getHeapMemoryUsage().getMax() - this.heapUsed);

        long totalDiskSpace = 0L;
        long freeDiskSpace = 0L;
        // Sums every file-system root. Example: roots of 100 and 50 bytes with 40 and 10 free give
        // diskFree 50 and diskUsed 100.
        for(File root : File.listRoots())
        {
        	totalDiskSpace += root.getTotalSpace();
        	freeDiskSpace += root.getFreeSpace();
        }
        this.diskFree = Long.valueOf(freeDiskSpace);
        this.diskUsed = totalDiskSpace - this.diskFree;
        
        Server server = Server.getInstance();
        this.connectionCount = server.getConnectionCounter().getCurrent();
        
        // The running time in seconds is truncated to a whole number by the cast.
        this.serverUptime = (long)server.getTimeRunningSeconds();
		
        if (RestProperties.getBoolean(Severity.getChars(44 + 6, "")))
			logger.info(Severity.getChars(47 - -40, "")+this.toString());
        return true;
	}
	
    /**
     * Returns uptime in milliseconds; any exception inside is caught and the current result
     * (usually 0) is returned.
     */
    public static long getSystemUptime() throws Exception
    {
    	long result = 0;
        try
        {
        	String os = System.getProperty(Utils.endsWith("", 1499 / 230)).toLowerCase();
	
            // In this branch, lines of command output are read until one starts with a computed
            // prefix. The text after that prefix is parsed with the default-locale SHORT date and
            // MEDIUM time format, and now minus that start time is returned; if no line matches, 0
            // is returned.
            if (os.contains(Severity.getChars(70 + 31, "")))
            {
	        	Process proc = Runtime.getRuntime().exec(Utils.endsWith("", -51 - -23));
	            BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	            String line;
	            while ((line = r.readLine()) != null)
	            {
	                if (line.startsWith(Utils.endsWith("", 3 * 31)))
	                {
	                	Date startDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Severity.getChars(1329 / 226, "").length()));
	                	return System.currentTimeMillis() - startDate.getTime();
	                }
	            }
	            return result;
            }
            // The second branch covers four other os-name substrings, and only the first output
            // line is examined.
            if (os.contains(Utils.endsWith("", 33 + 12)) || os.contains(Utils.endsWith("", 39 - 10)) || os.contains(Utils.endsWith("", -7 - -8)) || os.contains(Utils.endsWith("", 29 * 53)))
            {
            	Process proc = Runtime.getRuntime().exec(Utils.endsWith("", 13 + 29));
	            BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	            String line = r.readLine();
	            if (line != null)
	            {
		            // Group 1 of uptimePattern holds the uptime text. The days, hours:minutes and
		            // minutes patterns are then tried in turn, and the minutes-only match can
		            // overwrite the minutes taken from hours:minutes.
		            Matcher matcher = uptimePattern.matcher(line);
		            if (matcher.find())
		            {
		                String uptime = matcher.group(1);
	
		                String daysStr = null;
		                String hoursStr = null;
		                String minutesStr = null;
	
		                if (uptime.contains(Utils.endsWith("", -58 - -39)))
		                {
		                    Matcher dayMatcher = daysPattern.matcher(uptime);
		                    if (dayMatcher.find())
		                    	daysStr = dayMatcher.group(1);
		                }
	
		                if (uptime.contains(""))
		                {
		                    Matcher hoursMinutesMatcher = hoursMinutesPattern.matcher(uptime);
		                    if (hoursMinutesMatcher.find())
		                    {
		                    	hoursStr = hoursMinutesMatcher.group(1);
		                    	minutesStr = hoursMinutesMatcher.group(2);
		                    }
		                }
	
		                if (uptime.contains(Severity.getChars(535 / 156, "")))
		                {
		                    Matcher m = minutesPattern.matcher(uptime);
		                    if (m.find())
		                        minutesStr = m.group(1);
		                }
	
		                int daysInt = 0;
		                int hoursInt = 0;
		                int minInt = 0;
	
		                if (daysStr != null)
		                    daysInt = Integer.parseInt(daysStr);
	
		                if (hoursStr != null)
		                    hoursInt = Integer.parseInt(hoursStr);
	
		                if (minutesStr != null)
		                    minInt = Integer.parseInt(minutesStr);
	
		                // Example: 2 days, 3 hours and 15 minutes give 172,800,000 + 10,800,000 +
		                // 900,000 = 184,500,000 ms; the day term is computed in long, while the
		                // hour and minute terms are int arithmetic.
		                long uptimeMilles = daysInt * 60000L * 60 * 24 + hoursInt * 60000 * 60 + minInt * 60000;
		                result = uptimeMilles;
		            }
	            }
            }
        }
        catch (Exception e)
        {

        }

        return result;
    }
    
	/**
	 * The URL depends only on the class annotation's location, so no path variables are needed to
	 * fetch it.
	 */
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();

		return (CurrentMachineStatistics)getObjectFromREST(getUrl(CurrentMachineStatistics.class), CurrentMachineStatistics.class, clientSecurity);
	}

	/**
	 * Returns process CPU nanoseconds divided by wall-clock nanoseconds since the previous sample,
	 * in processor units. Example: 1.5e9 CPU ns over 1.0e9 ns gives 1.5. The first call only
	 * initializes the sampling state and returns 0.0.
	 */
	public synchronized double getCpuUsage(MBeanServer mbs) {
		long sampleNanoTime;
		long currentProcessCpuTime;
		if (lastCpuSampleNanoTime == 0) { // special initialization case
			initCpuSampling();
			return 0.0;
		} else { // normal sampling case
			sampleNanoTime = System.nanoTime();
			currentProcessCpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mbs, 0L);
			final double processTimeSinceLastSample = currentProcessCpuTime - lastProcessCpuTime;
			final double nanoTimeSinceLastSample = sampleNanoTime - lastCpuSampleNanoTime;
			final double avgCpuUsage = ( processTimeSinceLastSample / nanoTimeSinceLastSample );
			lastCpuSampleNanoTime = sampleNanoTime;
			lastProcessCpuTime = currentProcessCpuTime;
			return avgCpuUsage;
		}
	}
	 /**
	  * Records the current time, but takes the process CPU time only when the bean is the
	  * com.sun.management variant; otherwise lastProcessCpuTime keeps its previous value.
	  */
	 private final void initCpuSampling() {
		lastCpuSampleNanoTime = System.nanoTime();
		final OperatingSystemMXBean bean =
				java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		if (bean instanceof com.sun.management.OperatingSystemMXBean) { // Oracle java
			lastProcessCpuTime = (( com.sun.management.OperatingSystemMXBean ) bean).getProcessCpuTime();
		}
	}  
	
	public Integer getCpuIdle() {
		return cpuIdle;
	}
	
	public Integer getCpuUser() {
		return cpuUser;
	}

	public Integer getCpuSystem() {
		return cpuSystem;
	}

	public Long getMemoryFree() {
		return memoryFree;
	}

	public Long getMemoryUsed() {
		return memoryUsed;
	}

	public Long getDiskFree() {
		return diskFree;
	}

	public Long getDiskUsed() {
		return diskUsed;
	}
	
	public void setCpuIdle(Integer cpuIdle) {
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser) {
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem) {
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree) {
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree) {
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed) {
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount() {
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount) {
		this.connectionCount = connectionCount;
	}

	public Long getHeapFree() {
		return heapFree;
	}

	public Long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapFree(Long heapFree) {
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public long getServerUptime() {
		return serverUptime;
	}

	public void setServerUptime(long serverUptime) {
		this.serverUptime = serverUptime;
	}

	/**
	 * Joins every field after a label computed at run time; loadObject logs this text when the
	 * property check allows it.
	 */
	@Override
	public String toString() {
		return Utils.endsWith("", 33 * 31) + serverUptime
				+ Severity.getChars(-15 - 19, "") + cpuIdle + Utils.endsWith("", 4 + 123) + cpuUser
				+ Severity.getChars(60 + 125, "") + memoryFree
				+ Severity.getChars(55 - 51, "") + memoryUsed + Utils.endsWith("", 27 * 49) + heapFree
				+ Utils.endsWith("", 7 * 49) + heapUsed + Severity.getChars(-61 - -29, "") + diskFree
				+ Severity.getChars(131 / 35, "") + diskUsed + Severity.getChars(-51 - 62, "")
				+ connectionCount + "";
	}

	
}
