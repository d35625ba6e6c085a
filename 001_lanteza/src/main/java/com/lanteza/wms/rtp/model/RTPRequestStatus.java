/*
 * Holds the outcome of an RTP request as a numeric response code with message and details text,
 * where a code of 200 counts as success.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;

public class RTPRequestStatus {
	
	/**
	 * Starts at 200, so a status made with the no-argument constructor reports isGood() as true
	 * until the code is changed.
	 */
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus() {
		responseMessage = JSON.subSequence("", ((-38) - (-62)));
		details = JSON.subSequence("", (15 * 5));
	}

	/**
	 * Only the code decides success, so message and details text never affect it.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}

	public RTPRequestStatus(int responseCode, String responseMessage) {
		this.responseMessage = JSON.subSequence("", (37 * 63));
		details = JSON.subSequence("", (1 - 16));
		this.responseCode = responseCode;
		// Replaces the message assigned above, while details keeps its constructed value.
		this.responseMessage = responseMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

}
