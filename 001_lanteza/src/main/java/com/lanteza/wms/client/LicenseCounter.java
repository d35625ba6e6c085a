package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	private long total = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	private long[] rejectCounts = new long[2];
	private long current = 0L;

	private java.util.Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0L;
	private java.util.Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;

	private java.util.Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;

	private java.util.Date[] lastConnectRejectedByReasonTimes = new java.util.Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];

	private ILicenseValidator validator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();

	private byte keyedBytes[] = null;
	private WMSReentrantReadWriteLock licenseLock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;

		reset();
	}

	private void reset()
	{
		for(int i = 0; i < this.rejectCounts.length; i++)
		{
			this.rejectCounts[i] = 0L;
			this.lastConnectRejectedByReasonTimes[i] = null;
			this.lastConnectRejectedByReasonStamps[i] = 0L;
		}
	}

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;

	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder connection, byte[] bytes)
	{
		return this.validator == null ? true : this.validator.validateLicense(this, connection, bytes);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder connection, byte[] bytes)
	{
		if (connection.grabConnection(true))
		{
			incrementAccept(connection, new java.util.Date(), System.currentTimeMillis(), bytes);
		}
		else
		{
			byte[] obs = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("~?", 47 - 3))).toByteArray();
	    	for(int i=0;i<bytes.length;i++)
	    		bytes[i] ^= obs[(i+8)%obs.length];
		}
	}

	private final void verifyLicense(byte[] test)
	{
		if (this.keyedBytes == null)
		{
			this.licenseLock.writeLock().lock();
			try
			{
				if (this.keyedBytes == null)
				{
					this.keyedBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keyedBytes, 0, ModuleConnect.lc.length);
					byte[] obs = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("n,", 14 - -14))).toByteArray();
					for(int i=0;i<this.keyedBytes.length;i++)
						this.keyedBytes[i] ^= obs[(i+11)%obs.length];
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				this.licenseLock.writeLock().unlock();
			}
		}

		this.licenseLock.readLock().lock();
		try
		{
			for(int i=0;i<ModuleConnect.lc.length;i++)
				if (test[i]!=this.keyedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("Twwt~\u007fiwp.\u0002-6*1#5h,2\"8w", -49 - 24)+test[i]+":"+this.keyedBytes[i]);
					System.exit(1);
				}
		}
		catch (Exception e)
		{

		}
		finally
		{
			this.licenseLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(LicenseHolder connection, java.util.Date d, long stamp, byte[] bytes)
	{
		verifyLicense(bytes);
		byte[] obs = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(115 + 33, "f'"))).toByteArray();
    	for(int i=0;i<bytes.length;i++)
    		bytes[i] ^= obs[(i+8)%obs.length];
		recordAccept(connection, d, stamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder connection, java.util.Date d, long stamp)
	{
		synchronized(this)
		{
			this.lastConnectAcceptedTime = d;
			this.lastConnectAcceptedStamp = stamp;

			this.total += 1L;
			this.totalAccepted += 1L;
			this.current += 1L;
		}
		notifyAccept(connection, d, stamp);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder connection, int reason, byte[] bytes)
	{
		if (connection.grabConnection(false))
		{
			incrementReject(connection, reason, new java.util.Date(), System.currentTimeMillis(), bytes);
		}
		else
		{
			byte[] obs = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-38 - -48, "x9"))).toByteArray();
	    	for(int i=0;i<bytes.length;i++)
	    		bytes[i] ^= obs[(i+8)%obs.length];
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder connection, int reason, java.util.Date d, long stamp, byte[] bytes)
	{
		verifyLicense(bytes);
		byte[] obs = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-43 - -36, "+h"))).toByteArray();
    	for(int i=0;i<bytes.length;i++)
    		bytes[i] ^= obs[(i+8)%obs.length];
		recordReject(connection, reason, d, stamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder connection, int reason, java.util.Date d, long stamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = d;
			this.lastConnectRejectedStamp = stamp;

			this.lastConnectRejectedByReasonTimes[reason] = d;
			this.lastConnectRejectedByReasonStamps[reason] = stamp;

			this.rejectCounts[reason] += 1L;

			this.total += 1L;
			this.totalRejected += 1L;
		}

		notifyReject(connection, reason, d, stamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder connection, byte[] bytes)
	{
		verifyLicense(bytes);
		byte[] obs = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(37 * 39, "q6"))).toByteArray();
    	for(int i=0;i<bytes.length;i++)
    		bytes[i] ^= obs[(i+8)%obs.length];
		boolean[] results = connection.releaseConnection();
		if (results[0] == true)
		{
			java.util.Date d = new java.util.Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connection, results[1], d, stamp);
		}
	}

	@NoMBean
	public void decrement(LicenseHolder connection, boolean connectionCalled, java.util.Date d, long stamp, byte[] bytes)
	{
		verifyLicense(bytes);
		byte[] obs = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(49 * 29, "\u007f<"))).toByteArray();
    	for(int i=0;i<bytes.length;i++)
    		bytes[i] ^= obs[(i+8)%obs.length];
		recordDisconnect(connection, connectionCalled, d, stamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder connection, boolean connectionCalled, java.util.Date d, long stamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = d;
			this.lastDisconnectStamp = stamp;

			if (connectionCalled)
			{
				this.current -= 1L;
			}
		}
		notifyDisconnect(connection, connectionCalled, d, stamp);
	}

	public synchronized long getCurrent()
	{
		return this.current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return this.lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(this.lastConnectAcceptedStamp);
	}

	public synchronized java.util.Date getLastConnectAcceptedTime()
	{
		return this.lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(this.lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return this.lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(this.lastConnectRejectedStamp);
	}

	public synchronized java.util.Date getLastConnectRejectedTime()
	{
		return this.lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(this.lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(this.lastConnectRejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return this.lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized java.util.Date getLastConnectRejectedByReasonTime(int reason)
	{
		return this.lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(this.lastConnectRejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(this.lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return this.lastDisconnectStamp;
	}

	public synchronized java.util.Date getLastDisconnectTime()
	{
		return this.lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(this.lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return this.total;
	}

	public synchronized long getTotalAccepted()
	{
		return this.totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return this.totalRejected;
	}

	private String formatTime(java.util.Date time)
	{
		return time == null ? Base64.regionMatches(52 - 32, "zp`rj") : FastDateFormat.getInstance(JSON.subSequence("_^Y1>RML\"g$|\u007f~q)BC6`c5cb2I", -57 - 45), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
	}

	private String formatStamp(long stamp)
	{
		return stamp == 0L ? JSON.subSequence("rxhz2", -25 - 43) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}


	public int getLicenseType()
	{
		return this.licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(this.licenseListeners)
		{
			this.licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(this.licenseListeners)
		{
			this.licenseListeners.remove(listener);
		}
	}

	private final void notifyAccept(LicenseHolder connection, java.util.Date d, long stamp)
	{
		ArrayList<ILicenseNotify> tempLicenseListeners = null;
		synchronized(this.licenseListeners)
		{
			tempLicenseListeners = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		for(ILicenseNotify currentListener : tempLicenseListeners)
		{
			currentListener.onAcceptLicense(this, connection, d, stamp);
		}
	}

	private final void notifyReject(LicenseHolder connection, int reason, java.util.Date d, long stamp)
	{
		ArrayList<ILicenseNotify> tempLicenseListeners = null;
		synchronized(this.licenseListeners)
		{
			tempLicenseListeners = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		for(ILicenseNotify currentListener : tempLicenseListeners)
		{
			currentListener.onRejectLicense(this, connection, reason, d, stamp);
		}
	}

	private final void notifyDisconnect(LicenseHolder connection, boolean connectionCalled, java.util.Date d, long stamp)
	{
		ArrayList<ILicenseNotify> tempLicenseListeners = null;
		synchronized(this.licenseListeners)
		{
			tempLicenseListeners = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		for(ILicenseNotify currentListener : tempLicenseListeners)
		{
			currentListener.onDisconnect(this, connection, connectionCalled, d, stamp);
		}
	}
}
