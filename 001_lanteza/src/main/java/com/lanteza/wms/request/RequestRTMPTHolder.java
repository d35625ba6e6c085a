/*
 * sequence orders the held requests, and reqType and buffer keep the request to process when its
 * turn comes.
 */
package com.lanteza.wms.request;

// an RTMPT request that came before its turn, kept until the requests before it are in
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
