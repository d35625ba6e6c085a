/*
 * Round-trips an AMF command list through serialize and the AMFDataList byte constructor, in AMF0
 * and in AMF3, and inspects chosen bytes of the encoding. command() builds the shared input.
 * checkCommand() asserts the decoded form and returns the properties object so that a test can
 * check the members it added. Adding a byte array to an object is how the AMF3 tests bring that
 * object into AMF3 encoding.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AMFTest
{
	/**
	 * The list holds a string, the number 1.0 (which checkCommand reads back through getInt as 1),
	 * and a properties object. That object nests an array mixing a wrapped item with another
	 * object.
	 */
	private static AMFDataList command()
	{
		AMFDataList cmd = new AMFDataList();
		cmd.add("connect");
		cmd.add(1.0);
		AMFDataObj props = new AMFDataObj();
		props.put("app", "live");
		props.put("fpad", false);
		AMFDataObj size = new AMFDataObj();
		size.put("width", 640.0);
		AMFDataArray list = new AMFDataArray();
		list.add(new AMFDataItem("first"));
		list.add(size);
		props.put("list", list);
		cmd.add(props);
		return cmd;
	}

	/**
	 * Asserts every value command() put in, and returns the decoded properties so that callers can
	 * check their own members.
	 */
	private static AMFDataObj checkCommand(AMFDataList back)
	{
		assertEquals(3, back.size());
		assertEquals("connect", back.getString(0));
		assertEquals(1, back.getInt(1));
		AMFDataObj props = back.getObject(2);
		assertEquals("live", props.getString("app"));
		assertFalse(props.getBoolean("fpad"));
		AMFDataArray list = (AMFDataArray)props.get("list");
		assertEquals(2, list.size());
		assertEquals("first", ((AMFDataItem)list.get(0)).getValue());
		assertEquals(640, ((AMFDataObj)list.get(1)).getInt("width"));
		return props;
	}

	@Test
	public void amf0CommandRoundTrip()
	{
		byte[] bytes = command().serialize(0);
		// 2 is the AMF0 string type marker, written first for "connect".
		assertEquals(2, bytes[0]);
		checkCommand(new AMFDataList(bytes));
	}

	@Test
	public void amf3CommandRoundTrip()
	{
		AMFDataList cmd = command();
		((AMFDataObj)cmd.get(2)).put("data", new AMFDataByteArray(new byte[] {1, 2, 3}));
		byte[] bytes = cmd.serialize(3);
		// "connect" (10 bytes) and 1 (9 bytes) stay AMF0; the object holding a byte array switches to AMF3
		assertEquals(0x11, bytes[19]);
		assertEquals(0x0a, bytes[20]);
		AMFDataObj props = checkCommand(new AMFDataList(bytes));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])props.get("data").getValue());
	}

	@Test
	public void amf0LongStringAndAMF3ValueInsideAnObject()
	{
		// 70000 characters exceed 65535, the most a 16-bit AMF0 string length can hold, so the
		// serializer must write the long-string form with a 32-bit length.
		char[] text = new char[70000];
		java.util.Arrays.fill(text, 'a');
		AMFDataObj obj = new AMFDataObj();
		obj.put("data", new AMFDataByteArray(new byte[] {1, 2, 3}));
		obj.put("n", 5.0);
		AMFDataList list = new AMFDataList();
		list.add(new String(text));
		list.add(obj);
		byte[] bytes = list.serialize(0);
		assertEquals("long string marker", 12, bytes[0]);
		AMFDataList back = new AMFDataList(bytes);
		assertEquals(new String(text), back.getString(0));
		// the AMF3 switch marker covers the byte array only: the next member is AMF0 again
		AMFDataObj backObj = back.getObject(1);
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])backObj.get("data").getValue());
		// Reading n as 5 shows that decoding went back to AMF0 after the byte array.
		assertEquals(5, backObj.getInt("n"));
	}

	@Test
	public void amf3RepeatedStringAndObjectSentAsReferences()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("name", "repeated");
		AMFDataObj props = new AMFDataObj();
		props.put("first", shared);
		props.put("second", shared);
		// "again" repeats the text of shared's name, so AMF3 can send it as a string reference.
		props.put("again", "repeated");
		// The byte array puts this object into AMF3, where the string and object reference tables
		// exist.
		props.put("data", new AMFDataByteArray(new byte[] {9}));
		AMFDataList cmd = new AMFDataList();
		cmd.add("call");
		cmd.add(props);
		byte[] bytes = cmd.serialize(3);
		// ISO-8859-1 maps each byte to exactly one character, so the index search sees the raw
		// bytes one for one.
		String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
		assertEquals("string written once", text.indexOf("repeated"), text.lastIndexOf("repeated"));
		AMFDataObj back = new AMFDataList(bytes).getObject(1);
		// assertSame shows that the decoder resolves an object reference to the same instance, not
		// an equal copy.
		assertSame(back.getObject("first"), back.getObject("second"));
		assertEquals("repeated", back.getObject("second").getString("name"));
		assertEquals("repeated", back.getString("again"));
		assertArrayEquals(new byte[] {9}, (byte[])back.get("data").getValue());
	}
}
