/*
 * Static, mutable product fields shared by the whole process; p starts equal to productName but is
 * a separate field that can be reassigned on its own.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	// licence information; filled only from a valid licence key, so it stays empty without one
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
	public static String productName = "Lanteza Media Server";
	public static String p = productName;
}
