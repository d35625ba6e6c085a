/*
 * A session subclass that fixes its connection type, session protocol and timeout when constructed
 * and adds one global log value after the base logging values; shutdown and clearing the logging
 * values only delegate to the base.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase {
	private static final Class<HTTPStreamerSessionDvrChunk> CLASS = HTTPStreamerSessionDvrChunk.class;
	public HTTPStreamerSessionDvrChunk() {
		super();
		// These three settings, applied after the base constructor, are the only ways this session
		// differs from the base session when it is created.
		this.connectionHolder.setConnectionType(7);
		this.setSessionProtocol(5);
		this.setSessionTimeout(20000);
	}

	@Override
	public void shutdown(){
		super.shutdown();
	}

	/**
	 * Logging methods
	 */

	@Override
	public void updateLoggingValues(){
		super.updateLoggingValues();	
		// Runs after the base values are put, so this global entry is added on top of them.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(704 / 231, ""), "");
	}

	@Override
	public void clearLoggingValues(){
		super.clearLoggingValues();
	}
}
