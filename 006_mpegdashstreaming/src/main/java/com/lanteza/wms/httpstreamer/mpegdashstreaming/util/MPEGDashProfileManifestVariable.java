/*
 * A mutable name and value pair that MPEGDashProfileManifest stores under its name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashProfileManifestVariable
{
	private String name = null;
	private String value = null;
	
	public MPEGDashProfileManifestVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// Renaming does not change the key of a manifest map that already holds this variable.
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
}
