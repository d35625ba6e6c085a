package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

 public class MPEGDashSampleAuxiliaryData
{
	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>();
	
	/**
	 * Inner class, so each instance needs an enclosing MPEGDashSampleAuxiliaryData.
	 */
	public class MPEGDashSubSample {
		public int clearDataSize;
		public int encryptedDataSize;
	}
	
	/**
	 * Size in bytes: the IV, plus a 2-byte count and 6 bytes per sub-sample when there are any. An
	 * 8-byte IV with 3 sub-samples gives 8 + 2 + 18 = 28. iv starts null and must be set first.
	 */
	public int getSize() {
		// sub-sample info is only included when sub-samples are present
		if(subSamples.size() > 0)
			return iv.length +                               // iv
				   2 +                                       // sub-sample count
			       subSamples.size() * (2 + 4);              // sub-sample data
		else
			return iv.length;                                // iv
	}
}
