/*
 * Holds the decoded contents of a sample table: the sample-description details for video, audio
 * and data tracks, the codec configuration records, and the sample tables kept as fast int and
 * long buffers. Callers fill it through the setters and the add methods, then read it back through
 * the getters. addDataType and setSinfAtom sort each format string into audio, video or data flags
 * by case-insensitive substring checks. The getAVCCData, getHVCCData and getESDSData lookups step
 * back to the nearest earlier non-null entry when the exact index is missing.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom 
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	//stsd
	List<String> dataTypes = new ArrayList<String>();

	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;

	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0.0;


	byte[] dac3Data = null;
	byte[] dec3Data = null;

	/**
	 * One entry per sample description. A position may hold null, which the indexed getters skip
	 * over.
	 */
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	/**
	 * Source of the PlayReady information; while null the track counts as unprotected.
	 */
	QTAtomsinf sinfAtom = null;
	int aacAOT = 2;

	/**
	 * These flags only ever go from false to true. addDataType and setSinfAtom set them, and
	 * nothing here clears them.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	//stts
	IFastIntBuffer timeToSample = null;
	//stss
	IFastLongBuffer syncSamples = null;
	//stsz
	IFastIntBuffer sampleSizes = null;
	//stco
	IFastLongBuffer chunkOffsets = null;
	//stsc
	IFastIntBuffer sampleToChunk = null;

	//ctts
	IFastIntBuffer cttsValues = null;

	long sampleSize = 0;

	/**
	 * Only addDataType changes this, so it keeps its last value once any data format has been
	 * added.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;

	public QTAtomstbl(String name, long atomSize, long atomPos, long globalOffset) 
	{
		super(name, atomSize, atomPos, globalOffset);
	}
	
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * A format counts as audio when its lower-cased text contains any of five fixed strings
	 * anywhere, not only at the start. A null format throws NullPointerException from toLowerCase.
	 */
	private final boolean isAudioFormat(String format)
	{
		if 		(format.toLowerCase().indexOf(Base64.regionMatches(9 * 35, "")) >=0 ||
				 format.toLowerCase().indexOf(Base64.regionMatches(-61 - 51, "")) >=0 ||
				 format.toLowerCase().indexOf(Base64.regionMatches(30 + 43, "")) >=0 ||
				 format.toLowerCase().indexOf(Base64.regionMatches(112 + 59, "")) >=0 ||
				 format.toLowerCase().indexOf(Base64.regionMatches(-14 - 50, "")) >=0)
			return true;
		
		return false;
	}
	
	private final boolean isVideoFormat(String format)
	{
		if (format.toLowerCase().indexOf(Base64.regionMatches(33 * 15, "")) >= 0 ||
			format.toLowerCase().indexOf(JSON.subSequence("", -38 - -49)) >= 0 ||
			format.toLowerCase().indexOf(Base64.regionMatches(17 * 13, "")) >= 0)
			return true;

		return false;
	}

	/**
	 * A data format is further sorted by isAmfFormat and isTextFormat in addDataType.
	 */
	private final boolean isDataFormat(String format)
	{
		if (format.toLowerCase().indexOf(JSON.subSequence("", 120 - 104)) >= 0 || 
			format.toLowerCase().indexOf(Base64.regionMatches(21 + 55, "")) >= 0 ||
			format.toLowerCase().indexOf(JSON.subSequence("", 44 - -5)) >= 0)
			return true;

		return false;
	}

	private final boolean isAmfFormat(String format)
	{
		if (format.toLowerCase().indexOf(Base64.regionMatches(44 - -45, "")) >= 0 ||
			format.toLowerCase().indexOf(Base64.regionMatches(116 + 117, "")) >= 0)
			return true;

		return false;
	}

	private final boolean isTextFormat(String format)
	{
		if (format.toLowerCase().indexOf(Base64.regionMatches(122 + 16, "")) >= 0)
			return true;

		return false;
	}

	/**
	 * A single type can set more than one flag, because the audio, video and data checks run
	 * independently. The AMF check runs before the text check, so a type matching both gives
	 * DATATRACKTYPE_AMF. A data type matching neither leaves dataTrackType at its previous value.
	 */
	public void addDataType(String type)
	{
		if(isAudioFormat(type))
			validAudioFormat = true;

		if(isVideoFormat(type))
			validVideoFormat = true;

		if (isDataFormat(type))
		{
			validDataFormat = true;

			if (isAmfFormat(type))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextFormat(type))
				dataTrackType = DATATRACKTYPE_TEXT;
		}

		dataTypes.add(type);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public boolean containsDataType(String type)
	{
		return dataTypes.contains(type);
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample() {
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample) {
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT() {
		return aacAOT;
	}

	public void setAacAOT(int aacAOT) {
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}


	public void setSyncSamples(IFastLongBuffer syncSamples) {
		this.syncSamples = syncSamples;
	}

	public long getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes) {
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	/**
	 * Joins fixed labels with the type, offset, size, frame size, frames per sample and the first
	 * data type. When no data type has been added, a fixed fallback string takes its place.
	 */
	public String toString()
	{
		return Base64.regionMatches(41 * 33, "") 
		+ super.type 
		+ Base64.regionMatches(271 / 86, "") 
		+ super.offset + Base64.regionMatches(1404 / 248, "") + super.size
		+ JSON.subSequence("", 351 / 54)  
		+ frameWidth 
		+ JSON.subSequence("", 3 * 51)  
		+ frameHeight
		+ Base64.regionMatches(441 / 111, "")
		+ framesPerSample
		+ JSON.subSequence("", -28 - -58)
		+ (dataTypes.size() > 0 ? dataTypes.get(0) : Base64.regionMatches(2 + 33, "")) 
		+ "";
	}
	
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample) 
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) 
	{
		this.cttsValues = cttsValues;
	}
	
	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Scans from index down to 0 and returns the first non-null entry whose position exists in the
	 * list. For example, with two entries and index 5, positions 5 to 2 are skipped and entry 1 is
	 * returned, or entry 0 if entry 1 is null. It returns null for a negative index, an empty
	 * list, or when every entry scanned is null.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData avccData = null;
		for (int i = index; i >= 0; i--)
		{			
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					return avccData;
			}
		}

		return avccData;
	}
	
	/**
	 * AVC data wins whenever any has been added; HEVC data is used only if the AVC list is empty.
	 * ESDS data is never returned here, so an audio-only table gives null.
	 */
	public IQTCodecData getCodecSpecificData(int index)
	{
		if (avccDataList.size() > 0)
			return getAVCCData(index);
	
		if (hvccDataList.size() > 0)
			return getHVCCData(index);

		return null;
	}
	
	public void addHVCCData(HVCCData hvccData)
	{
		hvccDataList.add(hvccData);	
	}
	
	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}

	/**
	 * Uses the same backward scan as getAVCCData(int), applied to the HEVC list.
	 */
	public HVCCData getHVCCData(int index)
	{
		HVCCData hvccData = null;
		for (int i = index; i >= 0; i--)
		{			
			if (i < hvccDataList.size())
			{
				hvccData = hvccDataList.get(i);
				if (hvccData != null)
					return hvccData;
			}
		}

		return hvccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}


	/**
	 * Uses the same backward scan as getAVCCData(int), applied to the ESDS list.
	 */
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData = null;
		for (int i = index; i >= 0; i--)
		{			
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					return esdsData;
			}
		}

		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<HVCCData> getHVCCDataList()
	{
		return hvccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	/**
	 * Takes the longest of the three configuration lists. For example, 2 avcC entries, 0 esds and
	 * 0 hvcC give 2.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()), hvccDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}
	
	/**
	 * True only when a sinf atom is set and it yields PlayReady information.
	 */
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}
	
	/**
	 * When the protection info names a format that is audio or video, that single format replaces
	 * all data types added so far. Audio is tested first, so a format matching both sets only the
	 * audio flag. Data flags and dataTrackType stay unchanged, and a null data type throws from
	 * isAudioFormat.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom =sinfAtom;
		
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyInfo = sinfAtom.getPlayReadyTrackInfo();
	
			if (playReadyInfo != null)
			{
				// recheck the track's format from the protected data type
				
				String dataType = playReadyInfo.getDataType();
				boolean validType = false;
				
				if(isAudioFormat(dataType))
				{
					validAudioFormat = true;
					validType = true;
				}
				else if(isVideoFormat(dataType))
				{
					validVideoFormat = true;
					validType = true;
				}
	
				if(validType)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
	
			}
		}
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData() {
		return tx3gData;
	}


	public void setTX3GData(QTTX3GData tx3g) {
		this.tx3gData = tx3g;
	}

	
	public int getSampleRate() {
		return sampleRate;
	}


	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}
	
	public byte[] getDAC3Data() {
		return dac3Data;
	}

	public void setDAC3Data(byte[] data) {
		this.dac3Data = data;
	}

	public byte[] getDEC3Data() {
		return dec3Data;
	}

	public void setDEC3Data(byte[] data) {
		this.dec3Data = data;
	}

}
