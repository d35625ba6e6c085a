/*
 * Supplies session description (SDP) data for an RTP media caster from one of four kinds of
 * source, chosen by the text found in the resolved stream alias: a URL whose host, port and query
 * are turned into a generated description, a URL negotiated through an RTSP worker, a description
 * fetched over HTTP, or a file under the application's stream storage path.
 * getSessionDescriptionData builds the result and records, under a shared lock, what is needed to
 * watch that source: the file path with its size and modification time, or the HTTP URL with a
 * CRC32 of its bytes. When doIdle is called, it compares those records with the current source,
 * starts background HTTP re-checks through SDPHTTPCheck, and forces the caster to reset on a
 * change. sessionStop closes the worker and clears all watch state, so watching resumes only after
 * another getSessionDescriptionData call.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic  implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Background task that downloads the HTTP description again and compares its CRC32 with the
	 * value recorded at load time; it only reports a difference through httpSdpChanged and leaves
	 * the reset itself to the next doIdle call.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		/**
		 * Only getValue is read from this checksum, so the instance shared with the provider is
		 * not altered by the check.
		 */
		private Checksum expectedChecksum = null;
		
		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}

		public void run()
		{
			boolean changed = false;
			
			try
			{
				// The download is capped at MAXSDPFILESIZE bytes; a null result means nothing was
				// received and leaves changed false.
				byte[] sdpData = HTTPUtils.HTTPRequestToByteArray(url, Base64.regionMatches(19 * 27, ""), null, null, null, MAXSDPFILESIZE);
				if (sdpData != null)
				{
					// A fresh CRC32 over the whole response; identical bytes always give the same
					// value, so only a content difference can raise the change flag.
					Checksum checksum = new CRC32();
					checksum.update(sdpData, 0, sdpData.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.subSequence("", 27 * 15) + url + JSON.subSequence("", 8 + 40) + checksum.getValue() + "" + this.expectedChecksum.getValue());
					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(104 + 20, "") + url + JSON.subSequence("", 59 * 37) + checksum.getValue() + "" + this.expectedChecksum.getValue());
						changed = true;
					}
				}
				else
				{	
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(59 * 43, "") + url + JSON.subSequence("", 16 + 122));
				}
			}
			catch (Exception e)
			{
			}
			
			// Runs even when the request threw, because the exception is caught above; clearing
			// sdpCheckRunning here keeps doIdle's guard against overlapping checks from staying
			// closed.
			synchronized(lock)
			{
				if (changed)
				{
					// The only place this flag is raised; doIdle turns it into a reset and
					// sessionStop sets it back to false.
					httpSdpChanged = true;
				}
				
				sdpCheckRunning = false;
			}
			
		}
	}


	/**
	 * Upper bound in bytes (25600, that is 25 KiB) for an SDP body fetched over HTTP, both at load
	 * time and during re-checks.
	 */
	public static final long MAXSDPFILESIZE = 25600;

	/**
	 * The session timeout is compared with elapsed milliseconds while polling the RTSP worker, so
	 * 8000 means about eight seconds of waiting; the connection timeout is handed to doConnect.
	 */
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;

	/**
	 * Replaced on each RTSP lookup and closed by sessionStop or a failed connect; every access
	 * goes through lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Monitor guarding the worker and the file and HTTP watch fields; SDPHTTPCheck threads take it
	 * as well.
	 */
	private Object lock = new Object();

	private int rtspSessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int rtspConnectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;

	/**
	 * Milliseconds after a file load before doIdle re-examines the file; 0 disables file watching.
	 */
	private int idleTimeout = 0;

	/**
	 * Minimum milliseconds between HTTP re-checks, measured from the start of the previous one; 0
	 * disables them.
	 */
	private int sdpCheckInterval = 0;
	/**
	 * Stays -1 until an HTTP description has been loaded successfully.
	 */
	private long lastSdpCheckTime = -1;

	private String httpSdpUrl = null;
	private Checksum httpSdpChecksum = null;
	private boolean sdpCheckRunning = false;
	private boolean httpSdpChanged = false;

	/**
	 * Set only after a whole file was read; null means no file is being watched.
	 */
	private String filePath = null;
	private long fileLoadTime = -1;

	/**
	 * Snapshot taken at load time; doIdle treats any difference in either value as a changed file.
	 */
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
	}

	/**
	 * Each property lookup falls back to the field's current value, so an absent key keeps the
	 * default. Where two keys feed one field, the second wins when present: if only the first idle
	 * key is set to 5000, idleTimeout ends as 5000; if both are set, the second value is kept.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		this.rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.subSequence("", 249 / 77), this.rtspSessionTimeout);
		this.rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches(27 * 41, ""), this.rtspConnectionTimeout);
		
		this.idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.subSequence("", 224 / 52), this.idleTimeout);
		this.idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches(45 * 25, ""), this.idleTimeout);
		
		this.sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches(575 / 116, ""), this.sdpCheckInterval);
		this.sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.subSequence("", 103 + 74), this.sdpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.subSequence("", 722 / 113) + this.rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.subSequence("", -52 - 32) + this.rtspConnectionTimeout);
	}

	/**
	 * Builds fresh contexts on every call and layers settings: caster properties first, then JSON
	 * options from the stream alias, which override them.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(
			IApplicationInstance appInstance, String streamName,
			int sessionInfoLevel, IRTPSessionDescriptionSessionHandler sessionDataHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData retval = new RTPSessionDescriptionData();
		
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();

		String sdpData = null;

		boolean staticPortsUsed = false;
		boolean singlePortUsed = false;

		boolean loadedOptions = false;
		
		JSON optionsJSON = null;
		byte[] sdpBytes = null;
		if (this.mediaCaster != null)
		{
			rtpProviderContext.loadSettings(this.mediaCaster.getProperties());
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		retval.setRTPStreamContext(rtpStreamContext);
		retval.setRTPProviderContext(rtpProviderContext);
		
		
		StringBuilder audio_codecpars = new StringBuilder("");

		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// fails with a ClassCastException here.
		String source = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);
		if (source != null && source.length() > 0)
		{
			if (source.trim().startsWith(""))
			{
				try
				{
					String src = source;
					// The alias is parsed as JSON options; if no URI can be taken from them the
					// raw alias is kept, but a parse error nulls source, so no branch below runs
					// and the result carries a null description.
					optionsJSON = new JSON(source);
					source = RTPStreamContext.getURI(optionsJSON);
					if (source != null)
						loadedOptions = true;
					else
						source = src;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches(-40 - 36, "") + e.toString()+" " + source, e);
					source = null;
				}
			}
		}
		
		if (loadedOptions)
		{
			rtpStreamContext.loadSettings(optionsJSON);
			rtpProviderContext.loadSettings(optionsJSON);
		}
		
		// Per-stream options can override the timeouts, and the values are written back to the
		// fields, so they persist for later calls on this provider.
		this.rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(this.rtspSessionTimeout);
		this.rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(this.rtspConnectionTimeout);

		if (source != null)
		{
			if (source.indexOf(Base64.regionMatches(187 / 36, "")) >= 0)
			{
				// Marks the result as single-port even if the host below turns out to be null.
				singlePortUsed = true;
				if (sessionInfoLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.subSequence("", 17 * 29) + appInstance.getContextStr() + Base64.regionMatches(42 + 125, "") + source);

				String rtpUrl = source;

				int streamPort = -1;
				String streamHost = null;
				String streamParams = null;
				
				try
				{
					// URI parsing errors are logged and leave streamHost null, which skips
					// building a description.
					URI u = new URI(rtpUrl);
					if (u != null)
					{
						streamHost = u.getHost();
						streamPort = u.getPort();
						streamParams = u.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches(1418 / 244, ""), e);
				}
				
				if (streamHost != null)
				{
					String sdpTerminator = "";
					// The random value is seeded from the clock and written twice into the
					// generated text.
					Random rndGen = new Random(System.currentTimeMillis());
					int sessionId = rndGen.nextInt();
 					sdpData = sdpTerminator + JSON.subSequence("", -21 - -1);
					sdpData += Base64.regionMatches(736 / 215, "") + sessionId + " " + sessionId + Base64.regionMatches(57 - 15, "");
					sdpData += JSON.subSequence("", 61 * 35);
					sdpData += JSON.subSequence("", 61 + 41);
					sdpData += Base64.regionMatches(108 + 66, "");
					// Host and port come straight from the URI; URI.getPort returns -1 when no
					// port is given, and that -1 is written as it is.
					sdpData += Base64.regionMatches(1170 / 238, "") + streamHost + "\n";
					sdpData += Base64.regionMatches(57 + 98, "") + streamPort + Base64.regionMatches(271 / 90, "");
					sdpData += JSON.subSequence("", 747 / 117);
					sdpData += JSON.subSequence("", 21 - -22);

					String audioPID = null;
					String audioLang = null;
					String videoPID = null;
					String programID = null;
					int audioBitrate = -1;
					int videoBitrate = -1;
					
					// Query parameters fill the filter values; an unparsable bitrate is ignored
					// and stays -1.
					if (streamParams != null)
					{
						String[] paramList = streamParams.split(Base64.regionMatches(26 - 46, ""));
						for(int i = 0; i < paramList.length; i++)
						{
							String param = paramList[i].trim();
							if (param.length() > 0)
							{
								String key = param;
								String val = null;
								
								int pos = param.indexOf("");
								if (pos >= 0)
								{
									key = param.substring(0, pos).trim();
									val = param.substring(pos + 1).trim();
								}
								
								if (key.equalsIgnoreCase(JSON.subSequence("", 11 * 37)))
									audioPID = val;
								else if (key.equalsIgnoreCase(Base64.regionMatches(-13 - -64, "")))
									videoPID = val;
								else if (key.equalsIgnoreCase(JSON.subSequence("", -18 - -58)))
									programID = val;
								else if (key.equalsIgnoreCase(JSON.subSequence("", 1478 / 248)))
									audioLang = val;
								else if (key.equalsIgnoreCase(Base64.regionMatches(55 * 17, "")))
								{
									try { audioBitrate = Integer.parseInt(val); }
									catch(Exception e) {}
								}
								else if (key.equalsIgnoreCase(JSON.subSequence("", 48 - 2)))
								{
									try { videoBitrate = Integer.parseInt(val); }
									catch(Exception e) {}
								}
							}
						}
					}
					
					RTPDePacketizerMPEGTSContext mpegtsContext = retval.getRTPStreamContext().getDePacketizerMPEGTSContext();

					// With JSON options, a filter replaces the query value only when it yields
					// something other than -1 or null, and the bitrates use the query value as
					// their default. Example: query video PID 256 with no video filter in the
					// options keeps 256.
					if (loadedOptions)
					{
						mpegtsContext.loadSettings(optionsJSON);
						
						if (mpegtsContext.audioPIDFilter.get(Integer.valueOf(-1)) != -1)
							audioPID = mpegtsContext.audioPIDFilter.get(Integer.valueOf(-1)).toString();
						
						if (mpegtsContext.videoPIDFilter.get(Integer.valueOf(-1)) != -1)
							videoPID = mpegtsContext.videoPIDFilter.get(Integer.valueOf(-1)).toString();

						if (mpegtsContext.programIDFilter.get(Integer.valueOf(-1)) != -1)
							programID = mpegtsContext.programIDFilter.get(Integer.valueOf(-1)).toString();

						if (mpegtsContext.audioLanguageFilter.get((String)null) != null)
							audioLang = mpegtsContext.audioLanguageFilter.get((String)null);

						audioBitrate = mpegtsContext.audioBitrate.get(audioBitrate);
						videoBitrate = mpegtsContext.videoBitrate.get(videoBitrate);		

						this.rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(this.rtspSessionTimeout);
						this.rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(this.rtspConnectionTimeout);
					}
					else
					{
						if (audioPID != null)
							mpegtsContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));

						if (videoPID != null)
							mpegtsContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));

						if (programID != null)
							mpegtsContext.programIDFilter.set(MediaCasterStreamContext.getInt(programID));

						if (audioLang != null)
							mpegtsContext.audioLanguageFilter.set(audioLang);

						if (audioBitrate > 0)
							mpegtsContext.audioBitrate.set(audioBitrate);
						
						if (videoBitrate > 0)
							mpegtsContext.videoBitrate.set(videoBitrate);						
					}
					
					// Each known value becomes its own newline-terminated entry in the generated
					// description; despite the builder's name it also carries video and program
					// entries.
					if (audioPID != null)
						audio_codecpars.append(JSON.subSequence("", 22 + 124)).append(audioPID).append("\n");
					if (videoPID != null)
						audio_codecpars.append(Base64.regionMatches(1249 / 220, "")).append(videoPID).append("\n");
					if (programID != null)
						audio_codecpars.append(JSON.subSequence("", 360 / 62)).append(programID).append("\n");
					if (audioLang != null)
						audio_codecpars.append(JSON.subSequence("", 84 + 51)).append(audioLang).append("\n");
					if (audioBitrate > 0)
						audio_codecpars.append(JSON.subSequence("", 28 - 58)).append(audioBitrate).append("\n");										
					if (videoBitrate > 0)
						audio_codecpars.append(Base64.regionMatches(27 * 3, "")).append(videoBitrate).append("\n");

					sdpData += audio_codecpars.toString();
				}
				else
				{
					if (sessionInfoLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches(126 + 80, "") + source);
				}
			}
			else if (source.indexOf(JSON.subSequence("", 27 * 17)) >= 0)
			{
				// Only this branch reports negotiated ports on the result.
				staticPortsUsed = true;
				
				String rtspURI = source;
				boolean isConnected = false;
				// Any previous worker is closed before a new one is made, and the connect runs
				// while holding lock, so sessionStart, sessionStop and doIdle wait until it
				// returns.
				synchronized (lock)
				{
					if (rtspWorker != null)	
						rtspWorker.close();

					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, retval.getRTPProviderContext());
					isConnected = rtspWorker.doConnect(rtspURI, rtspConnectionTimeout);					
				}
				
				if (isConnected)
				{
					// Polls every 250 ms until the worker has SDP text or rtspSessionTimeout
					// elapses; with the default 8000 ms that is about 32 polls. On timeout sdpData
					// stays null but the connected worker is kept.
					long stime = System.currentTimeMillis();

					while (true)
					{
						synchronized (lock)
						{
							sdpData = rtspWorker.getSDPData();
						}
					
						if (sdpData != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(34 - -25, "") + appInstance.getContextStr() + Base64.regionMatches(94 - 18, ""));
							break;
						}
						
						if (System.currentTimeMillis() - stime > this.rtspSessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.subSequence("", 70 + 67));
							break;
							
						}
						
						try
						{
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							
							// An interrupted sleep ends the wait with whatever SDP text has
							// arrived, possibly none.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches(14 + 32, ""), e);
							break;
						}
					}
				}
				else
				{
					if (sessionInfoLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches(49 - -1, "") + source);

					// A worker that failed to connect is closed and cleared so doIdle and
					// sessionStart ignore it.
					synchronized (lock)
					{							
						if (rtspWorker != null)	
							rtspWorker.close();
						
						rtspWorker = null;
					}						
				}
			}
			else if (source.indexOf(Base64.regionMatches(17 * 23, "")) >= 0)
			{
				String httpUrl = source;
			
				if (sessionInfoLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(4 - 10, "") + appInstance.getContextStr() + Base64.regionMatches(291 / 73, "") + source);

				// At most MAXSDPFILESIZE bytes are fetched; the bytes become text in the shared
				// conversion after the branches.
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(httpUrl, JSON.subSequence("", 117 - 85), null, null, null, MAXSDPFILESIZE);

				synchronized (lock)
				{		
					// On failure the URL is cleared so doIdle schedules no re-checks; on success
					// the URL, a CRC32 of the bytes and the check time are recorded for
					// SDPHTTPCheck.
					this.httpSdpUrl = null;
					if (sdpBytes != null)
					{
						this.httpSdpUrl = source;
						this.httpSdpChecksum = new CRC32();
						this.httpSdpChecksum.update(sdpBytes, 0, sdpBytes.length);
						lastSdpCheckTime = System.currentTimeMillis();
					}
				}
				
				if (sdpBytes != null)
				{				
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.subSequence("", 4 - -41) + sdpBytes.length);

				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches(16 - -18, ""));
				}
			}
			else
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
						
				// The file path is the stream storage path joined with the alias text.
				String sdpFilePath = streamStoragePath + "" + source;

				if (sessionInfoLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(57 * 31, "") + appInstance.getContextStr() + Base64.regionMatches(-23 - -26, "") + sdpFilePath.replace("", ""));

				File sdpFile = new File(sdpFilePath);
				if (sdpFile.exists())
				{
					int length = (int)sdpFile.length();
					// Files over 2 MiB (2,097,152 bytes) are rejected with a warning and leave
					// sdpBytes null.
					if (length <= (1024*1024*2))
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(os);
							
							byte [] data = new byte[4096];
							int bytesRead = 0;				
							
							bis = new BufferedInputStream(new FileInputStream(sdpFile));
							// Copies the file in 4096-byte chunks until read reports no more data.
							while(true)
							{			
								bytesRead = bis.read(data, 0, data.length);
								if (bytesRead <= 0)
									break;										
								dos.write(data, 0, bytesRead);
							}
							sdpBytes = os.toByteArray();
			
							// Watch fields are recorded only after the whole file was read, using
							// the file's current modification time and length.
							synchronized (lock)
							{
								this.filePath = sdpFilePath;
								this.fileLastModified = sdpFile.lastModified();
								this.fileLength = sdpFile.length();
								this.fileLoadTime = System.currentTimeMillis();
							}
	
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.subSequence("", 49 * 23) + sdpFilePath + JSON.subSequence("", 62 - 1) + e.toString());
						}
						
						// Closes the stream whether or not reading failed.
						try
						{
							if (bis != null)
								bis.close();
							bis = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.subSequence("", 71 + 83) + sdpFilePath + Base64.regionMatches(50 + 52, "") + e.toString());
						}					
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.subSequence("", 528 / 109) + sdpFilePath + Base64.regionMatches(-26 - -28, "") + length);
					}
				}
				else
				{
					if (sessionInfoLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.subSequence("", 9 - -57) + sdpFilePath.replace("", ""));
				}
			}
		}
		
		// Only the HTTP and file branches fill sdpBytes; new String uses the platform default
		// charset. The other branches set sdpData directly.
		if (sdpBytes != null)
		{
			try
			{
				sdpData = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.subSequence("", -12 - -10) + source + Base64.regionMatches(61 - -31, "") + e.toString());
			}
		}
		
		// Passes every result, including null, through the subclass hook before storing it.
		sdpData = this.filterSessionDescriptionData(sdpData);
		
		retval.setSessionDescriptionData(sdpData);
		retval.setPortsNegotiated(staticPortsUsed);
		retval.setSinglePort(singlePortUsed);
		return retval;
	}

	/**
	 * Returns true, after calling forceReset on the caster, when a watched file or HTTP
	 * description has changed or gone; otherwise lets the RTSP worker do its idle work.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean resetSession = false;

		long ctime = System.currentTimeMillis();

		synchronized (lock)
		{
			// if the current idle file is expired or the file
			// has changed then force a restart.
			if (this.filePath != null && this.idleTimeout > 0)
			{
				// The file is examined at most once per idleTimeout, because fileLoadTime is moved
				// to now after each examination. Example: idleTimeout 10000 and load at 0 gives
				// checks after 10000, then after about 20000.
				if (ctime - fileLoadTime > this.idleTimeout)
				{
					try
					{
						File sdpFile = new File(this.filePath);
						if (sdpFile.exists())
						{
							long mtime = sdpFile.lastModified();
							long length = sdpFile.length();

							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.subSequence("", 35 * 49) + sdpFile.getAbsolutePath() + JSON.subSequence("", 1264 / 188) + this.fileLastModified + "" + mtime + JSON.subSequence("", 9 + 21) + this.fileLength + "" + length);

							if (this.fileLastModified != mtime
									|| this.fileLength != length)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.subSequence("", 402 / 125) + sdpFile.getAbsolutePath() + Base64.regionMatches(9 + 94, "") + this.fileLastModified + "" + mtime + Base64.regionMatches(-41 - -15, "") + this.fileLength + "" + length);
								// Clearing filePath makes the change reported once and stops
								// further file checks.
								this.filePath = null;
								resetSession = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(31 * 33, "") + sdpFile.getAbsolutePath() + JSON.subSequence("", 796 / 167));
							this.filePath = null;
							resetSession = true;
						}
					}
					catch (Exception e)
					{
					}

					this.fileLoadTime = ctime;
				}
			}

			if (this.httpSdpUrl != null)
			{
				if (this.httpSdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(1191 / 197, "") + this.httpSdpUrl + Base64.regionMatches(55 * 15, ""));
					// httpSdpUrl is cleared so the reset is requested once; the flag itself is
					// reset by sessionStop.
					this.httpSdpUrl = null;
					resetSession = true;
				}
				else if (this.sdpCheckInterval > 0 && ctime - this.lastSdpCheckTime > this.sdpCheckInterval && !this.sdpCheckRunning)
				{
					//do sdp check
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(this.httpSdpUrl, this.httpSdpChecksum));
					// The check time is set when the task is handed to the thread pool, not when
					// it finishes.
					this.lastSdpCheckTime = ctime;
				}
			}

			// The worker's idle work is skipped when a reset is about to happen.
			if (resetSession == false && this.rtspWorker != null)
			{
				this.rtspWorker.doIdle();
			}
		}

		// The reset is requested after the lock is released, so it runs without holding this
		// provider's monitor.
		if (resetSession)
		{
			// force mediacaster to stop/start
			mediaCaster.forceReset();
		}

		return resetSession;
	}

	/**
	 * Subclass hook for rewriting the description; this class returns it unchanged, and it may
	 * receive null.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;	
	}

	/**
	 * Debug logging of RTSP messages; toString is only built when debug logging is enabled.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest message)
	{
		WMSLogger wlogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (wlogger.isDebugEnabled())
			wlogger.debug(Base64.regionMatches(954 / 184, "") + message.toString());
	}

	/**
	 * Forwards to the current RTSP worker under the lock; does nothing when no worker exists.
	 */
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (this.rtspWorker != null)
				this.rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Clears worker, file and HTTP watch state, while the configured timeouts and intervals are
	 * kept.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (this.rtspWorker != null)	
				this.rtspWorker.close();
			
			this.rtspWorker = null;
			
			this.filePath = null;
			this.fileLoadTime = -1;

			this.fileLastModified = -1;
			this.fileLength = -1;

			this.httpSdpUrl = null;
			this.lastSdpCheckTime = -1;
			this.httpSdpChecksum = null;
			this.httpSdpChanged = false;
		}
	}
	
	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Does not re-read settings; the new caster's properties are only used by later
	 * getSessionDescriptionData calls.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

}
