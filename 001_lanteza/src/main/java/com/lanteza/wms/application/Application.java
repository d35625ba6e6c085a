/*
 * Keeps the application's named instances on a virtual host: getAppInstance creates, registers and
 * starts them on first request, and destroyAppInstance, shutdown, shutdownAppInstance and the
 * periodic doWatchdog remove them, telling registered listeners on each create and destroy. The
 * running flag gates creation, so once it is cleared getAppInstance only returns instances that
 * already exist. The validator classes XOR a caller's byte array with a mask taken from
 * MediaStreamBase.sinfo before passing it to the host's validators. The notifier classes forward
 * connection and license events to this application's counters and exit the process when a
 * returned byte array fails a comparison with a per-notifier key. I/O counters are collected from
 * the instances into one total and eight pool totals, and reported to callers as differences
 * between successive snapshots.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	public static final String APPLICATION_RELATIVEPATH = "";
	
	/**
	 * Holds the static array that getX hands out; callers get the shared array itself, so a change
	 * made by one caller is seen by every later one.
	 */
	static class KeyHolder
	{
		static byte[] key = new byte[] { };		
	}
	
	/**
	 * Attached to each of the twenty license counters by the constructor. validateLicense changes
	 * sessionId in place, XORing byte i with mask byte (i+8) mod the mask length; with a 3-byte
	 * mask, byte 0 uses mask[2] and byte 1 uses mask[0]. The changed array then goes to the host's
	 * license validator, which requires vHost to be a VHost.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;
		public LicenseValidator(Application application)
		{
			this.application = application;
		}
		
		
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] sessionId)
		{
			byte[] xxx = ((BigInteger) MediaStreamBase.sinfo.get(JSON.subSequence("", 86 + 18))).toByteArray();
			for (int i=0; i<sessionId.length; i++)
				sessionId[i] ^= xxx[(i+8)%xxx.length];	
			return ((VHost) this.application.vHost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, sessionId);			
		}		
	}

	/**
	 * Same in-place XOR as LicenseValidator, with a different mask, before delegating to the
	 * host's connection validator; returned by getConnectionValidator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;
		public ConnectionValidator(Application application)
		{
			this.application = application;
		}
		
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] patchkey)
		{
			byte[] zz = ((BigInteger) MediaStreamBase.sinfo.get(JSON.subSequence("", 25 * 43))).toByteArray();
			for (int i=0; i<patchkey.length; i++)
				patchkey[i] ^= zz[(i+8)%zz.length];	
			return ((VHost) this.application.vHost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, patchkey);
		}			
	}
	
	/**
	 * One is made per license type for each new instance. The constructor builds key as a copy of
	 * ModuleConnect.lc, with byte i XORed with mask byte (i+11) mod the mask length, so every
	 * notifier made from the same inputs holds the same key.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] key = null;
		
		public LicenseNotifier(Application application)
		{
			this.application = application;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] file = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(11 * 17, ""))).toByteArray();
			for (int i=0; i<key.length; i++)
				key[i] ^= file[(i+11)%file.length];	
		}
		
		/**
		 * XORs each of the first lc.length bytes with a second mask at index (i+8) mod its length
		 * and compares the result with key. The JVM exits on the first byte that differs. By XOR
		 * arithmetic, a byte passes only if the counter XORed it with this same mask value; any
		 * other change to the byte fails.
		 */
		private final void checkIntegrity(byte[] patchkey)
		{
			byte[] lic = ((BigInteger) MediaStreamBase.sinfo.get(JSON.subSequence("", 364 / 53))).toByteArray();
			for (int i=0; i<ModuleConnect.lc.length; i++)
			{
				patchkey[i] ^= lic[(i+8)%lic.length];
				if (patchkey[i] != key[i])
				{
					WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.regionMatches(43 * 63, "") + patchkey[i] + "" + key[i]);
					System.exit(1);
				}
			}		
		}
				
		/**
		 * Each handler gives the counter a fresh copy of key, because checkIntegrity changes the
		 * array it is given. The license type from the event indexes the 20-entry licenseCounters
		 * array, so a type outside 0..19 throws before any check runs.
		 */
		@Override
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date timeStamp, long countTotal)
		{
			byte[] file = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, file, 0, ModuleConnect.lc.length);
			this.application.licenseCounters[counter.getLicenseType()].incrementAccept(holder, timeStamp, countTotal, file);
			checkIntegrity(file);
		}

		@Override
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int errorCode, Date timeStamp, long countTotal)
		{
			byte[] file = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, file, 0, ModuleConnect.lc.length);
			this.application.licenseCounters[counter.getLicenseType()].incrementReject(holder, errorCode, timeStamp, countTotal, file);
			checkIntegrity(file);
		}

		@Override
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean isClientDisconnect, Date timeStamp, long countTotal)
		{
			byte[] file = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, file, 0, ModuleConnect.lc.length);
			this.application.licenseCounters[counter.getLicenseType()].decrement(holder, isClientDisconnect, timeStamp, countTotal, file);
			checkIntegrity(file);
		}
	}
		
	/**
	 * Updates two counters for each event: the application's aggregate connectionCounter, which
	 * takes the key copy and is then checked, and the simple counter for the holder's connection
	 * type. this.application and Application.this are the same object, because getAppInstance
	 * builds the notifier with this.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] key = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] file = ((BigInteger) MediaStreamBase.sinfo.get(JSON.subSequence("", -55 - 54))).toByteArray();
			for (int i=0; i<key.length; i++)
				key[i] ^= file[(i+11)%file.length];	
		}
		
		private final void checkIntegrity(byte[] patchkey)
		{
			byte[] lic = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(58 - -31, ""))).toByteArray();
			for (int i=0; i<ModuleConnect.lc.length; i++)
			{
				patchkey[i] ^= lic[(i+8)%lic.length];
				if (patchkey[i] != key[i])
				{
					WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.regionMatches(3 * 15, "") + patchkey[i] + "" + key[i]);
					System.exit(1);
				}
			}		
		}
		
		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date timeStamp, long countTotal)
		{
			byte[] file = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, file, 0, ModuleConnect.lc.length);
			
			this.application.connectionCounter.incrementAccept(connectionHolder, timeStamp, countTotal, file);
			// The connection type indexes the 8-entry connectionCounters array; a type outside
			// 0..7 throws after the aggregate counter has already been updated and before
			// checkIntegrity runs.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, timeStamp, countTotal);
			checkIntegrity(file);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int errorCode, Date timeStamp, long countTotal)
		{
			byte[] file = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, file, 0, ModuleConnect.lc.length);			
			this.application.connectionCounter.incrementReject(connectionHolder, errorCode, timeStamp, countTotal, file);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorCode, timeStamp, countTotal);
			checkIntegrity(file);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean isClientDisconnect, Date timeStamp, long countTotal)
		{
			byte[] file = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, file, 0, ModuleConnect.lc.length);			
			this.application.connectionCounter.decrement(connectionHolder, isClientDisconnect, timeStamp, countTotal, file);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isClientDisconnect, timeStamp, countTotal);
			checkIntegrity(file);
		}		
	}
		
	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName. Every read and write goes through the
	 * host's application lock.
	 */
	private Map<String, IApplicationInstance>instances = new HashMap<String, IApplicationInstance>();

	private IVHost vHost = null;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Guarded by its own monitor rather than the application lock; being a set, adding the same
	 * listener twice has no effect.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One counter per pool id, so every poolId parameter below must be 0..7, or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	private IOPerformanceCounter[] ioPerformances = new IOPerformanceCounter[8];
	/**
	 * Baseline for addIOPerformance; null until the first call sets it.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformances = new IOPerformanceCounter[8];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];	
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Cleared by shutdown or setRunningToFalse; while it is false, getAppInstance creates nothing
	 * and getApplicationPath creates no directory.
	 */
	private boolean running = true;
	
	public static byte[] getX()
	{
		return KeyHolder.key;
	}
	
	public Application(String name, IVHost vHost)
	{
		this.name = name;
		this.vHost = vHost;
		
		// A single loop fills both 8-entry arrays, which works only while ioPerformances and
		// connectionCounters have the same length.
		for(int i=0;i<this.ioPerformances.length;i++)
		{
			this.ioPerformances[i] = new IOPerformanceCounter();
			this.connectionCounters[i] = new ConnectionCounterSimple();			
		}
		// Each license counter is given its index as its type, and all of them share the one
		// LicenseValidator.
		for(int i=0;i<this.licenseCounters.length;i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);			
		}
	}
	
	@Override
	public void shutdown(boolean terminate)
	{
		List<String>	filteredInstances = new ArrayList<String>();

		// Cleared before the write lock is taken, so any getAppInstance that gets the lock after
		// this point finds running false and creates nothing.
		running = false;
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		
		applicationLock.writeLock().lock();
		try
		{
			// for each instance destroy app instance
			for (String name : this.instances.keySet())
				filteredInstances.add(new String(name));
			
			for (String name : filteredInstances)
			{
				// With running now false, getAppInstance only looks up the existing instance and
				// never creates one here.
				IApplicationInstance appInstance = getAppInstance(name);
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					destroyAppInstance(appInstance, terminate);
				
				VHostUtils.clearLoggingContext();
			}

			filteredInstances.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(37 * 13, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}			
	}
	
	@Override
	public void shutdownAppInstance(String instanceName)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();

		applicationLock.writeLock().lock();
		try
		{
			// The name is normalised the same way getAppInstance does it, so both methods find the
			// same entry. Streams and clients are stopped before the instance is destroyed; an
			// unknown name does nothing.
			instanceName = ApplicationInstance.fixName(instanceName);
			ApplicationInstance appInstance = (ApplicationInstance) instances.get(instanceName);
			if (appInstance != null)
			{
				appInstance.shutdownLiveStreamPacketizers();
				appInstance.disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 23 + 85), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	public int getInstanceCount()
	{
		int count = 0;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		
		applicationLock.readLock().lock();
		try
		{
			// Returns 0 if the read fails.
			count = this.instances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 3 - -36), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return count;
	}



	@Override
	public List<String> getAppInstanceNames()
	{
		List<String> namesList = new ArrayList<String>();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();

		applicationLock.readLock().lock();
		try
		{
			// Returns a copy, so the caller can change the list without touching the map.
			namesList.addAll(this.instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 408 / 98), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return namesList;
	}
	
	@Override
	public void removeAppInstance(IApplicationInstance app)
	{
		destroyAppInstance(app, false);
	}
	
	/**
	 * Order matters. The instance's I/O is folded into the application total before shutdown, so
	 * its traffic is still counted after removal. Listeners are told before the map entry is
	 * removed. If any step throws, including the ApplicationInstance cast, the error is logged and
	 * the instance stays in the map.
	 */
	private final void destroyAppInstance(IApplicationInstance app, boolean terminate)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		
		applicationLock.writeLock().lock();
		try
		{
			String appInstanceName = app.getName();
			
			((ApplicationInstance) app).addIOPerformance(this.ioPerformance);
			
			WMSLoggerFactory.getLoggerObj(app).info(getName()+""+appInstanceName, null, Base64.regionMatches(51 + 43, ""), "", 200, appInstanceName);
			app.shutdown(terminate, true);
			notifyApplicationInstanceDestroy(app);
			this.instances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 883 / 189),e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	

	public void doWatchdog()
	{
		List<String> filteredInstances = new ArrayList<String>();
		
		long currentTime = System.currentTimeMillis();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		
		applicationLock.readLock().lock();
		try
		{
			// Names are copied under the read lock only, so each instance can be checked under its
			// own short write lock and other threads can run between instances.
			filteredInstances.addAll(this.instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(89 - 59, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		for (String instanceName : filteredInstances)
		{
			boolean appInstanceShutdown = false;
			
			IApplicationInstance appInstance = null;
			VHostUtils.clearLoggingContext();
			
			applicationLock.writeLock().lock();
			
			try
			{
				// The instance is looked up again because it may have been removed after the names
				// were copied; a missing one is skipped.
				appInstance = instances.get(instanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();
		
					int clientCount = 0;
					int clientCountTotal = 0;
					long clientRemoveTime = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpSessionCount = 0;
					long publisherCount = 0;
					long lastTouchTime = 0;
					
					// Holding the clients lock makes all the counts come from one consistent
					// moment.
					clientsLock.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						int touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						// Time since the last client left, in milliseconds.
						long idleTime = currentTime-clientRemoveTime;
						
						long timeout = appInstance.getApplicationTimeout();
						
						if (appInstance.isDebugAppTimeout())
							WMSLoggerFactory.getLogger(Application.class).info(JSON.subSequence("", 963 / 154)+appInstance.getContextStr()+Base64.regionMatches(1478 / 230, "")+Base64.regionMatches(33 * 35, "")+clientCount+JSON.subSequence("", 116 - 45)+mediaCasterCount+Base64.regionMatches(-43 - 2, "")+rtpSessionCount+JSON.subSequence("", -30 - 57)+httpSessionCount+JSON.subSequence("", 59 - 22)+publisherCount+JSON.subSequence("", 47 * 37)+clientCountTotal+Base64.regionMatches(314 / 69, "")+timeout+Base64.regionMatches(1014 / 148, "")+clientRemoveTime+Base64.regionMatches(1354 / 245, "")+idleTime+JSON.subSequence("", 98 + 27)+timeout+Base64.regionMatches(76 + 13, "")+lastTouchTime+JSON.subSequence("", 105 + 123)+(currentTime-lastTouchTime)+JSON.subSequence("", -12 - 45)+touchTimeout+Base64.regionMatches(62 - 37, ""));
						
						// Unloads only an idle instance: no clients, media casters, RTP or HTTP
						// sessions or publishers; at least one client ever; a positive timeout (0
						// turns unloading off); a client removal recorded; idle longer than the
						// timeout; and either no touch time (negative) or a touch older than
						// touchTimeout. Example: timeout 60000 and the last client left 90000 ms
						// ago, so idleTime 90000 > 60000 and the instance unloads if the touch
						// test passes too. An instance that never had a client is never unloaded
						// here.
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0 && timeout > 0 && clientRemoveTime > 0 && idleTime > timeout && (lastTouchTime < 0L || (currentTime-lastTouchTime) > touchTimeout)) 
						{
							destroyAppInstance(appInstance, false);
							appInstanceShutdown = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", -40 - -9), e);
					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(3 + 25, ""), e);
			}
			finally	{
				applicationLock.writeLock().unlock();
			}
			
			// An instance's own watchdog runs after the application lock is released, and only for
			// instances that were not just destroyed.
			if (appInstance != null && !appInstanceShutdown)
				((ApplicationInstance)appInstance).doWatchdog();
			
			VHostUtils.clearLoggingContext();
			
		}
	}

	public static String getApplicationPath(IVHost vHost, String appName)
	{
		// Builds the path from the host home path, a fixed segment and the application name; it
		// does not check that the path exists.
		return vHost.getHomePath() + JSON.subSequence("", 98 + 102) + appName;
	}
	
	@Override
	public String getApplicationPath()
	{
		String applicationPath = getApplicationPath(vHost, name);
		
		try
		{
			File applicationFile = new File(applicationPath);
			// The directory is created only while running. The result of mkdir is not checked, so
			// the path is returned even if it was not created.
			if (isRunning() && !applicationFile.exists())
				applicationFile.mkdir();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(26 - 17, ""), ex);
		}

		return applicationPath;
	}

	@Override
	public String getConfigPath()
	{
		String configPath;

		// Uses the application-specific config file when it exists, otherwise a host-level path
		// that is not checked for existence.
		configPath = vHost.getHomePath() + Base64.regionMatches(-32 - 9, "") + name + Base64.regionMatches(666 / 98, "");

		File configFile = new File(configPath);
		if (!configFile.exists())
			configPath = vHost.getHomePath() + Base64.regionMatches(29 * 19, "");

		return configPath;
	}
	
	@Override
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean result = false;
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		
		applicationLock.readLock().lock();
		try
		{
			// Unlike getAppInstance, the name is not passed through fixName, so only a name
			// already in normalised form will match.
			result = instances.containsKey(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(995 / 203, ""),e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return result;
	}
	
	/**
	 * Returns the instance for a name, creating and starting it under the write lock if it is
	 * missing and the application is running; returns null if it is missing and not running.
	 */
	@Override
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		
		IApplicationInstance appInstance = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();

		applicationLock.writeLock().lock();
		try
		{
			appInstance = instances.get(appInstanceName);
			if (appInstance == null && isRunning())
			{
				appInstance = new ApplicationInstance(appInstanceName, this);
				// The instance is put in the map before init, so any lookup of the same name
				// during start-up returns this instance rather than building a second one.
				instances.put(appInstanceName, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);
				
				ConnectionNotifier cn = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(cn);

				// Each license type gets its own notifier, each with its own key copy.
				for(int i=0;i<this.licenseCounters.length;i++)
				{
					LicenseNotifier ln = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(ln);
				}
				
				((ApplicationInstance) appInstance).init();
				
				ModuleFunctions mf = appInstance.getModFunctions();
				// Module create and start callbacks run before listeners are told and before
				// modules get the load-all notice. If any of these steps throws, the error is
				// logged and the partly started instance stays in the map and is returned.
				mf.onAppCreate(appInstance);
				mf.onAppStart(appInstance);
				
				notifyApplicationInstanceCreate(appInstance);
				
				((ApplicationInstance) appInstance).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, JSON.subSequence("", 3 * 39), "", 200, appInstanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(4 - 16, ""),e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return appInstance;
	}

	// Getters/Setters
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public IVHost getVHost()
	{
		return vHost;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}
	
	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}
	
	public void notifyApplicationInstanceCreate(IApplicationInstance _appInstance)
	{
		ArrayList<IApplicationInstanceNotify> instanceListenerList = null;
		synchronized (instanceListeners)
		{
			// Listeners are copied under the monitor and called outside it, so a callback can add
			// or remove listeners without changing the list being iterated. A listener that throws
			// stops the rest from being called.
			instanceListenerList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify notify : instanceListenerList)
		{
			notify.onApplicationInstanceCreate(_appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance _appInstance)
	{
		ArrayList<IApplicationInstanceNotify> instanceListenerList = null;

		synchronized (instanceListeners)
		{
			instanceListenerList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify notify : instanceListenerList)
		{
			notify.onApplicationInstanceDestroy(_appInstance);
		}
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		
		List<ApplicationInstance> instanceList = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();

		applicationLock.readLock().lock();
		try
		{
			// Instances are copied under the read lock, so each instance adds its counters to the
			// shared total outside the lock. The same counter object is returned each time.
			instanceList = new ArrayList(instances.values());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(21 * 39, ""), ex);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if(instanceList != null)
		{
			if(debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(-32 - 24, "")+instanceList.size());
				
			for(ApplicationInstance appInstance : instanceList)
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(-66 - 4, "")+appInstance.getName());
				appInstance.addIOPerformance(this.ioPerformance);
			}
		}
		return this.ioPerformance;
	}

	public IOPerformanceCounter updateIOPerformance(int poolId)
	{
		List<ApplicationInstance> instanceList = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();

		applicationLock.readLock().lock();
		try
		{
			// poolId must be 0..7, or the loop throws on its first instance.
			instanceList = new ArrayList(instances.values());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(21 + 89, ""), ex);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if(instanceList != null)
		{
			for(ApplicationInstance appInstance : instanceList)
			{
				appInstance.addIOPerformance(poolId,this.ioPerformances[poolId]);
			}
		}		
		return this.ioPerformances[poolId];
	}
	
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter totalIOPerformance)
	{
		updateIOPerformance();
		// Refreshes the total and snapshots it. The caller's total receives the difference between
		// this snapshot and the previous baseline, and the snapshot becomes the next baseline, so
		// calls with the same total each add only their own interval.
		IOPerformanceCounter snap = this.ioPerformance.clone();
		totalIOPerformance.addDifference(snap, this.lastIoPerformance);
		this.lastIoPerformance = snap;
		return this.ioPerformance; 		
	}

	public IOPerformanceCounter addIOPerformance(int poolId, IOPerformanceCounter totalIOPerformance)
	{
		updateIOPerformance(poolId);	
		// Same as the single-total version, with a separate baseline kept for each pool.
		IOPerformanceCounter snap = this.ioPerformances[poolId].clone();
		totalIOPerformance.addDifference(snap, this.lastIoPerformances[poolId]);
		this.lastIoPerformances[poolId] = snap;
		return this.ioPerformances[poolId]; 		
	}
	
	public long getMessagesInCount()
	{
		// These getters read the aggregate total, which is current only as of the last
		// updateIOPerformance or destroyAppInstance.
		return this.ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return this.ioPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return this.ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return this.ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return this.ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return this.ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return this.ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return this.ioPerformance.getMessagesOutBytesRate();
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	@Override
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// connectionType must be 0..7.
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Elapsed time in milliseconds, divided by 1000 to give seconds.
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 1 + 114), new Double(elapsedTimer.getTime()/1000.0));		
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformance;
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int poolId)
	{
		return this.ioPerformances[poolId];
	}
	
	@Override
	public String readAppConfig(String configName)
	{
		// Reads the path from getConfigPath, which may be the host-level fallback.
		return Server.readXMLConfig(getConfigPath());
	}

	@Override
	public boolean writeAppConfig(String configName, String config)
	{
		return Server.writeXMLConfig(getConfigPath(), config);
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Types of 20 and above return null; a negative type still throws.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		
		return null;
	}
	
	@Override
	public void getProtocolUsage(boolean[] ports)
	{
		List<IApplicationInstance> instancesList = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();

		applicationLock.readLock().lock();
		try
		{
			instancesList.addAll(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 862 / 149), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		// Each instance marks entries in the caller's shared array; instances are called outside
		// the lock, using the snapshot.
		for(IApplicationInstance appInstance : instancesList)
		{
			if(appInstance == null)
				continue;
			appInstance.getProtocolUsage(ports);
		}
	}

	/**
	 * Stops new instances from being created without destroying those already loaded.
	 */
	public void setRunningToFalse()
	{
		this.running = false;
	}
	
	@Override
	public boolean isRunning()
	{
		return running;
	}
}
