/*
 * Keeps connection statistics: totals, the current open count, and the last accept, reject and
 * disconnect moments, each kept both as a Date and as a millisecond stamp. The three
 * increment/decrement methods write this state and the getters read it. All of them use the
 * instance monitor, either through synchronized(this) or through synchronized methods. The String
 * getters pass the stored values through formatTime and formatStamp.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * total rises on every accept and every reject, so it equals totalAccepted plus totalRejected.
	 * current rises on accept and falls only on a decrement flagged connectionCalled.
	 */
	private long total = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	/**
	 * Indexed by the reject reason. With length 2, reason must be 0 or 1 in incrementReject and in
	 * the by-reason getters, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private long[] rejectCounts = new long[2];
	private long current = 0L;

	private java.util.Date lastConnectAcceptedTime = null;
	/**
	 * Epoch milliseconds. The value 0 means nothing was recorded, and formatStamp tests for that.
	 */
	private long lastConnectAcceptedStamp = 0L;
	private java.util.Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;

	private java.util.Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;

	private java.util.Date[] lastConnectRejectedByReasonTimes = new java.util.Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];

	public ConnectionCounterSimple()
	{
		reset();
	}

	/**
	 * Loops over rejectCounts.length to clear all three per-reason arrays, so those arrays must
	 * keep the same length.
	 */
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
	public void incrementAccept(ConnectionHolder connection, java.util.Date d, long stamp)
	{
		synchronized(this)
		{
			this.lastConnectAcceptedTime = d;
			this.lastConnectAcceptedStamp = stamp;

			this.total += 1L;
			this.totalAccepted += 1L;
			this.current += 1L;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connection, int reason, java.util.Date d, long stamp)
	{
		// Holds the same monitor as the synchronized getters, so a reader never sees total updated
		// without totalRejected.
		synchronized(this)
		{
			this.lastConnectRejectedTime = d;
			this.lastConnectRejectedStamp = stamp;

			// The overall last-rejected fields are already set at this point. An out-of-range
			// reason therefore leaves them changed while the counts stay the same, and the
			// exception propagates.
			this.lastConnectRejectedByReasonTimes[reason] = d;
			this.lastConnectRejectedByReasonStamps[reason] = stamp;

			this.rejectCounts[reason] += 1L;

			this.total += 1L;
			this.totalRejected += 1L;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connection, boolean connectionCalled, java.util.Date d, long stamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = d;
			this.lastDisconnectStamp = stamp;

			// The disconnect time is recorded on every call. current drops only when
			// connectionCalled is true.
			if (connectionCalled)
			{
				this.current -= 1L;
			}
		}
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

	/**
	 * A null date takes the first branch and never reaches the formatter. Otherwise FastDateFormat
	 * formats the date with the SystemUtils default zone and locale.
	 */
	private String formatTime(java.util.Date time)
	{
		return time == null ? JSON.subSequence("lfr`t", 60 - 58) : FastDateFormat.getInstance(Base64.regionMatches(447 / 117, "FA@*'EDG+h-wvih2[\\/{z\"ji;F"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
	}

	/**
	 * A nonzero stamp is shown as elapsed time. For example, a stamp taken 90000 ms ago passes
	 * 90000 to stampToString.
	 */
	private String formatStamp(long stamp)
	{
		return stamp == 0 ? JSON.subSequence("go}i\u007f", 43 * 27) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
