/*
 * Static helpers for the live HLS packetizer. They hold the playlist tag templates and the
 * placeholder-based filename and URL patterns, turn chunk filenames back into a chunk index or
 * stream mode, and encrypt a chunk's block list in place. They also load a stream's encryption
 * settings from its key file into a CupertinoEncInfo and build the duration, resolution and CODECS
 * attribute values used when writing playlists. The only shared state is the static initProvider
 * flag, which encryptChunk2 reads and clears.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared by encryptChunk2 once it has tried to register the Bouncy Castle provider, whether
	 * or not that succeeded, so later calls with enc info skip the attempt.
	 */
	public static boolean initProvider = true;
	
	public static final String CODEC_H264_ID = "";
	
	public static final String CRLF_STR = "\n";	//lf
	
	public static final String EMPTYPLAYLISTSTR = "";
	
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The {ext-x-version} placeholder is substituted with the playlist version number when the
	 * header is written.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	public static final String PLAYLISTSTART = "";
	public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";

	public static final String PLAYLISTSTREAMINF = "";
	public static final String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
	public static final String PLAYLISTMEDIA = "";
	public static final String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO = "videoGroup";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";

	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String RENDITIONPLACHOLDER = "{rendition}";
	public static final String LANGUAGEPLACHOLDER = "{language}";
	public static final String TITLEPLACHOLDER = "{title}";
	
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";
	public static final String NGRPEPLACHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";

	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	
	public static final String DVRPLACEHOLDER = "";

	public static final String PARAMETERDELIMITERKEY = "_";
	public static final String DVRKEY = "";
	
	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String PLAYSEEKKEY = "";

	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	
	public static final String AUDIOONLYKEY = "";
	public static final String VIDEOONLYKEY = "";
	public static final String KEYFRAMEONLYKEY = "";

	public static final String LANGUAGEIDKEY = "";
	public static final String SYSTEMLANGUAGEIDKEY = "";
	
	public static final String TITLEKEY = "";
	
	/**
	 * Key tag templates: {encmethod} and {enckeyurl} are filled per playlist, and the second form
	 * adds a quoted IV attribute for when explicit IV bytes are configured.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";

	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:" + ENCPLAYREADYHEADERPLACEHOLDER;
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	/**
	 * Comma-prefixed so it can be appended to an existing attribute list; for example, width 1280
	 * and height 720 render as ,RESOLUTION=1280x720.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER; //",RESOLUTION=[width]x[height]";
	
	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	
	/**
	 * Every brace token is a placeholder that is replaced, or dropped, for each session and
	 * rendition when names are built.
	 */
	public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}";
	/**
	 * Chunk names end in _{index}{ext}; chunkFilenameToIndex relies on this by reading the digits
	 * between the last underscore and the last dot.
	 */
	public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}_{index}{ext}";
	public static final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}";
	
	/**
	 * The absolute form prefixes domain, application, instance and stream; the relative form below
	 * keeps only the filename and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	
	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";


	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";

	/**
	 * Subtitle rendition tag; the five caption placeholders are substituted per track, and FORCED
	 * is always NO.
	 */
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"" 
			+ "{caption_group}" 
			+ "\",NAME=\""
			+ "{caption_name}" 
			+ "\",DEFAULT=" 
			+ "{caption_is_default}" 
			+ ",FORCED=NO,URI=\"" 
			+ "{caption_url}" 
			+ "\",LANGUAGE=\"" 
			+ "{caption_language_id}" + "\"";

	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";
	
	
	/**
	 * Modes 2, 3 and 4 each get their own extension; every other mode keeps the value assigned
	 * before the switch.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String retv = Base64.regionMatches(55 * 5, "");
		switch(streamMode)
		{
			case 2:
				retv = JSON.subSequence("", 39 * 27);
				break;
			case 3:
				retv = JSON.subSequence("`.12", -5 - 13);
				break;
			case 4:
				retv = JSON.subSequence("", -66 - -27);
				break;
		}
		return retv;
	}
	
	/**
	 * Parses the number between the last underscore and the last dot. For example, name_7_42.ext
	 * gives 42. It returns -1 when there is no underscore, no dot, the dot comes before the
	 * underscore, or the segment is not a valid long, because the parse exception is swallowed.
	 */
	public static long chunkFilenameToIndex(String fileName)
	{
		long index = -1;
		int pos1 = fileName.lastIndexOf("_");
		if (pos1 >= 0)
		{
			int pos2 = fileName.lastIndexOf(".");
			if (pos2 >= 0 && pos1 < pos2)
			{
				try
				{
					String indexstr = fileName.substring(pos1 + 1, pos2);
					index = Long.parseLong(indexstr);
				}
				catch (Exception e)
				{
				}
			}
		}
		return index;
	}
	/**
	 * Acts only when an encryptor is given and reports itself as a chunk encryptor; otherwise the
	 * chunk is left as is. Each block is passed with a flag that is true only for the last one, so
	 * the encryptor can finish its output there. Null results are dropped, and the block list is
	 * replaced by new blocks that each own their whole buffer.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (encryptor != null && encryptor.isChunkEncryptor() == true)
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int c = blockList.size();
			for (int i = 0; i < c; i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				byte[] encBuffer = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == c - 1);
				if (encBuffer != null)
					encBlockList.add(new LiveStreamingCupertinoBlock(encBuffer, 0, encBuffer.length));
			}
			chunk.setBlockList(encBlockList);
		}
	}

	/**
	 * Does nothing when encInfo is null. The key bytes come from encInfo and the IV from the
	 * chunk's playlist index. Middle blocks go through update and the last through doFinal, so any
	 * final or padded output lands in the last block. Any exception empties the block list and
	 * marks the fill unsuccessful, so a half-encrypted chunk is never kept.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			// Provider registration is tried before the Cipher is requested with an explicit
			// provider name, and a failure is only logged.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(646 / 133, "")+e.toString());
				}
				initProvider = false;
			}
			
		    try
			{
				SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.subSequence("", 21 + 115));
				
				// the IV is the chunk's playlist index
				long chunkIndex = chunk.getChunkIndexForPlaylist();
				// Sixteen bytes: the first eight stay zero and BufferUtils writes the index into
				// bytes 8 to 15. For example, index 5 sets only the trailing eight bytes.
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, ivBytes, 8,8);
				IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		        Cipher cipher = Cipher.getInstance(Base64.regionMatches(937 / 173, ""), "");
		    	cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				int c = blockList.size();
				
				int length = 0;
				int encLength = 0;
				for (int i = 0; i < c; i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
					length += block.getLen();
					byte[] encBuffer = null;
					// doFinal must run on the last block only; calling it earlier would reset the
					// cipher state in mid-chunk. With an empty block list it is never called, and
					// the chunk ends up with an empty list.
					if (i == c - 1)
						encBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						encBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					
					// Cipher.update can return null when too little input has built up to emit a
					// block, so such calls add no block.
					if (encBuffer != null)
					{
						encLength += encBuffer.length;
						encBlockList.add(new LiveStreamingCupertinoBlock(encBuffer, 0, encBuffer.length));
					}
				}			

				chunk.setBlockList(encBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(1353 / 228, ""), e);
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
				chunk.setFillSuccessful(false);
			}
			

		}
	}


	/**
	 * Returns null when the key file at streamKeyPath/baseStreamName plus a fixed suffix does not
	 * exist. Most settings are read with a fallback second key name. An object is built only when
	 * PlayReady key info was parsed, or when both a key string and a key URL are present. A key
	 * string of the wrong length still yields an object if a URL exists, but with null key bytes.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String baseStreamName)
	{
		CupertinoEncInfo cupertinoEncInfo = null;
  		String encType = null;
  		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encKeyUrl = null;
  		int encTypeCode = 0;
  		String userId = null;
  		String password = null;
  		boolean isBypassStream = false;
  		byte[] ivBytes = null;
  		
		PlayReadyKeyInfo playReadyKeyInfo = null;

  		String streamKeyPath = appInstance.getStreamKeyPath();
  		File streamKeyFile = new File(streamKeyPath+"/"+baseStreamName+Base64.regionMatches(903 / 205, "")); 
  		if (streamKeyFile.exists() == true)
  		{
			Map<String, String> playlistKeyMap = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
			encKeyUrl = playlistKeyMap.get(Base64.regionMatches(-50 - 34, ""));
  			// The URL is looked up under up to four key names, stopping at the first that is
  			// present.
  			if (encKeyUrl == null)
  			{
  				encKeyUrl = playlistKeyMap.get(Base64.regionMatches(59 - -39, "71-"));
  				if (encKeyUrl == null)
  	  	  			encKeyUrl = playlistKeyMap.get(Base64.regionMatches(-36 - 18, ""));
  				if (encKeyUrl == null)
  					encKeyUrl = playlistKeyMap.get(JSON.subSequence("", 110 + 92));
  			}
  			
  			userId = playlistKeyMap.get(JSON.subSequence("", 70 - 36));
  			if (userId == null)
  				userId = playlistKeyMap.get(JSON.subSequence("", 1253 / 250));
  			password = playlistKeyMap.get(JSON.subSequence("", -23 - 9));
  			if (password == null)
  				password = playlistKeyMap.get(Base64.regionMatches(93 + 30, ""));
  			
  	  		String bypassStream = playlistKeyMap.get(JSON.subSequence("", 16 + 77));
  	  		if (bypassStream == null)
  	  			bypassStream = playlistKeyMap.get(JSON.subSequence("", 36 - -62));
  			
  			encType = playlistKeyMap.get(Base64.regionMatches(-8 - -53, ""));
  			if (encType == null)
  				encType = playlistKeyMap.get(JSON.subSequence("", 535 / 113));
  			encKeyStr = playlistKeyMap.get(Base64.regionMatches(102 - 4, ")&="));
  			if (encKeyStr == null)
  				encKeyStr = playlistKeyMap.get(JSON.subSequence("", 1074 / 231));
  			String ivBytesStr = playlistKeyMap.get(Base64.regionMatches(23 * 53, "*2"));
			if (ivBytesStr == null)
				ivBytesStr = playlistKeyMap.get(Base64.regionMatches(63 * 33, ""));
  			if (encKeyStr != null)
  			{
  				// An optional two-character prefix is stripped before the length check. Exactly 32
  				// hex characters are needed, which decode to 16 bytes; any other length only logs
  				// a warning and leaves encKeyBytes null.
  				if (encKeyStr.startsWith(JSON.subSequence("", -59 - -55)) || encKeyStr.startsWith(Base64.regionMatches(8 - -64, "")))
  					encKeyStr = encKeyStr.substring(2);
  				if (encKeyStr.length() == 32)
  					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
  				else
  					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", -5 - -61)+streamKeyFile+JSON.subSequence("^>%", 269 / 75)+encKeyStr.length());
  			}
  			if (ivBytesStr != null)
  			{
  				// The IV uses the same prefix stripping and 32-character rule as the key.
  				if (ivBytesStr.startsWith(Base64.regionMatches(42 - 37, "5~")) || ivBytesStr.startsWith(JSON.subSequence("", 9 + 36)))
  					ivBytesStr = ivBytesStr.substring(2);
  				if (ivBytesStr.length() == 32)
  					ivBytes = BufferUtils.decodeHexString(ivBytesStr);
  				else
  					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches(488 / 91, "")+streamKeyFile+JSON.subSequence("", 63 - 37)+ivBytesStr.length());
  			}
  			// The type string is trimmed and upper-cased, then mapped to code 0, 1, 2, 101 or 100.
  			// An unknown type logs a warning and keeps code 0. With no type but decoded key bytes,
  			// code 1 is chosen.
  			if (encType != null)
  			{
  				String encTypeUpper = encType.toUpperCase().trim();
  				if (encTypeUpper.equals(Base64.regionMatches(11 + 111, "")))
  					encTypeCode = 0;
  				else if (encTypeUpper.equals(Base64.regionMatches(60 - -48, "")))
  					encTypeCode = 1;
  				else if (encTypeUpper.equals(JSON.subSequence("", 63 + 44)))
  					encTypeCode = 2;
  				else if (encTypeUpper.equals(JSON.subSequence("", 47 - -1)))
  					encTypeCode = 101;
  				else if (encTypeUpper.equals(JSON.subSequence("", 23 - -13)))
  					encTypeCode = 100;
  				else
  					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", -39 - 10)+encType+JSON.subSequence("", 787 / 231));
  			}
  			else if (encKeyBytes != null)
  	  			encTypeCode = 1;
  	  			
  	  		// The bypass flag is set when the lower-cased value starts with either accepted
  	  		// prefix.
  	  		if(bypassStream!=null){
  	  			bypassStream=bypassStream.toLowerCase();
  	  			if(bypassStream.startsWith("")||bypassStream.startsWith(""))
  	  				isBypassStream = true;
  	  		}

  			//parse playready parameters
  			if (encTypeCode == 100 || encTypeCode == 101)
  			{
  				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(playlistKeyMap, Base64.regionMatches(51 * 61, ""));
  			}
  		}


  		if (playReadyKeyInfo != null || (encKeyStr != null && encKeyUrl != null))
  		{
  			// encKeyStr here is the string after prefix stripping, not the raw file value.
  			cupertinoEncInfo = new CupertinoEncInfo(encTypeCode, encKeyStr, encKeyBytes, encKeyUrl, userId, password, isBypassStream);
  			if (playReadyKeyInfo != null)
  				cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
  			if (ivBytes != null)
  				cupertinoEncInfo.setEncIVBytes(ivBytes);
  		}		
		return cupertinoEncInfo;
	}
	
	/**
	 * Rounds half up and never returns less than 1. For example, 1499 gives 1, 1500 gives 2, and
	 * 400 rounds to 0, which becomes 1.
	 */
	public static int millisToSecondsDuration(long millis)
	{
		int duration = (int) Math.round(((double) millis) / 1000.0);
		if (duration <= 0)
			duration = 1;
		return duration;
	}
	/**
	 * Like millisToSecondsDuration but rounds up: 1001 gives 2, 1000 gives 1, and 0 or a negative
	 * value gives 1.
	 */
	public static int millisToSecondsCeilDuration(long millis)
	{
		int duration = (int) Math.ceil(((double) millis) / 1000.0);
		if (duration <= 0)
			duration = 1;
		return duration;
	}

	/**
	 * Returns null for missing codec info or when either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String res = null;
		if (videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			if (width > 0 && height > 0)
			{	
				res = width + "" + height;
	        }
		}
		return res;
	}

	
	/**
	 * Codec id 2 appends the audio object type to a fixed prefix. Id 1 picks one of two strings
	 * depending on whether AC3Utils sees an E-AC-3 config. Id 10 gives a value only when the
	 * object type is positive. Any other id returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String s = null;
		if (audioCodecInfo != null)
		{
			switch (audioCodecInfo.getCodecId())
			{
				case 2:
		   			s = Base64.regionMatches(843 / 225, "")+audioCodecInfo.getAudioObjectType();
					break;
				case 1:
					String str;
					if (AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
					{
						str = Base64.regionMatches(501 / 95, "");
					}
					else
					{
						str = Base64.regionMatches(14 - 5, "");
					}
		   			s = str;
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
			   			s = JSON.subSequence("", 47 + 57)+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		return s;
	}

	/**
	 * Defaults to 1 and takes the extension from the last dot, dot included. The three prefix
	 * tests all run in order, so a later match overrides an earlier one. A name with no dot stays
	 * at 1.
	 */
	public static int chunkFilenameToStreamMode(String fileName)
	{
		int streamMode = 1;
		int pos1 = fileName.lastIndexOf(".");
		if (pos1 >= 0)
		{
			try
			{
				String extStr = fileName.substring(pos1);
				if (!StringUtils.isEmpty(extStr))
				{
					if (extStr.startsWith(Base64.regionMatches(-35 + 125, "")))
						streamMode = 3;
					
					if (extStr.startsWith(Base64.regionMatches(1016 / 254, "")))
						streamMode = 2;
					
					if (extStr.startsWith(JSON.subSequence("", 52 - 36)))
						streamMode = 4;
				}
			}
			catch (Exception e)
			{
			}
		}
		return streamMode;
	}

	/**
	 * Switches on the same codec ids as the one-argument form, with its own string constants;
	 * streamMode does not change which branch runs.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int streamMode)
	{
		String s = null;
		if (audioCodecInfo != null)
		{
			switch (audioCodecInfo.getCodecId())
			{
				case 2:
		   			s = Base64.regionMatches(690 / 153, "")+audioCodecInfo.getAudioObjectType();
					break;
				case 1:
					String str;
					if (AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
					{
						str = Base64.regionMatches(556 / 104, "");
					}
					else
					{
						str = Base64.regionMatches(365 / 56, "");
					}
		   			s = str;
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
			   			s = Base64.regionMatches(66 - 14, "")+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		return s;
	}

	
	
	/**
	 * Shorthand for the three-argument form with forceBaseline false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, streamMode, false);
	}

	
	/**
	 * Shorthand for the five-argument form with forceBaseline false.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode) {
		return codecInfoVideoToCodecsStr(codecId, videoProfile, videoLevel, streamMode, false);
	}

	
	/**
	 * Only codec id 7 yields a value. In mode 2 the string is a prefix plus the hex of profile, a
	 * zero byte and level; for example, profile 100 and level 31 give the bytes 64 00 1F. That
	 * branch always sets s, so the fallback applies only to other modes: a fixed baseline string
	 * when forced, otherwise prefix plus profile.level when both are positive, such as 100.31.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode, boolean forceBaseline) {
		String s = null;
		switch (codecId) {
		case 7:
			if (streamMode == 2) {
				byte configDataResampled[] = new byte[3];
				configDataResampled[0] = (byte) videoProfile;
				configDataResampled[2] = (byte) videoLevel;

				s = JSON.subSequence("", 448 / 110) + BufferUtils.encodeHexString(configDataResampled);
			}
			if (s == null) {
				if (forceBaseline) {
					s = JSON.subSequence("", 32 + 46);
				} else if (videoProfile > 0 && videoLevel > 0) {
					s = Base64.regionMatches(181 / 34, "")+videoProfile+"."+videoLevel;
				}
			}
			break;
		}
		return s;
	}

	
	/**
	 * Converts between the two CODECS spellings according to the target mode. Input that lacks the
	 * accepted prefix, or lacks the expected dot layout, is returned unchanged. A null codecs
	 * argument throws before any check.
	 */
	public static String codecInfoVideoToCodecsStr(String codecs, int streamMode)
	{
		String newCodecs = codecs;
		if (streamMode == 2)
		{
			// Needs two dots and two positive integers. For example, P.100.31 (P being the prefix)
			// becomes P. followed by the hex of 64 00 1F; the middle byte is always zero.
			if (codecs.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(1229 / 235, "")))
			{
				int pos = codecs.indexOf(".");
				if (pos >= 0)
				{
					int pos2 = codecs.indexOf(".", pos + 1);
					if (pos2 >= 0)
					{
						String codecsId1 = codecs.substring(pos + 1, pos2);
						String codecsId2 = codecs.substring(pos2 + 1);
						int prof = -1;
						int lvl = -1;
						try
						{
							prof = Integer.parseInt(codecsId1);
							lvl = Integer.parseInt(codecsId2);
						}
						catch (Exception e)
						{
						}
						if (prof > 0 && lvl > 0)
						{
							byte configDataResampled[] = new byte[3];
							configDataResampled[0] = (byte) prof;
							configDataResampled[2] = (byte) lvl;
							newCodecs = codecs.substring(0, pos + 1) + BufferUtils.encodeHexString(configDataResampled);
						}
					}
				}
			}
		}
		else
		{
			// Needs exactly one dot; the hex after it is decoded and bytes 0 and 2 are printed in
			// decimal, so P.64001F becomes P.100.31.
			if (codecs.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 463 / 85)))
			{
				int pos = codecs.indexOf(".");
				if (pos >= 0)
				{
					int pos2 = codecs.indexOf(".", pos + 1);
					if (pos2 < 0)
					{
						String codecsId = codecs.substring(pos + 1);
						// If decoding throws, this preset three-byte zero array is kept, so the
						// result ends in 0.0 rather than staying unchanged.
						byte configDataResampled[] = new byte[3];
						try
						{
							configDataResampled = BufferUtils.decodeHexString(codecsId);
						}
						catch (Exception e)
						{
						}
						if (configDataResampled != null && configDataResampled.length >= 3)
						{
							newCodecs = codecs.substring(0, pos + 1) + configDataResampled[0] + "." + configDataResampled[2];
						}
					}
				}
			}
		}
			
		return newCodecs;
	}

	/**
	 * Only codec id 7 yields a value. Mode 2 needs a codec config of at least four bytes and
	 * hex-encodes the three bytes that follow the first. With forceBaseline, a copy is edited, so
	 * the codec info's own config array is never changed. The fallback runs for other modes or a
	 * short or null config: a fixed string when forced, otherwise prefix plus profile.level when
	 * both are positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode, boolean forceBaseline)
	{
		String s = null;
		if (videoCodecInfo != null)
		{
			switch (videoCodecInfo.getCodecId())
			{
				case 7:
					
					if (streamMode == 2)
					{
						byte configDataResampled[] = videoCodecInfo.getCodecConfig();
						//skip the configuration version byte
						if (configDataResampled != null && configDataResampled.length >= 4)
						{
							if (forceBaseline)
							{
								byte tmpResampled[] = new byte[configDataResampled.length];
								System.arraycopy(configDataResampled, 0, tmpResampled, 0, tmpResampled.length);
								
								tmpResampled[1] = 0x42;	//baseline
								tmpResampled[3] = 0x1e; //level 3.0

								configDataResampled = tmpResampled;
							}
							
							s = JSON.subSequence("", 5 - -24) + BufferUtils.encodeHexString(configDataResampled, 1,3);
						}
					}
					if (s == null)
					{
						if (forceBaseline)
						{
							s = JSON.subSequence("", -29 - -23);
						}
						else
						{
				   			int level = videoCodecInfo.getVideoLevel();	
				   			int profile = videoCodecInfo.getVideoProfile();
				   			if (level > 0 && profile > 0)
				   				s = JSON.subSequence("", 597 / 172)+profile+"."+level;
						}
					}
					break;
			}
		}
		return s;
	}

}
