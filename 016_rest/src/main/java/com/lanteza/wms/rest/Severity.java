package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity
{

	public interface Error extends Payload {

	}

    public interface Warning extends Payload {

    }

    // XORs every character with the low bits of a key that grows by one per character
    public static String getChars(int key, String text)
    {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        int keyMask = ((4 << 5) - 1) ^ 0x20;
        while (index != length)
        {
            chars[index] = (char) ((key & keyMask) ^ chars[index]);
            key++;
            index++;
        }
        return String.valueOf(chars, 0, length).intern();
    }

}
