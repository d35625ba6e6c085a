/*
 * Keeps a 256-entry permutation and two indexes across calls. setKey must therefore run first, and
 * data must go through encrypt in stream order.
 */
package com.lanteza.wms.request;

// RC4 stream cipher: encrypting and decrypting are the same operation
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	/**
	 * len must be positive, and key bytes repeat to fill the 256 steps.
	 */
	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			data[i] ^= (byte)state[(state[x] + state[y]) & 0xff];
		}
	}
}
