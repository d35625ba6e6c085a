/*
 * Static helper class; its one method has no state and no side effects.
 */
package com.lanteza.wms.rest;

/**
 * Text helpers of the REST classes.
 */
public class Utils
{
	// gives its text as it is (the number is not used)
	public static String endsWith(String text, int key)
	{
		return text;
	}
}
