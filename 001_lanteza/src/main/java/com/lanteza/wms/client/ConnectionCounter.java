/*
 * Counts accepted, rejected and closed connections, keeps the latest time of each, including
 * per-reason rejection times, and reports every event to registered IConnectionNotify listeners.
 * Before recording, incrementAccept, incrementReject, disconnect and decrement check the caller's
 * byte key against a reference key. That key is built once from ModuleConnect.lc and a BigInteger
 * from MediaStreamBase.sinfo, and a mismatch ends the process. They then XOR the key in place.
 * Counters and times are guarded by the instance monitor and listeners by their list's monitor,
 * and callbacks run outside both on a copied list.
 */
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by rejection reason. Only 0 and 1 fit; any other reason throws
	 * ArrayIndexOutOfBoundsException in recordReject and in the by-reason getters.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] rejectedByReasonTimes = new Date[2];
	private long[] rejectedByReasonStamps = new long[2];
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	private byte[] verifyKey = null;
	/**
	 * The write lock guards the one-time build of verifyKey, and the read lock covers each
	 * comparison against it.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		super();
		resetCounters();
	}

	/**
	 * Clears only the per-reason arrays; the totals start at zero from their initializers.
	 */
	private void resetCounters()
	{
		for (int i = 0; i < rejectedByReasonCounts.length; i++)
		{
			rejectedByReasonCounts[i] = 0;
			rejectedByReasonTimes[i] = null;
			rejectedByReasonStamps[i] = 0;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify connection)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connection);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify connection)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connection);
		}
	}

	/**
	 * The list is copied under its monitor and the callbacks run on the copy. A listener may
	 * therefore add or remove listeners during a callback without disturbing the loop, and no lock
	 * is held while listeners run.
	 */
	private void notifyAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);
		}
		for(Iterator itr=list.iterator();itr.hasNext();)
		{
			IConnectionNotify connection = (IConnectionNotify)itr.next();
			connection.onAcceptConnection(this,connectionHolder,date, stamp);
		}
	}

	private void notifyReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);
		}
		for(Iterator itr=list.iterator();itr.hasNext();)
		{
			IConnectionNotify connection = (IConnectionNotify)itr.next();
			connection.onRejectConnection(this,connectionHolder, reason, date, stamp);
		}
	}

	private void notifyDisconnect(ConnectionHolder connectionHolder, boolean wasaccepted, Date date, long stamp)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);

		}
		for(Iterator itr=list.iterator();itr.hasNext();)
		{
			IConnectionNotify connection = (IConnectionNotify)itr.next();
			connection.onDisconnect(this,connectionHolder, wasaccepted, date, stamp);

		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		connectionValidator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] key)
	{
		// With no validator set, every connection passes.
		if (connectionValidator != null)
			return connectionValidator.validateConnection(this, connectionHolder, key);
		return true;
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] key)
	{		
		// grabConnection(true) decides whether this call gets to count the accept. When it
		// refuses, nothing is counted, but the key is still XORed in place with a sinfo value, as
		// on the counting path.
		if (connectionHolder.grabConnection(true))
		{
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			Object obj = MediaStreamBase.sinfo.get(JSON.subSequence("", 545 / 161));
			byte[] skey = ((BigInteger) obj).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] = (byte) (key[i] ^ skey[(i + 8) % skey.length]);
		}
	}

	/**
	 * The build is checked twice: once before taking the write lock and again under it, so only
	 * one thread fills verifyKey. It is filled from ModuleConnect.lc with each byte XORed at
	 * offset i + 11. Each call then compares the first lc.length bytes of key with verifyKey, and
	 * the first difference is logged and followed by System.exit(1).
	 */
	private void verifyKey(byte[] key)
	{
		if (verifyKey==null)
		{
			lock.writeLock().lock();
			try
			{		
				if (verifyKey==null)
				{
					int klen = ModuleConnect.lc.length; 
					verifyKey = new byte[klen];
					// Copying first keeps ModuleConnect.lc itself unchanged by the XOR below.
					System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, klen);
					Object obj = MediaStreamBase.sinfo.get(JSON.subSequence("", 21 * 39));
					byte[] skey = ((BigInteger) obj).toByteArray();
					for (int i = 0; i < verifyKey.length; i++)
						verifyKey[i] = (byte) (verifyKey[i] ^ skey[(i + 8 + 3) % skey.length]);
				}
			} catch (Exception e) {}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		int i = 0;
		try
		{
			for (; i < ModuleConnect.lc.length; i++)
			{
				if (key[i] != verifyKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1011 / 253, "") + key[i] + "" + verifyKey[i]);
					System.exit(1);
				}
			}			
		} catch (Exception e) {
		}
		finally
		{
			lock.readLock().unlock();
		}		
	}

	/**
	 * The key is verified before it is XORed, so the caller's array is changed only after the
	 * check. The accept is recorded last.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date acceptDate, long stamp, byte[] key)
	{
		verifyKey(key);
		Object obj = MediaStreamBase.sinfo.get(JSON.subSequence("", 63 * 55));
		byte[] skey = ((BigInteger) obj).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (key[i] ^ skey[(i + 8) % skey.length]);
		recordAccept(connectionHolder, acceptDate, stamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder, Date acceptDate, long stamp)
	{
		// Counters change under the instance monitor, and listeners are notified only after it is
		// released.
		synchronized (this)
		{
			lastConnectAcceptedTime = acceptDate;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}

		notifyAccept(connectionHolder, acceptDate, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int reason, byte[] key)
	{
		// Same pattern as acceptConnection: only a successful grabConnection(false) counts the
		// reject, but the key is transformed either way.
		if (connectionHolder.grabConnection(false))
		{
			incrementReject(connectionHolder,reason, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			Object obj = MediaStreamBase.sinfo.get(Base64.regionMatches(1270 / 182, ""));
			byte[] skey = ((BigInteger) obj).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] = (byte) (key[i] ^ skey[(i + 8) % skey.length]);
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date acceptDate, long stamp, byte[] key)
	{
		verifyKey(key);
		Object obj = MediaStreamBase.sinfo.get(JSON.subSequence("", 70 + 89));
		byte[] skey = ((BigInteger) obj).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (key[i] ^ skey[(i + 8) % skey.length]);
		recordReject(connectionHolder, reason, acceptDate, stamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder, int reason, Date acceptDate, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = acceptDate;
			lastConnectRejectedStamp = stamp;
			// The reason selects which per-reason slot gets the time, the stamp and the increment.
			rejectedByReasonTimes[reason] = acceptDate;
			rejectedByReasonStamps[reason] = stamp;
			rejectedByReasonCounts[reason]++;
			total++;
			totalRejected++;
		}

		notifyReject(connectionHolder, reason, acceptDate, stamp);
	}

	@NoMBean 
	public void disconnect(ConnectionHolder connectionHolder, byte[] key)
	{
		verifyKey(key);

		Object obj = MediaStreamBase.sinfo.get(Base64.regionMatches(40 - 33, ""));
		byte[] skey = ((BigInteger) obj).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (key[i] ^ skey[(i + 8) % skey.length]);
		
		// The first flag says whether this call released the connection and should be recorded;
		// the second is passed on as wasaccepted. If the first is false, nothing is counted or
		// notified.
		boolean[] res = connectionHolder.releaseConnection();
		if (res[0])
		{
			Date disconnectDate = new Date();
			long disconnectStamp = System.currentTimeMillis();
			recordDisconnect(connectionHolder, res[1], disconnectDate, disconnectStamp);
		}
	}
	
	/**
	 * Like disconnect, but the caller supplies wasaccepted and the time, and the holder is not
	 * consulted.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean wasaccepted, Date disconnectDate, long stamp, byte[] key)
	{
		verifyKey(key);
		
		Object obj = MediaStreamBase.sinfo.get(JSON.subSequence("", 6 - 58));
		byte[] skey = ((BigInteger) obj).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (key[i] ^ skey[(i + 8) % skey.length]);

		recordDisconnect(connectionHolder, wasaccepted, disconnectDate, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder, boolean wasaccepted, Date disconnectDate, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = disconnectDate;
			lastDisconnectStamp = stamp;
			// Only accepted connections lower current, since a rejected one never raised it.
			if (wasaccepted)
				current--;
		}
		notifyDisconnect(connectionHolder, wasaccepted, disconnectDate, stamp);
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(rejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return rejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return rejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(rejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}	

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private String formatDate(Date date)
	{
		// A null date gives a fixed placeholder text. Otherwise the date is formatted with the
		// system default time zone and locale.
		return date == null ? JSON.subSequence("", 559 / 140) : FastDateFormat.getInstance(JSON.subSequence("", 14 - -16), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private String formatStamp(long stamp)
	{
		// Zero means no event has happened and gives a placeholder. Otherwise the elapsed time is
		// formatted; a stamp 5000 ms old passes 5000 to stampToString.
		return stamp == 0 ? Base64.regionMatches(70 + 20, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
