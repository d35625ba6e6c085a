/*
 * Holds only static tables, built once at class load, and stateless conversions between caption
 * bytes and characters. Decoding drops the parity bit and looks a byte up in BASIC, or a two-byte
 * command in SPECIAL or an extended set. Encoding uses the ENCODE map filled from the same arrays,
 * so both directions agree. The channel is chosen by the 0x08 bit of the first byte, set for odd
 * channel indexes.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

// CEA-608 tables: the control codes (without parity, by caption channel CC1..CC4), the preamble address codes for
// column 0 of rows 1..15, the character sets (basic, special, extended) and odd parity
public class ClosedCaptionCEA608Utils
{
	// itu_t_t35 country code, provider code and user identifier "GA94" that open an ATSC caption SEI message
	public static final byte[] SEI_STARTCODE = new byte[] {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes: CC1 and CC2 in field 1, CC3 and CC4 in field 2
	public static final short[] CONTROLCODES_RCL = miscCodes(0x20);
	/**
	 * Each array is indexed by channel 0 to 3; for example, miscCodes(0x2C) gives 0x142C, 0x1C2C,
	 * 0x152C and 0x1D2C.
	 */
	public static final short[] CONTROLCODES_EDM = miscCodes(0x2C);
	public static final short[] CONTROLCODES_ENM = miscCodes(0x2E);
	public static final short[] CONTROLCODES_EOC = miscCodes(0x2F);

	// background attributes (opaque / semi-transparent), the same in both fields
	public static final short[] CONTROLCODES_BWO = channelCodes(0x1020);
	/**
	 * Channel indexes 1 and 3 get the 0x0800 bit; for example, channelCodes(0x1021) gives 0x1021,
	 * 0x1821, 0x1021 and 0x1821.
	 */
	public static final short[] CONTROLCODES_BWS = channelCodes(0x1021);
	public static final short[] CONTROLCODES_BGO = channelCodes(0x1022);
	public static final short[] CONTROLCODES_BGS = channelCodes(0x1023);
	public static final short[] CONTROLCODES_BBO = channelCodes(0x1024);
	public static final short[] CONTROLCODES_BBS = channelCodes(0x1025);
	public static final short[] CONTROLCODES_BCO = channelCodes(0x1026);
	public static final short[] CONTROLCODES_BCS = channelCodes(0x1027);
	public static final short[] CONTROLCODES_BRO = channelCodes(0x1028);
	public static final short[] CONTROLCODES_BRS = channelCodes(0x1029);
	public static final short[] CONTROLCODES_BYO = channelCodes(0x102A);
	public static final short[] CONTROLCODES_BYS = channelCodes(0x102B);
	public static final short[] CONTROLCODES_BMO = channelCodes(0x102C);
	public static final short[] CONTROLCODES_BMS = channelCodes(0x102D);
	public static final short[] CONTROLCODES_BAO = channelCodes(0x102E);
	public static final short[] CONTROLCODES_BAS = channelCodes(0x102F);
	public static final short[] CONTROLCODES_BT = channelCodes(0x172D);
	public static final short[] CONTROLCODES_FA = channelCodes(0x172E);
	public static final short[] CONTROLCODES_FAU = channelCodes(0x172F);

	// preamble address codes for column 0: high byte by channel and row (index 0 is row 1), low byte by color and row
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final boolean[] PAC_ROW_SECOND = {false, true, false, true, false, true, false, true, false, true, false, false, true, false, true};
	/**
	 * Holds the high byte already shifted into the upper half, with the low half zero; channels 0
	 * and 2 share values, as do 1 and 3. Example: channel 1, row index 0 gives (0x11 | 0x08) << 8
	 * = 0x1900.
	 */
	public static final short[][] COL0_HIBYTE = new short[4][15];
	/**
	 * Holds the low byte alone, with the color index in bits 1 to 3. Example: color 2, row index 1
	 * gives 0x40 | 0x20 | 0x04 = 0x64.
	 */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	/**
	 * Filled in the static block: position i holds the character 0x20 + i, except for ten
	 * positions that are overridden.
	 */
	private static final char[] BASIC = new char[96];
	private static final char[] SPECIAL = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0\u00A0\u00E8\u00E2\u00EA\u00EE\u00F4\u00FB".toCharArray();
	private static final char[] EXTENDED1 = ("\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*\u2019\u2014\u00A9\u2120\u2022\u201C\u201D"
		+ "\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB").toCharArray();
	private static final char[] EXTENDED2 = ("\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~"
		+ "\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u2502\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518").toCharArray();

	// character to its codes for data channel 1: one basic byte, or a special or extended pair
	private static final Map<Character, int[]> ENCODE = new HashMap<Character, int[]>();

	/**
	 * The field initializers above run first, so the arrays already exist here. Later puts replace
	 * earlier ones, so a character found in several sets is encoded from the basic set first, then
	 * special, then the first extended set.
	 */
	static
	{
		for (int i = 0; i < BASIC.length; i++)
			BASIC[i] = (char)(0x20 + i);
		BASIC[0x2A - 0x20] = '\u00E1';
		BASIC[0x5C - 0x20] = '\u00E9';
		BASIC[0x5E - 0x20] = '\u00ED';
		BASIC[0x5F - 0x20] = '\u00F3';
		BASIC[0x60 - 0x20] = '\u00FA';
		BASIC[0x7B - 0x20] = '\u00E7';
		BASIC[0x7C - 0x20] = '\u00F7';
		BASIC[0x7D - 0x20] = '\u00D1';
		BASIC[0x7E - 0x20] = '\u00F1';
		BASIC[0x7F - 0x20] = '\u25A0';

		for (int i = 0; i < EXTENDED2.length; i++)
			ENCODE.put(EXTENDED2[i], new int[] {0x13, 0x20 + i});
		for (int i = 0; i < EXTENDED1.length; i++)
			ENCODE.put(EXTENDED1[i], new int[] {0x12, 0x20 + i});
		for (int i = 0; i < SPECIAL.length; i++)
			ENCODE.put(SPECIAL[i], new int[] {0x11, 0x30 + i});
		for (int i = 0; i < BASIC.length; i++)
			ENCODE.put(BASIC[i], new int[] {0x20 + i});

		for (int channel = 0; channel < 4; channel++)
		{
			for (int row = 0; row < 15; row++)
				COL0_HIBYTE[channel][row] = (short)((PAC_ROW_HIBYTE[row] | ((channel & 1) << 3)) << 8);
		}
		for (int color = 0; color < 8; color++)
		{
			for (int row = 0; row < 15; row++)
				COL0_LOWBYTE[color][row] = (short)(0x40 | (PAC_ROW_SECOND[row] ? 0x20 : 0) | (color << 1));
		}
	}

	private static short[] miscCodes(int low)
	{
		return new short[] {(short)(0x1400 | low), (short)(0x1C00 | low), (short)(0x1500 | low), (short)(0x1D00 | low)};
	}

	private static short[] channelCodes(int code)
	{
		return new short[] {(short)code, (short)(code | 0x0800), (short)code, (short)(code | 0x0800)};
	}

	// sets bit 7 so that the byte has odd parity
	public static byte calcParity(byte value)
	{
		int v = value & 0x7F;
		// Example: 0x41 has two set bits, so 0xC1 is returned; 0x43 has three and is returned
		// unchanged.
		return (byte)((Integer.bitCount(v) % 2 == 0) ? (v | 0x80) : v);
	}

	public static boolean checkParity(short command)
	{
		// Each byte must have an odd count of set bits, counting bit 7; one byte with even parity
		// fails the whole command.
		return Integer.bitCount(command & 0xFF) % 2 == 1 && Integer.bitCount((command >> 8) & 0xFF) % 2 == 1;
	}

	// a basic character byte to its character
	public static Character cea608CharToCharUTF8(short value)
	{
		// The parity bit is dropped first, and values below 0x20 give null. Example: 0xC1 becomes
		// 0x41, which is BASIC[0x21], 'A'.
		int v = value & 0x7F;
		if (v < 0x20)
			return null;
		return Character.valueOf(BASIC[v - 0x20]);
	}

	// a special (0x11/0x19) or extended (0x12/0x13, 0x1A/0x1B) character pair to its character
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Clearing bit 3 folds 0x19, 0x1A and 0x1B onto 0x11, 0x12 and 0x13. Example: 0x1932 gives
		// high 0x11 and low 0x32, so SPECIAL[2]; a low byte outside the range gives null.
		int high = ((command >> 8) & 0x7F) & ~0x08;
		int low = command & 0x7F;
		if (high == 0x11 && low >= 0x30 && low <= 0x3F)
			return Character.valueOf(SPECIAL[low - 0x30]);
		if (high == 0x12 && low >= 0x20 && low <= 0x3F)
			return Character.valueOf(EXTENDED1[low - 0x20]);
		if (high == 0x13 && low >= 0x20 && low <= 0x3F)
			return Character.valueOf(EXTENDED2[low - 0x20]);
		return null;
	}

	// the bytes (without parity) that draw the character at pos of text on the given channel; an extended character
	// is preceded by a basic one that decoders without the extended set show, and others replace; none if it has no code
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext ctx, String text, int pos, String characterSet, int channel)
	{
		// pos must lie inside text. A configured mapping replaces the character first, and a tab
		// is then sent as a space.
		Character c = Character.valueOf(text.charAt(pos));
		if (ctx != null)
		{
			CEAUTF8CharacterMapping mapping = ctx.getCharacterMapping().get(c);
			if (mapping != null)
				c = mapping.getReplacement();
		}
		if (c.charValue() == '\t')
			c = Character.valueOf(' ');
		int[] code = ENCODE.get(c);
		// A character that is in none of the four sets yields an empty array, so it is skipped
		// instead of failing.
		if (code == null)
			return new byte[0];
		if (code.length == 1)
			return new byte[] {(byte)code[0]};
		// Odd channel indexes add 0x08 to the first byte. Example: special code {0x11, 0x32} on
		// channel 1 gives {0x19, 0x32}; an extended character gives three bytes, with its fallback
		// first.
		byte high = (byte)(code[0] | ((channel & 1) << 3));
		if (code[0] == 0x11)
			return new byte[] {high, (byte)code[1]};
		return new byte[] {fallback(c.charValue()), high, (byte)code[1]};
	}

	private static byte fallback(char c)
	{
		// Canonical decomposition splits an accented letter into its base letter and marks; the
		// base letter's basic byte is used if it has one, else 0x20, a space.
		String base = java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD);
		int[] code = ENCODE.get(Character.valueOf(base.charAt(0)));
		return (code != null && code.length == 1) ? (byte)code[0] : (byte)0x20;
	}
}
