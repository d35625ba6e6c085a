/*
 * Holds the state shared by every media caster that feeds a stream into an application instance.
 * init stores the definition, app instance, id and stream extension, then builds the context
 * string and merges properties from which the reconnect wait is read. One lock object guards the
 * session list, the current stream and the running flag. Sessions are kept in the order they were
 * added, and the newest one is treated as current. setStreamRunning turns running-state changes
 * into start and stop notifications on the application instance. The connect and timeout
 * timestamps use -1 for "not yet" and feed getReconnectDelay.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster  
{
	/**
	 * A global switch shared by every instance; when true, add, remove and current-session checks
	 * log the whole session list.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Only the starting value of streamTimeout; it is read and written through the accessors and
	 * never checked in this class.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 12000;
	/**
	 * The fallback for reconnectWaitTime when init finds no matching property.
	 */
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = JSON.subSequence("", 73 + 66);

	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Connect timestamps start at -1 to mean "never happened"; getReconnectDelay ignores the last
	 * attempt while it is still negative.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * resetStreamTimeout sets these two back to -1 together, so -1 is the cleared state for both.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Counts the transitions from stopped to running, so a caller can tell whether the stream
	 * restarted between two reads.
	 */
	protected long streamRunningIndex = 0;

	/**
	 * Sessions in the order they were added; the last element is the one isCurrentSession and
	 * getLastSession treat as current.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();

	/**
	 * Guards sessions, stream, streamIsRunning and streamRunningIndex; getLock exposes it so
	 * outside code can use the same monitor.
	 */
	protected Object lock = new Object();		
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;
	
	protected String contextStr = JSON.subSequence("", 21 * 41);

	@Override
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Clears the missing-time and last-sequence markers together under the lock, so no reader sees
	 * one cleared and the other stale.
	 */
	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds one entry per session: its list position, a fixed separator, then its hashCode, with
	 * a space after each. It is also called from inside add and remove while the lock is held,
	 * which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String result = "";
		synchronized (lock)
		{
			int s = 0;
			for(IoSession session : sessions)
			{
				result+=""+s+Base64.regionMatches(745 / 182, "")+session.hashCode()+" ";
				s++;
			}
		}
		
		return result+"";
	}
	
	/**
	 * Compares by identity against the newest session only, so an older session that is still in
	 * the list returns false; an empty list also gives false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean result = false;
		synchronized (lock)
		{
			if (sessions.size() > 0)
			{
				result = (sessions.get(sessions.size()-1) == session);
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches(-21 - -39, "")+session.hashCode()+""+getSessionListDebug());
			}
		}
		
		return result;
	}

	public IoSession getLastSession()
	{
		IoSession result = null;
		synchronized (lock)
		{
			if (sessions.size() > 0)
				result = sessions.get(sessions.size()-1);
		}
		
		return result;
	}
	
	/**
	 * Appends, so the session added most recently becomes the current one.
	 */
	public void addSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches(-3 - 38, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * List.remove(Object) drops only the first entry equal to the argument; removing the current
	 * session makes the previous one current.
	 */
	public void removeSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.subSequence("", 748 / 167)+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		// Must come after appInstance and mediaCasterId are assigned, because initContextString
		// reads both fields.
		contextStr = initContextString();
		// The definition's properties are copied into the local map first, then the application
		// instance's media caster properties, so both sets feed the reconnect lookup below.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(),properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(),properties);
		// The value already in reconnectWaitTime is the default, so a missing property keeps 3000
		// unless a setter changed it earlier.
		reconnectWaitTime = properties.getPropertyInt(Base64.regionMatches(58 - -16, ""), reconnectWaitTime);
	}

	/**
	 * Concatenates the app instance's context string and the media caster id, skipping either one
	 * when it is null; with both null the result is an empty string.
	 */
	protected String initContextString()
	{
		String result = "";
		try
		{
			StringBuilder sb = new StringBuilder();	
			
			if(appInstance != null && appInstance.getContextStr() != null)
			{
				sb.append(appInstance.getContextStr());
	        }
			
			if(mediaCasterId != null)
			{
	        	sb.append(""+mediaCasterId);
	        }
			
			result = sb.toString();
		}
		catch(Exception e)
		{
			// Any exception while building the string is replaced by a fixed fallback string
			// instead of being thrown.
			result = JSON.subSequence("", 48 - -53);
		}
        return result;
	}
	
	/**
	 * Never returns null: a null contextStr is replaced by a fixed string.
	 */
	public String getContextStr() {
		return contextStr == null?Base64.regionMatches(11 * 17, ""):contextStr;
    }
	
	@Override
	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean notify = false;
		synchronized (lock)
		{
			// Acts only on a real change, so setting the same value twice neither notifies nor
			// counts. For example, false→true→true→false raises streamRunningIndex once and sends
			// one start and one stop.
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				notify = true;
				if (notify && streamIsRunning)
					streamRunningIndex++;
			}
		}

		if (notify && appInstance != null)
		{
			// listeners are notified outside the sync block
			if (streamIsRunning)
				((ApplicationInstance) appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance) appInstance).notifyMediaCasterStreamStop(this);
		}
	}

	/**
	 * Reads the counter under the lock so it is seen consistently with changes made in
	 * setStreamRunning.
	 */
	@Override
	public long getStreamRunningIndex()
	{
		long result = streamRunningIndex;
		synchronized (lock)
		{
			result = streamRunningIndex;
		}

		return result;
	}

	@Override
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	
	@Override
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	@Override
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	@Override
	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			// Unlike setStreamRunning, this notification runs while the lock is held, and it
			// assumes appInstance is a non-null ApplicationInstance.
			this.stream = stream;
			((ApplicationInstance) appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	
	@Override
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Delegates to the definition's connection timeout, so init or setMediaCasterDef must have run
	 * first.
	 */
	@Override
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	@Override
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * The base version only logs a warning; it changes no state and does not update
	 * connectLastForceReset.
	 */
	@Override
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.regionMatches(18 + 42, ""));
	}

	/**
	 * The base version always reports false.
	 */
	@Override
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	@Override
	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	@Override
	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	@Override
	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	@Override
	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	@Override
	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	@Override
	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	@Override
	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	@Override
	public boolean isSession()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = sessions.size() > 0;
		}
		
		return result;
	}

	@Override
	public boolean isStream()
	{
		boolean result = false;
		synchronized (lock)
		{
			result = stream != null;
		}
		return result;
	}

	@Override
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	@Override
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	@Override
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much of the reconnect wait is still left since the last attempt, in the same
	 * units as cts. Example: wait 3000, last attempt 10000, cts 11200 gives rd 1200 and a delay of
	 * 1800. It returns 0 when no attempt has been made, when the whole wait has passed, or when
	 * cts is not after the attempt.
	 */
	protected int getReconnectDelay(long cts)
	{
		int result = 0;
		if (connectLastAttempt >= 0)
		{
			long rd = cts - connectLastAttempt;
			if (rd > 0 && rd < reconnectWaitTime)
				result = (int) (reconnectWaitTime-rd);
		}
		return result;
	}


	@Override
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	@Override
	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Passes when there is no app instance or no validator is registered; otherwise the validator
	 * decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean result = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				result = validator.onValidateMediaCaster(appInstance, this);
		}
		return result;
	}

	/**
	 * Same fallback as validateMediaCaster, but asks the validator whether a reset may go ahead.
	 */
	protected boolean resetMediaCaster()
	{
		boolean result = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				result = validator.onResetMediaCaster(appInstance, this);
		}
		return result;
	}

}
