/*
 * Supports the packetizer's chunk handling: reading a chunk number out of a file name, loading a
 * stream's key and key id from a key file, and encrypting a chunk's blocks in place. getEncInfo
 * yields the SanJoseEncInfo that encryptChunk takes, and encryptChunk does nothing when given
 * null, so a stream without a usable key file keeps its plain blocks. The static initProvider flag
 * is shared by all calls and limits security-provider registration to the first encryptChunk call
 * with non-null info.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first registration attempt whether it succeeds or throws, so a failed
	 * attempt is only logged and never retried.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER	= "{bootstrapId}";

    public static final String QUERYSTRPLACHOLDER = "{query}";
    public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";

	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	
	public static final String RANDOMPLACHOLDER = "{randomId}";

	public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}{playSeek}{ngrp}.abst/";
	
	/**
	 * Returns the number between the last underscore and the last dot. For example, "seg_12.ts"
	 * gives lastIndexOf("_")=3, lastIndexOf(".")=6 and substring(4,6)="12", so 12. It returns -1
	 * if either mark is missing, the underscore comes after the dot, or the text is not an int.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
		int extIndex = filename.lastIndexOf("_");
		if (extIndex < 0)
			return index;
		
		int underIndex = filename.lastIndexOf(".");
		if (underIndex < 0 || extIndex >= underIndex)
			return index;
		
		String indexStr = filename.substring(extIndex+1, underIndex);

		try
		{
			index = Integer.parseInt(indexStr);
		}
		catch (Exception e)
		{
			// not a number: index stays -1
		}
		
		return index;
	}
	
	/**
	 * Replaces the chunk's block list with the ciphertext of its blocks, fed through one Cipher in
	 * list order so they encrypt as one continuous message. On any failure the chunk gets an empty
	 * block list and is marked unsuccessful.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo sanJoseEncInfo)
	{
		if (sanJoseEncInfo == null)
			return;

		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(-64 - -53, "") + e.toString());
			}
			initProvider = false;
		}
		
		try {
			SecretKeySpec key = new SecretKeySpec(sanJoseEncInfo.getEncKeyBytes(), Base64.regionMatches(704 / 207, ""));

			// IV carries the chunk index in its last 8 bytes
			long segsecret = chunk.getChunkIndex();
			byte[] iv = new byte[16];
			BufferUtils.longToByteArray(segsecret, iv, 8, 8);

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance(JSON.subSequence("", -48 - 6), "");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

			List<LiveStreamingSanJoseBlock> oldBlockList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> block2List = new ArrayList<LiveStreamingSanJoseBlock>();

			int blockCount = oldBlockList.size();
			int outSize = 0;
			int inSize = 0;
			for(int blockIndex=0; blockIndex<blockCount; blockIndex++)
			{
				LiveStreamingSanJoseBlock oldBlock = oldBlockList.get(blockIndex);
				byte[] outBuffer = null;
				inSize += oldBlock.getLen();

				// Only the last block goes through doFinal, which flushes buffered input and any
				// padding. With an empty block list, doFinal is never called and the chunk ends up
				// with no blocks.
				if (blockIndex == blockCount-1)
					outBuffer = cipher.doFinal(oldBlock.getBuffer(),oldBlock.getOffset(),oldBlock.getLen());
				else
					outBuffer = cipher.update(oldBlock.getBuffer(),oldBlock.getOffset(),oldBlock.getLen());
				// update can return null when the input so far yields no new output, so no block
				// is added for that step.
				if (outBuffer != null)
				{
					outSize += outBuffer.length;
					LiveStreamingSanJoseBlock block2 = new LiveStreamingSanJoseBlock(outBuffer, 0, outBuffer.length);
					block2List.add(block2);
				}

			}
			
			chunk.setBlockList(block2List);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(196 / 63, ""), e);
			chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			chunk.setFillSuccessful(false);
		}
		
	}

	/**
	 * Reads the key file named after the stream plus a fixed suffix in the application's key path.
	 * Returns null if the file is missing or lacks a key id or key.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyHex = null;
		byte[] encKeyBytes = null;
		String keyId = null;
		
		String keyDirPath = appInstance.getStreamKeyPath();
		File file = new File(keyDirPath+ "/" + streamName + JSON.subSequence("", 17 - -49));
		if(file.exists())
		{
			Map<String, String> encInfoMap = HTTPStreamerUtils.parseEncryptionKeyFile(file);
			
			// The key id comes from the first of up to four entries present in the file, checked
			// in this order.
			keyId = encInfoMap.get(Base64.regionMatches(110 - 53, ""));
			if (keyId == null)
			{
				keyId = encInfoMap.get(JSON.subSequence("", 35 * 5));
				if (keyId == null)
				{
					keyId = encInfoMap.get(JSON.subSequence("", 21 - 13));
					if(keyId == null)
					{
						keyId = encInfoMap.get(JSON.subSequence("", 21 * 37));
					}
				}
			}
			
			encKeyHex = encInfoMap.get(JSON.subSequence(")&=", 2 - -64));
			if (encKeyHex == null)
				encKeyHex = encInfoMap.get(JSON.subSequence("", 38 + 106));
			
			if (encKeyHex != null)
			{
				// A 32-character hex key decodes to 16 bytes; any other length is only logged with
				// the file and the length, leaving encKeyBytes null.
				if (encKeyHex.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", -45 - -6) + file + JSON.subSequence("^>%", 681 / 217) + encKeyHex.length());
			}
		}

		SanJoseEncInfo sanJoseEncInfo = null;
		// The info is built whenever both the id and the hex key were found, so encKeyBytes is
		// null here if the length check failed.
		if (keyId != null && encKeyHex != null)
		{
			sanJoseEncInfo = new SanJoseEncInfo(encKeyHex, encKeyBytes, keyId);
		}
		
		return sanJoseEncInfo;
	}
}
