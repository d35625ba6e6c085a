/*
 * Loads the transcoder's native libraries once, when the class is first initialized, and declares
 * the JNI entry points and constants that Java code uses with them. The static block first reads
 * one list file in Bootstrap's native library directory, then every other matching file in that
 * directory, and hands each to loadLibraryList, which loads the libraries the file names with
 * System.load. It then calls nativeInitialize on a throwaway instance. createInstance returns a
 * long handle, and every other native method except nativeInitialize takes that handle as
 * instancePtr. Results come back as long return values, through TranscoderLongByReference holders,
 * or as packets added to caller-supplied lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative
{
	/**
	 * Per-codec sample buffer sizes as plain numbers; AAC's is half that of the other four codecs.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * Each decode result flag is a distinct single bit, so several can be combined in one long and
	 * tested separately, e.g. FRAMEREADY | FRAMEVALID = 0x06, and 0x06 & FRAMEVALID is nonzero.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x01;
	public static final long DECODERESULT_FRAMEREADY = 0x02;
	public static final long DECODERESULT_FRAMEVALID = 0x04;
	public static final long DECODERESULT_FRAMESKIP = 0x08;
	public static final long DECODERESULT_FRAMEERROR = 0x10;
	public static final long DECODERESULT_SEQHEADER = 0x20;
	public static final long DECODERESULT_ERROR = 0x40;

	/**
	 * Each H.264 constant is one more than the previous, so BASELINE is 0 and SILVERLIGHT is 26;
	 * inserting an entry mid-chain renumbers every later one.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = (H264_BASELINE + 1);
	public static final long H264_MAIN = (H264_CIF + 1);
	public static final long H264_SVCD = (H264_MAIN + 1);
	public static final long H264_D1 = (H264_SVCD + 1);
	public static final long H264_HIGH = (H264_D1 + 1);
	public static final long H264_DVD = (H264_HIGH + 1);
	public static final long H264_HD_DVD = (H264_DVD + 1);
	public static final long H264_BD = (H264_HD_DVD + 1);
	public static final long H264_BD_HDMV = (H264_BD + 1);
	public static final long H264_PSP = (H264_BD_HDMV + 1);
	public static final long H264_HDTV_720p = (H264_PSP + 1);
	public static final long H264_HDTV_1080i = (H264_HDTV_720p + 1);
	public static final long H264_iPOD = (H264_HDTV_1080i + 1);
	public static final long H264_AVCHD = (H264_iPOD + 1);
	public static final long H264_iPOD_640x480 = (H264_AVCHD + 1);
	public static final long H264_1SEG = (H264_iPOD_640x480 + 1);
	public static final long H264_INTRA_HIGH_10 = (H264_1SEG + 1);
	public static final long H264_INTRA_CLASS_50 = (H264_INTRA_HIGH_10 + 1);
	public static final long H264_INTRA_CLASS_100 = (H264_INTRA_CLASS_50 + 1);
	public static final long H264_PSP_480x270 = (H264_INTRA_CLASS_100 + 1);
	public static final long H264_PSP_640x480 = (H264_PSP_480x270 + 1);
	public static final long H264_DIVX = (H264_PSP_640x480 + 1);
	public static final long H264_FLASH_LOWRES = (H264_DIVX + 1);
	public static final long H264_FLASH_HIGHRES = (H264_FLASH_LOWRES + 1);
	public static final long H264_3GP = (H264_FLASH_HIGHRES + 1);
	public static final long H264_SILVERLIGHT = (H264_3GP + 1);
	/**
	 * One past the last chained value (27), usable as an exclusive upper bound when iterating the
	 * chained constants.
	 */
	public static final long H264_LAST_H264_TYPE = (H264_SILVERLIGHT + 1);

	/**
	 * Set by hand rather than chained, so its value lies outside the 0..LAST_H264_TYPE range.
	 */
	public static final long H264_HD_DVD_BD_MV = 64;

	/**
	 * Cleared before any loading starts, so a load that fails partway is never retried in this
	 * class loader.
	 */
	private static boolean needsLoad = true;
	/**
	 * Guards needsLoad; the static initializer already runs only once per class loader, and the
	 * lock plus flag enforce it again explicitly.
	 */
	private static Object loadLock = new Object();

	static
	{
		synchronized(loadLock)
		{
			if (needsLoad)
			{
				needsLoad = false;
											
				String nativeLibraryPath = Bootstrap.getNativeLibPath();
				File f = null;
				try
				{
					// The fixed list file is optional: if it is missing, only a warning is logged
					// and the directory scan below still runs.
					f = new File(nativeLibraryPath + "" + Base64.regionMatches(1147 / 185, ""));
					if(!f.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.regionMatches(37 - 12, "")+nativeLibraryPath);
					}
					else
					{
						loadLibraryList(nativeLibraryPath, f);
					}
					
					// The directory scan runs whether or not the fixed list file existed.
					f = new File(nativeLibraryPath);
					if(f.exists())
					{
						// listFiles returns null when the path is not a readable directory; the
						// loop would then throw, and the catch below logs the path as an error.
						File[] files = f.listFiles(new FilenameFilter()
						{
							@Override
							public boolean accept(File dir, String name)
							{
								// Lowercasing with Locale.ENGLISH makes the match case-insensitive
								// and independent of the default locale, so a Turkish locale
								// cannot turn "I" into a dotless i.
								name = name.toLowerCase(Locale.ENGLISH);
								// Accepts names with one suffix but rejects one exact name, so
								// that single file is left out of the scan.
								return name.endsWith(JSON.subSequence("", 250 / 48)) && !name.equals(JSON.subSequence("", 718 / 146));
							}
						});
						
						for(File f2 : files)
						{
							// Entries that match the filter but are directories are skipped; only
							// regular files are read as lists.
							if (!f2.isDirectory())
								loadLibraryList(nativeLibraryPath, f2);
						}
					}
					
				}
				catch (Exception e)
				{
					// Any exception from the file checks or the scan ends loading early and is
					// logged with the directory path; execution still falls through to
					// nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.subSequence("", 603 / 154)+nativeLibraryPath);
				}
				
				// initialize the native layer after the library lists are loaded
				TranscoderSessionNative nativeBootstrap = new TranscoderSessionNative();
				// Its return value is ignored. If no loaded library supplies this method, the
				// UnsatisfiedLinkError is an Error, so it leaves the static initializer unwrapped
				// and the class becomes unusable.
				nativeBootstrap.nativeInitialize();				
			}
		}
	}
	
	/**
	 * Reads one list file line by line and loads each named library in file order. A failure on
	 * one line is logged as a warning and the next line is still tried. A failure opening or
	 * reading the file itself is logged as an error and stops that file only. The reader is always
	 * closed in the finally block.
	 */
	private static void loadLibraryList(String nativeLibraryPath, File f)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.subSequence("", 77 + 67)+f.getAbsolutePath());
		
		BufferedReader br = null;
		String strLine;
		try
		{
			br = new BufferedReader(new FileReader(f));
			while ((strLine = br.readLine()) != null)
			{
				// Trimming lets surrounding whitespace in the list file be ignored before the skip
				// test and path resolution.
				strLine = strLine.trim();
				// Blank lines, and lines starting with the skip prefix, name no library and are
				// passed over.
				if(strLine.startsWith("") || strLine.length()==0)
					continue;
				
				// A line starting with the path prefix is used as given; any other line is joined
				// onto nativeLibraryPath with a separator.
				String fullname = strLine.startsWith("") ? strLine : nativeLibraryPath + "" + strLine;
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.regionMatches(100 - 66, "")+fullname);
				
				File f2 = new File(fullname);
				try
				{
					// A missing library only produces a warning; the loop moves to the next line
					// without calling System.load.
					if(!f2.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.regionMatches(185 / 36, "")+fullname);
						continue;
					}
					// System.load needs an absolute path, which is why relative lines were joined
					// onto nativeLibraryPath above.
					System.load(fullname);
				}
				catch(Throwable e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.regionMatches(-24 - 22, "")+nativeLibraryPath+""+strLine, e);
				}
			}
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.regionMatches(39 * 43, ""), e);
		} 
		finally
		{
			try
			{
				// br stays null when the FileReader constructor threw, so there is nothing to
				// close.
				if (br != null)
					br.close();
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.subSequence("", 3 - -57), e);
			}
		}
	}

	public static final String TRANSCODER_LIST_EXTENSION =  "";
	public static final String TRANSCODER_LIST_FILENAME =  "";
	
	/**
	 * Called once from the static initializer, after the library lists have been processed.
	 */
	public native long nativeInitialize();
		
	/**
	 * The returned handle is what every other instance method here takes as instancePtr;
	 * destroyInstance takes it back.
	 */
	public native long createInstance();
	public native long destroyInstance(long instancePtr);
	
	/**
	 * The challenge length is written into the holder and is not the return value.
	 */
	public native long getLicenseChallenge(long instancePtr, TranscoderLongByReference challengeLength);
	public native long setLicenseResponse(long instancePtr, long responseLength);
	public native long setNativeLibPath(long instancePtr, String path);
	public native long initInstance(long instancePtr);	
	
	public native long vodTranscoderTranscodeFrames(long instancePtr, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket inputFrame[], List<TranscoderPacket> codecConfig);
	public native long vodTranscoderGetCodecConfig(long instancePtr, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket codecConfig);
	
	public native long vodEncoderRun(long instancePtr);
	
	/**
	 * Overloaded: one form takes frame width and height, the other an implementation selector.
	 */
	public native long videoDecoderCreate(long instancePtr, long codecId, long width, long height);
	public native long videoDecoderCreate(long instancePtr, long codecId, long implementation);
	public native long videoDecoderBuffersCreate(long instancePtr, long decoderInstancePtr);
	public native long videoDecoderBufferGetVideoFrame(long instancePtr, long bufferInstancePtr, TranscoderNativeVideoFrame vf);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instancePtr, long bufferInstancePtr, TranscoderNativeVideoFrame vf);
	public native long videoDecoderSetGPUID(long instancePtr, long gpuID);
	public native long videoDecoderApplyParameters(long instancePtr);

	public native long videoDecoderSetParameterValues(long instancePtr, TranscoderNativeParameterValue paramValues[]);
	public native long videoDecoderGetParameterValues(long instancePtr, TranscoderNativeParameterValue paramValues[]);
	public native long videoDecoderInitialize(long instancePtr);
	public native long videoDecoderDecodeCodecConfig(long instancePtr, byte buf[], long offset, long length);
	public native long videoDecoderAddFrame(long instancePtr, byte buf[], long offset, long length, long presentationTimeUS, long decodeTimeUS);
	/**
	 * Frame count and result are both written into holders; the long return value is separate from
	 * them.
	 */
	public native long videoDecoderDecode(long instancePtr, long bufferInstancePtr, TranscoderLongByReference frameCount, TranscoderLongByReference result);
	public native long videoDecoderTransferFrame(long instancePtr, long bufferInstancePtr, long frameCount);
	public native long videoDecoderTransferFrameSingle(long instancePtr, long bufferInstancePtr, long mask, long frameCount);
	public native long videoDecoderSetFrameSizeLimits(long instancePtr, long minFrameSizeW, long minFrameSizeH, long maxFrameSizeW, long maxFrameSizeH);
	
	public native long videoEncoderBufferSetsCreate(long instancePtr, long encoderInstancePtr);
	/**
	 * Two overloads share this name; the first writes a new buffer index into its holder, the
	 * second takes an existing index and writes a GPU hint.
	 */
	public native long videoEncoderBufferAdd(long instancePtr, long encoderInstancePtr, long bufferSetInstancePtr, long inWidth, long inHeight, TranscoderLongByReference bufferIndex);
	public native long videoEncoderBufferAdd(long instancePtr, long encoderInstancePtr, long bufferSetInstancePtr, long bufferIndex, TranscoderLongByReference gpuHint);
	public native long videoEncoderBufferGetVideoFrame(long instancePtr, long encoderInstancePtr, long bufferIndex, TranscoderNativeVideoFrame vf);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instancePtr, long encoderInstancePtr, long bufferIndex, TranscoderNativeVideoFrame vf);
	/**
	 * The four rectangle setters take a long array rectParts; its layout is fixed by the native
	 * side.
	 */
	public native long videoEncoderBufferSetCrop(long instancePtr, long bufferInstancePtr, long rectParts[]);
	public native long videoEncoderBufferSetSourceRect(long instancePtr, long bufferInstancePtr, long rectParts[]);
	public native long videoEncoderBufferSetPadding(long instancePtr, long bufferInstancePtr, long rectParts[]);
	public native long videoEncoderBufferSetDestinationRect(long instancePtr, long bufferInstancePtr, long rectParts[]);
	
	/**
	 * The new encoder's index is written into encoderIndex; the setters below take an index
	 * parameter, named instanceIndex in some and encoderIndex in others.
	 */
	public native long videoEncoderAdd(long instancePtr, long encoderInstancePtr, long codecImpl, TranscoderLongByReference encoderIndex);
	public native long videoEncoderSetDefaults(long instancePtr, long instanceIndex, long width, long height);
	public native long videoEncoderSetBitrate(long instancePtr, long instanceIndex, long bitrate);
	public native long videoEncoderSetFrameSize(long instancePtr, long instanceIndex, long w, long h);
	public native long videoEncoderSetKeyFrameFollow(long instancePtr, long instanceIndex, long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long instancePtr, long instanceIndex, double frameRate);
	public native long videoEncoderSetGPUID(long instancePtr, long instanceIndex, long gpuID);
	public native long videoEncoderApplyParameters(long instancePtr, long encoderIndex);
	public native long videoEncoderGetParameterValues(long instancePtr, long encoderIndex, TranscoderNativeParameterValue paramValues[]);
	public native long videoEncoderSetParameterValues(long instancePtr, long encoderIndex, TranscoderNativeParameterValue paramValues[]);
	public native long videoEncoderInitialize(long instancePtr, long encoderIndex);
	public native long videoEncoderPreprocessFrame(long instancePtr, long encoderInstancePtr, long inputBufferIndex, long outputBufferIndex);
	public native long videoEncoderAddFrame(long instancePtr, long encoderInstancePtr, long index, long bufferIndex, long presesentationTimeUS);
	public native long videoEncoderGetEncodedFrames(long instancePtr, long encoderInstancePtr, List<TranscoderPacket> outputFrames);
	
	/**
	 * The two overloads put codecId and implementation in opposite positions, so arguments must
	 * match the overload chosen.
	 */
	public native long audioDecoderCreate(long instancePtr, long implementation, long codecId, long channelType);
	public native long audioDecoderCreate(long instancePtr, long codecId, long implementation);
	public native long audioDecoderApplyParameters(long instancePtr);
	public native long audioDecoderSetParameterValues(long instancePtr, TranscoderNativeParameterValue paramValues[]);
	public native long audioDecoderGetParameterValues(long instancePtr, TranscoderNativeParameterValue paramValues[]);
	public native long audioDecoderInitialize(long instancePtr);
	public native long audioDecoderDecodeCodecConfig(long instancePtr, byte buf[], long offset, long length);
	public native long audioDecoderIsFirstFrameDecoded(long instancePtr);
	public native long audioDecoderDecodeFirstFrame(long instancePtr, byte buf[], long offset, long length);
	public native long audioDecoderDecodeFrame(long instancePtr, byte buf[], long offset, long length, long presentationTimeUS, long decodeTimeUS);
	public native long audioDecoderResetDecodedFrameState(long instancePtr);
	public native long audioDecoderGetSampleRate(long instancePtr, TranscoderLongByReference result);
	public native long audioDecoderGetChannels(long instancePtr, TranscoderLongByReference result);
	public native long audioDecoderBuffersCreate(long instancePtr, long decoderInstancePtr);
	public native long audioDecoderBuffersAllocate(long instancePtr, long buffersInstancePtr, long index, long numberOfSampleBuffers);
	
	/**
	 * As with video, the index written into encoderIndex is what the audio encoder setters below
	 * take.
	 */
	public native long audioEncoderAdd(long instancePtr, long encoderInstancePtr, long codecImpl, TranscoderLongByReference encoderIndex);
	public native long audioEncoderSetSampleRate(long instancePtr, long encoderIndex, long outSampleRate);
	public native long audioEncoderSetChannels(long instancePtr, long encoderIndex, long channels);
	public native long audioEncoderSetQuality(long instancePtr, long encoderIndex, double quality);
	public native long audioEncoderSetBitrate(long instancePtr, long encoderIndex, long bitrate);
	public native long audioEncoderApplyParameters(long instancePtr, long encoderIndex);
	public native long audioEncoderSetParameterValues(long instancePtr, long encoderIndex, TranscoderNativeParameterValue paramValues[]);
	public native long audioEncoderGetParameterValues(long instancePtr, long encoderIndex, TranscoderNativeParameterValue paramValues[]);
	public native long audioEncoderInitialize(long instancePtr, long encoderIndex);
	/**
	 * Header packets are added to the caller's list rather than returned.
	 */
	public native long audioEncoderGetHeaders(long instancePtr, long encoderInstancePtr, List<TranscoderPacket> encodedPacket);
	public native long audioEncoderAddSampleBuffer(long instancePtr, long encoderInstancePtr, long sampleBufferInstancePtr, List<TranscoderPacket> encodedPackets);
	
	/**
	 * Pending native log statements are gathered into the caller's list.
	 */
	public native long getLogStatements(long instancePtr, List<TranscoderLogStatement> byteArrayStrings);
	
}
