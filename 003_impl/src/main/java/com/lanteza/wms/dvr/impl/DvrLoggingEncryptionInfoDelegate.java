/*
 * Encryption-info delegate that returns exactly what the base delegate returns, logging the result
 * on the way. The result is sorted into one of five cases: absent, Cupertino, PlayReady, CENC, or
 * any other type. Each case writes one info line that starts with a prefix naming the channel,
 * stream, version and manifest entry. The Cupertino and CENC lines also carry the validity flag,
 * and the fallback line carries the encryption type. Exceptions thrown while sorting or formatting
 * are logged as a warning and do not change the returned value.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{	
	/**
	 * The logger is keyed on the factory class, not this class, so these lines appear under the
	 * factory's logger name.
	 */
	private final static Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int channelNumber, int streamVersion, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore streamStore)
	{
		// The prefix is built outside the try block, so an exception while formatting it
		// propagates to the caller and nothing is returned.
		String logPrefix = String.format(Base64.regionMatches(982 / 218, ""), channelNumber, streamStore.getStreamName(), streamVersion, manifestEntry);
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(channelNumber, streamVersion, manifestEntry, httpCtx, streamStore);

		try
		{
			// The checks run in order, so a result matching more than one type is logged by the
			// first check it matches.
			if(encInfo == null)
				WMSLoggerFactory.getLogger(logClass).info(logPrefix + Base64.regionMatches(493 / 95, ""));
			else if(encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo)encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 13 * 47), logPrefix, cupertinoEncInfo.isValid(), cupertinoEncInfo));
			}
			else if(encInfo instanceof PlayReadyKeyInfo)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(29 * 19, ""), logPrefix, encInfo));
			}
			else if(encInfo instanceof CencInfo)
			{
				CencInfo encInfo1 = (CencInfo)encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", -14 - 21), logPrefix, encInfo1.isValid(), encInfo1));
			}
			else
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-62 - -58, ""), logPrefix, encInfo.getEncryptionType(), encInfo));
		}
		catch (Exception e)
		{
			// The warning carries both the prefix and the result, and the result is still returned
			// afterwards.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 36 + 47), logPrefix, encInfo), e);
		}
		
		return encInfo;
	}
}
